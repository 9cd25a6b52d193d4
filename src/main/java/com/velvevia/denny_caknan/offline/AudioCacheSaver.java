package com.velvevia.denny_caknan.offline;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's file of
 * that name, and sends the local broadcast AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED with
 * the extras it was started with.
 */
public class AudioCacheSaver extends CancellableIntentService
{
    public AudioCacheSaver ()
    {
        super (AudioCacheSaver.class.getSimpleName ());
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // Started with startForegroundService, so it enters the foreground as Android 8 and later
        // demand
        startForeground (2, new NotificationCompat.Builder (this, "audio_cache").setSmallIcon (android.R.drawable.stat_sys_download_done).build ());
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");
        // A missing registered map and a failed write both leave ERROR. Only a completed write
        // reports SAVED.
        AudioCacheMap cache = AudioCacheService.getCache (filename);
        String result = "ERROR";

        // A destroyed service reports CANCELLED before anything is written.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (cache != null)
        {
            try
            {
                cache.save (this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }

        broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast." + result, intent));
    }
}
