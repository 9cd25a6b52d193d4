package com.velvevia.denny_caknan.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache), and sends the local broadcast AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was started with (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheLoader ()
    {
        super (AudioCacheLoader.class.getSimpleName ());
    }

    @Override
    public void onDestroy ()
    {
        cancelled = true;

        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");
        String result;

        try
        {
            AudioCacheMap cache = AudioCacheMap.load (this, filename);

            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache (filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace ();
            result = "ERROR";
        }

        Intent i = new Intent ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast." + result);
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtras (intent);
        LocalBroadcastManager.getInstance (this).sendBroadcast (i);
    }
}
