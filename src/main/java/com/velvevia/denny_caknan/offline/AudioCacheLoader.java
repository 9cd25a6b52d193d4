package com.velvevia.denny_caknan.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache), and sends the local broadcast AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the extras it was started with (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CancellableIntentService
{
    public AudioCacheLoader ()
    {
        super (AudioCacheLoader.class.getSimpleName ());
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

            // The whole map is read before this check, so a cancellation during the read throws
            // the map away unregistered and reports CANCELLED.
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

        // Every non-null intent gets exactly one broadcast. The result name ends the action and
        // the start extras are copied in.
        broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast." + result, intent));
    }
}
