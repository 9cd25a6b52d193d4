/*
 * Fetches one URI per intent over HttpURLConnection into a sibling file ending in .part. That file
 * is renamed onto the target path only once the whole body has been read without cancellation.
 * Progress, completion, failure and cancellation go out as local broadcasts built by newBroadcast,
 * so receivers can match them to their request by its extras. The cancelled flag, set when the
 * service is destroyed, is checked between chunks, and the connection is closed in every outcome.
 */
package com.velvevia.denny_caknan.offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and sends the local broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, each with the
 * extras it was started with. An answer whose MIME type is in UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends CancellableIntentService
{
    public FileDownloader ()
    {
        super (FileDownloader.class.getSimpleName ());
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");
        String toPath = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra ("com.velvevia.denny_caknan.offline.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so every request sees DOWNLOADING first, even one that fails at
        // once.
        broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADING", intent));

        // Bytes go to this side file so a partly written download never sits at toPath.
        File partFile = new File (toPath + ".part");
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL (fromUri).openConnection ();
            if (acceptHeader != null)
            {
                connection.setRequestProperty ("Accept", acceptHeader);
            }

            // Getting the code sends the request; a code of 400 or above fails, while lower codes
            // fall through to reading the body.
            int responseCode = connection.getResponseCode ();
            if (responseCode >= 400)
            {
                throw new IOException ("HTTP " + responseCode + " " + connection.getResponseMessage ());
            }

            String contentType = connection.getContentType ();
            // Parameters after the first semicolon are dropped and the rest is trimmed and
            // lower-cased, so "Audio/MPEG; charset=x" is matched as "audio/mpeg". A missing header
            // becomes the empty string.
            String mimeType = contentType == null ? "" : contentType.split (";")[0].trim ().toLowerCase ();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains (mimeType))
            {
                throw new IOException ("Unacceptable MIME type " + mimeType);
            }

            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong ();
            long progressBytes = 0;
            long lastProgressTime = 0;

            try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (partFile))
            {
                byte[] buffer = new byte[16384];

                for (int n = in.read (buffer); n >= 0 && ! cancelled; n = in.read (buffer))
                {
                    out.write (buffer, 0, n);
                    progressBytes += n;

                    // At most a few progress broadcasts a second
                    long now = System.currentTimeMillis ();
                    // lastProgressTime starts at 0, so the first chunk always reports. Later
                    // chunks report only when 250 ms have passed since the last report.
                    if (now - lastProgressTime >= 250)
                    {
                        lastProgressTime = now;
                        broadcastProgress (intent, progressBytes, totalBytes);
                    }
                }
            }

            if (cancelled)
            {
                partFile.delete ();
                broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.CANCELLED", intent));
            }
            else
            {
                // Reported once more so receivers see the final byte count even if the last chunks
                // fell inside the 250 ms window.
                broadcastProgress (intent, progressBytes, totalBytes);
                if (! partFile.renameTo (new File (toPath)))
                {
                    throw new IOException ("Unable to write " + toPath);
                }

                broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Drops whatever was written, including a part file left after a failed rename.
            partFile.delete ();
            broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.ERROR", intent)
                            .putExtra ("com.velvevia.denny_caknan.offline.extra.ERROR_MESSAGE", e.getMessage () != null ? e.getMessage () : e.toString ()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect ();
            }
        }
    }

    private void broadcastProgress (Intent startIntent, long progressBytes, long totalBytes)
    {
        broadcast (newBroadcast ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.PROGRESS", startIntent)
                        .putExtra ("com.velvevia.denny_caknan.offline.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra ("com.velvevia.denny_caknan.offline.extra.TOTAL_BYTES", totalBytes));
    }
}
