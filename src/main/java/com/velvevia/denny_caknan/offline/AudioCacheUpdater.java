package com.velvevia.denny_caknan.offline;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For the action AudioCacheUpdater.action.SET_DOWNLOADED: records KEY as downloaded at PATH in the
 * cache file AUDIO_CACHE_FILENAME (in its registered map if there is one, else in the file), writes
 * that file, and sends the local broadcast AudioCacheUpdater.broadcast.SAVED, ERROR or CANCELLED
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends CancellableIntentService
{
    public AudioCacheUpdater ()
    {
        super (AudioCacheUpdater.class.getSimpleName ());
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // Started with startForegroundService, so it enters the foreground as Android 8 and later
        // demand
        startForeground (3, new NotificationCompat.Builder (this, "audio_cache").setSmallIcon (android.R.drawable.stat_sys_download_done).build ());
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || ! "com.velvevia.denny_caknan.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals (intent.getAction ()))
        {
            return;
        }

        String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.KEY");
        String path = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.PATH");
        String result = "ERROR";

        if (cancelled)
        {
            result = "CANCELLED";
        }
        else
        {
            try
            {
                // A registered map is changed in place, so its other users see the update. A
                // loaded or new map is not registered and only reaches the file.
                AudioCacheMap cache = AudioCacheService.getCache (filename);

                if (cache == null)
                {
                    try
                    {
                        cache = AudioCacheMap.load (this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing file starts a fresh map, so the first download creates the
                        // file.
                        cache = new AudioCacheMap (AudioCacheService.defaultCacheSize (), null);
                    }
                }

                // Each setter creates the entry when it is missing. setItemState also tells the
                // map's status listener.
                cache.setItemPath (key, path);
                cache.setItemFlag (key, true);
                cache.setItemState (key, CacheItem.ItemState.DOWNLOADED);
                cache.save (this, filename);
                result = "SAVED";
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace ();
            }
        }

        broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast." + result, intent));
    }
}
