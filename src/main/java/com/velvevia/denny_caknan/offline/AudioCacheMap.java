package com.velvevia.denny_caknan.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items by key (the URI they come from), at most capacity of them. Adding one more
 * pushes out the oldest, whose file is deleted and reported to deleteListener. Each state change is
 * told to statusListener. The saver writes it as JSON and the loader reads it back.
 */
public class AudioCacheMap
{
    /**
     * Told of the file of an item pushed out of the map.
     */
    public interface DeleteListener
    {
        void onDeleted (String key, String path, boolean success);
    }

    /**
     * Placeholder for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.CacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * A capacity of 0, as in EMPTY, removes each new entry right after it is put, so such a map
     * never holds one.
     */
    public AudioCacheMap (final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem> ()
        {
            @Override
            protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest)
            {
                // This runs after each put of a new key. With capacity 3, the fourth distinct key
                // evicts the first one inserted. The map keeps insertion order, so putting an
                // existing key again keeps its place.
                boolean result = size () > capacity;

                if (result)
                {
                    // The file goes before the entry leaves. This runs inside whichever lock the
                    // caller holds, so the delete listener is called while the map is locked.
                    deleteFile (eldest.getKey (), eldest.getValue ().path);
                }

                return result;
            }
        };
    }

    private void deleteFile (String key, String path)
    {
        File file = new File (path);

        // An empty path means there is no file. The listener hears only of files that existed,
        // with success false if the delete failed.
        if (path.length () > 0 && file.exists ())
        {
            boolean success = file.delete ();
            DeleteListener listener = deleteListener;

            if (listener != null)
            {
                listener.onDeleted (key, path, success);
            }
        }
    }

    /**
     * The entry of key, created when missing.
     */
    private CacheItem itemOf (String key)
    {
        // Callers hold the map's lock, except load, which fills a map no other thread sees yet.
        // Adding an entry here can evict the eldest one.
        CacheItem item = items.get (key);

        if (item == null)
        {
            item = CacheItem.empty ();
            items.put (key, item);
        }

        return item;
    }

    /**
     * The folder of the cached files: audio_cache in the temporary directory, which Android sets to
     * the app's cache directory.
     */
    public String getCacheDirectory ()
    {
        return new File (System.getProperty ("java.io.tmpdir"), "audio_cache").getAbsolutePath ();
    }

    /**
     * A path in the cache directory for the file of key: the hash of the key, then the last part of
     * the key with anything but letters, digits, dots and dashes turned into underscores.
     */
    public String createItemPath (String key)
    {
        // The hash prefix keeps keys with the same last part apart unless their hashes collide. A
        // last part of "My Song.mp3" becomes "My_Song.mp3".
        String name = Integer.toHexString (key.hashCode ()) + "_" + AudioCacheService.fileNameOf (key).replaceAll ("[^A-Za-z0-9.-]", "_");

        return new File (getCacheDirectory (), name).getAbsolutePath ();
    }

    public synchronized boolean containsItem (String key)
    {
        return items.containsKey (key);
    }

    public synchronized CacheItem getItem (String key)
    {
        CacheItem item = items.get (key);

        // For a missing key this is a new item that is not stored. For an existing key it is the
        // stored item itself.
        return item != null ? item : CacheItem.empty ();
    }

    public synchronized boolean isItemCached (String key)
    {
        return getItem (key).isCached;
    }

    public synchronized String getItemPath (String key)
    {
        return getItem (key).path;
    }

    public synchronized String getItemFileName (String key)
    {
        return AudioCacheService.fileNameOf (getItem (key).path);
    }

    public synchronized void setItemPath (String key, String path)
    {
        itemOf (key).path = path;
    }

    public synchronized void setItemFlag (String key, boolean isCached)
    {
        itemOf (key).isCached = isCached;
    }

    public synchronized void setItemIndex (String key, int index)
    {
        itemOf (key).index = index;
    }

    /**
     * This creates the entry when missing. The listener is called after the lock is released and
     * the state is stored.
     */
    public void setItemState (String key, CacheItem.ItemState state)
    {
        synchronized (this)
        {
            itemOf (key).state = state;
        }

        AudioCacheApi.CacheStatusListener listener = statusListener;

        if (listener != null)
        {
            listener.onStatusChanged (key, state);
        }
    }

    /**
     * These are two separately locked steps, so another thread can see the new index with the old
     * state in between.
     */
    public void setItemStateAt (String key, int index, CacheItem.ItemState state)
    {
        setItemIndex (key, index);
        setItemState (key, state);
    }

    /**
     * Takes in the entries of other, which replace entries of the same key here.
     */
    public void mergeFrom (AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;

        // other is copied under its own lock and the copy is added under this one, so the two
        // locks are never held together.
        synchronized (other)
        {
            otherItems = new LinkedHashMap<> (other.items);
        }

        synchronized (this)
        {
            // The CacheItem objects are shared by both maps afterwards. New keys can evict the
            // eldest entries here and delete their files.
            items.putAll (otherItems);
        }
    }

    /**
     * Writes the entries to the app's file of that name.
     */
    public synchronized void save (Context context, String filename) throws IOException
    {
        // MODE_PRIVATE replaces the whole file. Entries are written oldest first, so load rebuilds
        // the same eviction order.
        try (OutputStream out = context.openFileOutput (filename, Context.MODE_PRIVATE))
        {
            JSONArray array = new JSONArray ();

            for (Map.Entry<String, CacheItem> entry : items.entrySet ())
            {
                CacheItem item = entry.getValue ();
                array.put (new JSONObject ()
                                .put ("key", entry.getKey ())
                                .put ("path", item.path)
                                .put ("cached", item.isCached)
                                .put ("state", item.state.name ())
                                .put ("index", item.index));
            }

            out.write (array.toString ().getBytes (StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException (e);
        }
    }

    /**
     * A new map with the entries that save wrote to the app's file of that name; a missing file
     * throws FileNotFoundException.
     */
    public static AudioCacheMap load (Context context, String filename) throws IOException
    {
        // The loaded map has the default capacity and no delete listener. If the file holds more
        // entries, only the last ones stay, and the files of the evicted ones are deleted
        // silently.
        AudioCacheMap result = new AudioCacheMap (AudioCacheService.defaultCacheSize (), null);
        StringBuilder text = new StringBuilder ();

        try (BufferedReader reader = new BufferedReader (new InputStreamReader (context.openFileInput (filename), StandardCharsets.UTF_8)))
        {
            // Lines are joined with no separator. save writes one line and JSON escapes newlines
            // inside strings.
            for (String line = reader.readLine (); line != null; line = reader.readLine ())
            {
                text.append (line);
            }
        }

        try
        {
            JSONArray array = new JSONArray (text.toString ());

            for (int i = 0; i < array.length (); i++)
            {
                JSONObject object = array.getJSONObject (i);
                CacheItem item = result.itemOf (object.getString ("key"));
                item.path = object.getString ("path");
                item.isCached = object.getBoolean ("cached");
                item.state = CacheItem.ItemState.valueOf (object.getString ("state"));
                item.index = object.getInt ("index");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // valueOf throws IllegalArgumentException for an unknown state name, so that ends here
            // as an IOException too.
            throw new IOException (e);
        }

        return result;
    }
}
