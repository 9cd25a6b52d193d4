package com.velvevia.denny_caknan.offline;

import android.app.PendingIntent;

/**
 * What a bound caller of AudioCacheService gets through its ServiceBinder: queries and changes of
 * the current cache, downloads and deletes.
 */
public interface AudioCacheApi
{
    /**
     * Told of each state change of a cache item.
     */
    interface CacheStatusListener
    {
        /**
         * When AudioCacheMap reports a change, this runs on the thread that set the state, after
         * the new state is stored and outside the map's lock.
         */
        void onStatusChanged (String key, CacheItem.ItemState state);
    }

    String getCacheDirectory ();

    boolean isItemCached (String key);

    String getItemPath (String key);

    String getItemFileName (String key);

    void setItemIndex (String key, int index);

    CacheItem getItem (String key);

    boolean containsItem (String key);

    void setItemFlag (String key, boolean isCached);

    void setItemState (String key, CacheItem.ItemState state);

    void setItemStateAt (String key, int index, CacheItem.ItemState state);

    boolean downloadItem (String key);

    boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteItem (String key);
}
