package com.velvevia.denny_caknan.offline;

/**
 * One entry of an AudioCacheMap: where its file is, whether the file is cached, its state and its
 * index.
 */
public class CacheItem
{
    public enum ItemState
    {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    /**
     * Empty means no file, and AudioCacheMap never deletes an empty path.
     */
    public String path = "";
    public boolean isCached;
    public ItemState state = ItemState.READY;
    public int index;

    /**
     * A new item with no file, not cached and READY.
     */
    public static CacheItem empty ()
    {
        return new CacheItem ();
    }
}
