/*
 * Keeps the current audio cache map, starts downloads of its items, and coordinates separate
 * services that download files and load, save and update cache files, all through local
 * broadcasts. Requests arrive through the AudioCacheApi methods or start-command actions.
 * download() sends a FileDownloader job, and the downloader, saver, loader and updater report back
 * to the four inner receivers, which update item states and send AudioCache broadcasts. The paths
 * share currentFilename, cacheMap, the pending-download set and the activeDownloads counter that
 * holds the service in the foreground. When that counter returns to zero, a changed map is saved
 * and the notification removed.
 */
package com.velvevia.denny_caknan.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvevia.denny_caknan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to cacheMap. That map can be replaced by selectCache or
 * mergeCache and is null after onDestroy, so every delegate reads the field at call time and
 * checks it first.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Handles FileDownloader reports. A report counts here when its AUDIO_CACHE_FILENAME equals
     * currentFilename or when the current map holds its URI. Other reports are dropped, except
     * DOWNLOADED, which is passed on to AudioCacheUpdater so the other cache file can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each job with the currentFilename of the moment it started, so
            // after the current cache is switched, reports for older jobs are no longer current. A
            // missing cache filename gives false instead of throwing.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals (currentFilename);

            if ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADING".equals (action))
            {
                String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                // Reports with a null or empty FROM_URI are ignored, here and in every branch
                // below.
                if (fromUri != null && fromUri.length () > 0)
                {
                    // pendingDownloads is a set, so a repeated DOWNLOADING report for the same URI
                    // adds nothing and leaves activeDownloads unchanged; only download() raises
                    // that count.
                    if (isCurrent || cacheMap.containsItem (fromUri))
                    {
                        String toPath = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH");

                        cacheMap.setItemState (fromUri, CacheItem.ItemState.DOWNLOADING);
                        addPendingDownload (fromUri);

                        broadcastDownloading (fromUri, toPath);
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADED".equals (action))
            {
                String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrent || cacheMap.containsItem (fromUri))
                    {
                        String toPath = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH");

                        // The cached flag is set before the state becomes DOWNLOADED, so by the
                        // time the state changes the item already counts as cached.
                        cacheMap.setItemFlag (fromUri, true);
                        cacheMap.setItemState (fromUri, CacheItem.ItemState.DOWNLOADED);
                        // Autoplay fires here only for reports this map accepts. A cancelled
                        // PendingIntent is swallowed so that the bookkeeping below still runs.
                        if (intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try { pendingIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // wasPending has to be read before the URI is removed from the pending set
                        // just below, because it decides whether this report releases one
                        // activeDownloads count. isCurrent also counts, so a job stamped with the
                        // current filename is released even if its URI never reached the set.
                        boolean wasPending = isCurrent || isPending (fromUri);

                        // An emptied set is reset to null. isPending and addPendingDownload both
                        // treat null as empty, and each terminal branch in this class removes a
                        // key in these same three steps.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (fromUri);
                            if (pendingDownloads.isEmpty ())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded (fromUri, toPath);

                        // Example: two started downloads give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and the service stays in the foreground. The second
                        // gives 0, which saves the current map if it changed and removes the
                        // notification. Clamping at 0 keeps an extra report from driving the count
                        // negative.
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }

                    // A report stamped with another cache file is not released here. Its pending
                    // entry, if any, is released when AudioCacheUpdater replies SAVED, CANCELLED
                    // or ERROR for the same key. This branch also runs when the block above
                    // already handled the URI.
                    if (! isCurrent)
                    {
                        String toPath = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH");

                        // The download belongs to another cache file: let the updater record it there
                        if (audioCacheFilename != null && ! audioCacheFilename.isEmpty () &&
                            fromUri != null && ! fromUri.isEmpty () &&
                            toPath != null && ! toPath.isEmpty ())
                        {
                            // The handoff needs a cache filename, a URI and a target path; if any
                            // is empty, the report changes nothing beyond the current-map update
                            // above. The updater is started as a foreground service with the
                            // SET_DOWNLOADED action.
                            Intent i = new Intent ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext (), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can fire the
                                // autoplay intent, unless the current map held the URI and it
                                // fired above.
                                i.putExtras (intent.getExtras ());
                                if (cacheMap.containsItem (fromUri))
                                {
                                    i.putExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY", false);
                                }
                            }
                            // The cache filename, URI and path are written again under
                            // AUDIO_CACHE_FILENAME, KEY and PATH after the copied extras, so these
                            // values win. AudioCacheUpdaterReceiver reads KEY and PATH back from
                            // the updater's replies.
                            i.putExtra ("com.velvevia.denny_caknan.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            i.putExtra ("com.velvevia.denny_caknan.offline.extra.KEY", fromUri);
                            i.putExtra ("com.velvevia.denny_caknan.offline.extra.PATH", toPath);

                            ContextCompat.startForegroundService (AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.PROGRESS".equals (action))
            {
                String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrent || cacheMap.containsItem (fromUri))
                    {
                        // Missing byte counts default to 0. Both longs are cast to int for
                        // setProgress. Example: 3,000,000 of 6,000,000 bytes draws a half-full
                        // bar; with both counts 0 the bar has max 0.
                        long progressBytes = intent.getLongExtra ("com.velvevia.denny_caknan.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra ("com.velvevia.denny_caknan.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH");
                        // Only the last path segment is shown: a TO_PATH of /files/audio/track.mp3
                        // shows track.mp3, and a missing path shows empty text.
                        String filename = toPath != null ? fileNameOf (toPath) : "";
                        // The shared builder is changed in place, so its content text stays as set
                        // here until the next update or download() resets it.
                        Notification notification = getNotificationBuilder().setContentText (filename).setProgress ((int) totalBytes, (int) progressBytes, false).build ();

                        // Uses the same id as startForeground, so the progress replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify (R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED and, if the job was current or pending, releases its count
            // the same way as a finished download. This branch sends no AudioCache broadcast of
            // its own.
            if ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.CANCELLED".equals (action))
            {
                String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrent || cacheMap.containsItem (fromUri))
                    {
                        cacheMap.setItemState (fromUri, CacheItem.ItemState.CANCELLED);

                        if (isCurrent || isPending (fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove (fromUri);
                                if (pendingDownloads.isEmpty ())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.ERROR".equals (action))
            {
                String fromUri = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length () > 0)
                {
                    if (isCurrent || cacheMap.containsItem (fromUri))
                    {
                        // The ERROR state is set before any broadcast. The count is released below
                        // only for current or pending jobs, the same way as after a cancel.
                        cacheMap.setItemState (fromUri, CacheItem.ItemState.ERROR);

                        String errorMessage = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.ERROR_MESSAGE");

                        // A non-empty message from the downloader is sent on in ERROR_MESSAGE, with
                        // the URI in FILE. Without one, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length () > 0)
                        {
                            broadcastErrorMessage (fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError ();
                        }

                        if (isCurrent || isPending (fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove (fromUri);
                                if (pendingDownloads.isEmpty ())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache ();
                                stopForeground (true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished under a cache
     * file other than the current one. A reply whose KEY is still pending releases that key and
     * one activeDownloads count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.SAVED".equals (action))
            {
                String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.KEY");

                if (key != null && key.length () > 0)
                {
                    String path = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.PATH");

                    // The autoplay intent fires whether or not the key is pending here.
                    // FileDownloaderReceiver sets AUTOPLAY to false before the handoff when it
                    // already sent the intent itself.
                    if (intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a pending key also releases a
                    // foreground count. A key that FileDownloaderReceiver already removed, because
                    // the current map held it, takes the else branch.
                    if (isPending (key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded (key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded (key, path);
                    }
                }
            }

            // CANCELLED and ERROR only undo the bookkeeping. They send no AudioCache broadcast,
            // and a key that is not pending is ignored.
            if ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.CANCELLED".equals (action))
            {
                String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.KEY");

                if (key != null && key.length () > 0)
                {
                    if (isPending (key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.ERROR".equals (action))
            {
                String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.KEY");

                if (key != null && key.length () > 0)
                {
                    if (isPending (key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. MERGE_AND_DELETE marks a load whose contents are folded
     * into the current map before its file is removed. Other loads replace the current map, but
     * only if the loaded name is still currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.LOADED".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                if (filename != null && filename.length () > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        // mergeCache returns false when the file is the current one or nothing is
                        // registered under its name. In that case no LOADED broadcast is sent and
                        // lastChangeTime is left alone.
                        if (mergeCache (filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    }
                    else
                    {
                        // A load for a file that is no longer current, because the cache was
                        // switched while it ran, is dropped. Only the loading marker is cleared.
                        if (filename.equals (currentFilename))
                        {
                            // With merge true, the entries of the in-memory map are merged into
                            // the map registered under this name, which then becomes current.
                            // These entries include items changed while the file was loading.
                            selectCache (filename, true);
                            if (filename.equals (queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            // Setting lastChangeTime makes hasChangedSinceSave true, so the merged
                            // result is written at the next saveCurrentCache.
                            lastChangeTime = System.currentTimeMillis ();

                            broadcastLoaded (filename);

                            // loadingFilename is cleared last, so startLoading would treat a
                            // repeat request for this file as a duplicate until the broadcast
                            // above has gone out.
                            loadingFilename = "";
                        }
                        else if (filename.equals (loadingFilename))
                        {
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                // Cancellations are passed on only for the file this service is loading. A null
                // name never matches.
                if (filename != null && filename.equals (loadingFilename))
                {
                    broadcastCancelled (filename);

                    loadingFilename = "";
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only recorded in preferences; no broadcast is sent for
                // it.
                if (mergeAndDelete)
                {
                    markNotFound (AudioCacheService.this, filename);
                }
                else
                {
                    // A plain load that cannot find its file sends the generic ERROR broadcast
                    // with an empty FILE and clears the loading marker.
                    if (filename != null && filename.equals (loadingFilename))
                    {
                        broadcastError ();

                        loadingFilename = "";
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are ignored. Only a failed plain load of the
                // file being loaded sends ERROR.
                if (! mergeAndDelete)
                {
                    if (filename != null && filename.equals (loadingFilename))
                    {
                        broadcastError ();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports for the file named in savingFilename; reports for any other
     * name are ignored. Every outcome clears savingFilename and then starts the load that was
     * queued while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.SAVED".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");
                if (filename != null && filename.equals (savingFilename))
                {
                    // Only a successful save updates lastSaveTime, to the time the save started, so
                    // a change made while the saver ran is still saved later. After a cancel or
                    // error, hasChangedSinceSave stays true and a later save will retry.
                    lastSaveTime = intent.getLongExtra ("com.velvevia.denny_caknan.offline.extra.TIMESTAMP", 0);

                    broadcastSaved (filename);

                    // savingFilename must be cleared before startLoading runs. Otherwise
                    // startLoading would queue the name again, and the next line would drop it.
                    savingFilename = "";

                    // queuedFilename is cleared after the call as well. This covers the case where
                    // startLoading skips a name because it is already loading.
                    if (queuedFilename != null && queuedFilename.length () > 0)
                    {
                        startLoading (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.CANCELLED".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                if (filename != null && filename.equals (savingFilename))
                {
                    broadcastCancelled (filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length () > 0)
                    {
                        startLoading (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.ERROR".equals (action))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                if (filename != null && filename.equals (savingFilename))
                {
                    broadcastError ();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length () > 0)
                    {
                        startLoading (queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The size passed to every AudioCacheMap constructed here; defaultCacheSize() returns it as
     * well.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of download jobs that are in flight; null when empty. A URI is added when its job
     * starts and removed by the report or reply that ends the job.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground requests not yet released. startForegroundNotification raises it; download()
     * lowers it when no job starts, and each terminal report lowers it, clamped at 0.
     */
    private int activeDownloads;

    /**
     * Name of the cache file that cacheMap belongs to; empty until a cache is selected. Download
     * jobs carry it so that their reports can be matched.
     */
    String currentFilename = "";
    /**
     * savingFilename and loadingFilename name the file the saver or loader is working on, or are
     * empty. They are null until onCreate registers the receivers, and they block a second job for
     * the same file.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Holds at most one load waiting for a running save to end. A later request made while saving
     * overwrites it.
     */
    private String queuedFilename = "";

    private AudioCacheApi.CacheStatusListener statusListener;

    /**
     * Millisecond timestamps compared by hasChangedSinceSave. Item status changes and loads set
     * lastChangeTime; only a successful save sets lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Static, so registered maps outlive one service instance and other classes can look them up
     * through getCache. It is created lazily as a ConcurrentHashMap, which rejects null keys and
     * values; the checks in registerCache keep those out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    static int defaultCacheSize ()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Given to every map this service uses. Deletions done inside AudioCacheMap are reported as
     * DELETED, or as ERROR with a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener ()
    {
        @Override
        public final void onDeleted (String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted (key, path);
            }
            else
            {
                broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created by the field initializer before onCreate runs. onCreate replaces it only when it is
     * null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap (DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Attached as statusListener to each map that becomes current. Every item status change marks
     * the cache as changed, broadcasts STATUS_CHANGE with the state name, and is forwarded to
     * statusListener if one is set.
     */
    private AudioCacheApi.CacheStatusListener itemListener = new AudioCacheApi.CacheStatusListener ()
    {
        @Override
        public final void onStatusChanged (String key, CacheItem.ItemState state)
        {
            lastChangeTime = System.currentTimeMillis ();

            broadcastStatusChange (key, state);

            if (statusListener != null)
            {
                statusListener.onStatusChanged (key, state);
            }
        }
    };

    /**
     * Each call must be matched by exactly one decrement elsewhere, or the service never leaves
     * the foreground. Calling startForeground while already in the foreground replaces the
     * notification under the same id.
     */
    private void startForegroundNotification (Notification notification)
    {
        activeDownloads++;
        startForeground (R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored, and a null cache removes the entry. Registering under a
     * name that is already taken replaces the earlier map.
     */
    public static void registerCache (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length () > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<> ();
            }

            if (cache != null)
            {
                cacheRegistry.put (filename, cache);
            }
            else
            {
                cacheRegistry.remove (filename);
            }
        }
    }

    /**
     * Writes notfound_ plus the filename as true into the private preferences file named after
     * this class's simple name. apply() writes asynchronously. It runs when a merge source is
     * missing and after a successful merge removes its file.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null && filename.length () > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences (AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit ();

                if (prefsEditor != null)
                {
                    prefsEditor.putBoolean ("notfound_" + filename, true);
                    prefsEditor.apply ();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can fetch it
     * through getCache. A repeated request for the file being saved is ignored. A request for a
     * different file replaces savingFilename, so only the latest save's reports are matched.
     */
    private void startSaver (String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length () > 0 && cache != null)
        {
            if (! filename.equals (savingFilename))
            {
                Intent i = new Intent (this, AudioCacheSaver.class);
                registerCache (filename, cache);
                i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME", filename);
                i.putExtra ("com.velvevia.denny_caknan.offline.extra.TIMESTAMP", System.currentTimeMillis ());
                savingFilename = filename;

                ContextCompat.startForegroundService (this, i);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache (String filename)
    {
        AudioCacheMap result = null;

        if (filename != null && filename.length () > 0)
        {
            if (cacheRegistry != null)
            {
                result = cacheRegistry.get (filename);
            }
        }

        return result;
    }

    // Takes over the loaded cache, merges the current one into it and deletes its file
    private boolean mergeCache (String fileName)
    {
        // Returns true only when a map is registered under fileName and fileName is not the
        // current file; otherwise nothing changes.
        boolean result = false;

        if (fileName != null && fileName.length () > 0 && ! fileName.equals (currentFilename))
        {
            AudioCacheMap mapToMerge = getCache (fileName);

            if (mapToMerge != null)
            {
                // The adopted map gets this service's listeners, so its status changes and
                // deletions reach the service from now on.
                mapToMerge.deleteListener = deleteListener;
                mapToMerge.statusListener = itemListener;

                // When both are the same object there is nothing to merge. Afterwards the adopted
                // map is registered under currentFilename, so the next save writes it to the
                // current file, and the fileName entry is removed below.
                if (mapToMerge != cacheMap && cacheMap != null)
                {
                    mapToMerge.mergeFrom (cacheMap);
                }

                cacheMap = mapToMerge;
                registerCache (currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory. A
                // FileDeleteTask deletes the file, and its result is ignored.
                File cacheFile = getFileStreamPath (fileName);
                final String cacheName = cacheFile.getAbsolutePath ();

                if (cacheFile.exists ())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask (new FileDeleteTask.DeleteCallback ()
                    {
                        @Override
                        public final void onDeleted (boolean success)
                        {
                        }
                    });

                    deleteTask.execute (cacheName);
                }

                markNotFound (this, fileName);

                if (fileName != null && fileName.length () > 0 && cacheRegistry != null)
                {
                    cacheRegistry.remove (fileName);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Saves only when something changed after the last successful save. Example: lastChangeTime
     * 2000 and lastSaveTime 1500 start the saver; equal values do not.
     */
    private void saveCurrentCache ()
    {
        if (hasChangedSinceSave ())
        {
            startSaver (currentFilename, cacheMap);
        }
    }

    /**
     * Tells in-process listeners that a job for this URI is running and where its file will be
     * written.
     */
    private void broadcastDownloading (String key, String path)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.DOWNLOADING");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI", key);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * The state travels as its enum name; the item key goes in FILE.
     */
    private void broadcastStatusChange (String key, CacheItem.ItemState itemState)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.STATUS", itemState.name ());

        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast (i);
    }

    final void broadcastDownloaded (String key, String path)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI", key);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * Sent by download() when the file is already on disk, instead of starting a job.
     */
    private void broadcastAlreadyInCache (String key, String path)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI", key);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * Both timestamps start at 0, so this returns false until the first change.
     */
    private boolean hasChangedSinceSave ()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. The channel id audio_cache matches the channel that onCreate
     * creates on Android O and later. Callers set the content text on each use, because the
     * builder keeps the last text set.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
                            .setContentTitle (getString (R.string.status_downloading))
                            .setCategory (NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon (android.R.drawable.stat_sys_download)
                            .setTicker ("")
                            .setOnlyAlertOnce (true)
                            .setOngoing (true)
                            .setShowWhen (false);
        }

        return notificationBuilder;
    }

    /**
     * Cuts at the last forward slash, and looks for a backslash only when there is no forward
     * slash. Examples: /a/b/song.mp3 gives song.mp3, C:\music\b.mp3 gives b.mp3, a/b\c gives b\c,
     * and a path with no separator comes back unchanged. null gives an empty string.
     */
    static String fileNameOf (String path)
    {
        String result = "";

        if (path != null)
        {
            result = path;
            int lastSlash = path.lastIndexOf ('/');

            if (lastSlash < 0)
            {
                lastSlash = path.lastIndexOf ('\\');
            }

            if (lastSlash >= 0)
            {
                result = path.substring (lastSlash + 1);
            }
        }

        return result;
    }

    /**
     * Creates the set on first use; adding a key that is already present has no effect.
     */
    private void addPendingDownload (String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add (key);
    }

    /**
     * This method and the delegates below return a neutral value when cacheMap is null: an empty
     * string, false, CacheItem.empty(), or no action for setters.
     */
    @Override
    public final String getCacheDirectory ()
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getCacheDirectory ();
        }

        return result;
    }

    @Override
    public final boolean isItemCached (String key)
    {
        boolean result = false;

        if (cacheMap != null)
        {
            result = cacheMap.isItemCached (key);
        }

        return result;
    }

    @Override
    public final String getItemPath (String key)
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getItemPath (key);
        }

        return result;
    }

    @Override
    public final String getItemFileName (String key)
    {
        String result = "";

        if (cacheMap != null)
        {
            result = cacheMap.getItemFileName (key);
        }

        return result;
    }

    @Override
    public final void setItemIndex (String key, int index)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemIndex (key, index);
        }
    }

    @Override
    public final CacheItem getItem (String key)
    {
        CacheItem result;

        if (cacheMap != null)
        {
            result = cacheMap.getItem (key);
        }
        else
        {
            result = CacheItem.empty ();
        }

        return result;
    }

    @Override
    public final boolean containsItem (String key)
    {
        boolean result = false;

        if (cacheMap != null)
        {
            result = cacheMap.containsItem (key);
        }

        return result;
    }

    @Override
    public final void setItemFlag (String key, boolean isCached)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemFlag (key, isCached);
        }
    }

    @Override
    public final void setItemState (String key, CacheItem.ItemState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemState (key, state);
        }
    }

    @Override
    public final void setItemStateAt (String key, int index, CacheItem.ItemState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemStateAt (key, index, state);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    @Override
    public final boolean downloadItem (String key)
    {
        return download (key, false, false, null);
    }

    /**
     * Returns true when a job starts, when the URI is already pending, or when the file is already
     * on disk (ALREADY_IN_CACHE is broadcast). Returns false for a null map, an empty key, or no
     * network connection.
     */
    @Override
    public final boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        boolean result = false;
        boolean started = false;

        // A pending URI returns before entering the foreground, so a repeated request never
        // changes activeDownloads.
        if (isPending (key))
        {
            return true;
        }

        // Enters the foreground before checking anything else. If no download is actually started,
        // the count is balanced at the end, so the service leaves the foreground when nothing else
        // downloads.
        Notification notification = getNotificationBuilder().setContentText ("").build();
        startForegroundNotification (notification);

        if (cacheMap != null)
        {
            if (key != null && key.length () > 0)
            {
                // Example: overwrite false, the item is flagged cached and its file exists, so the
                // else branch sets READY and returns true. If the item is flagged cached but its
                // file was deleted, the file is downloaded again.
                if (overwrite || ! cacheMap.isItemCached (key) || ! new File (cacheMap.getItemPath (key)).exists())
                {
                    // Without a connection nothing is queued. The method falls through, releases
                    // its foreground count and returns false.
                    if (NetworkUtils.isConnected())
                    {
                        cacheMap.setItemState (key, CacheItem.ItemState.QUEUED);
                        new File (cacheMap.getCacheDirectory ()).mkdirs ();

                        // The path is created and stored on the item before the job starts, so
                        // TO_PATH and getItemPath agree.
                        String path = cacheMap.createItemPath (key);
                        cacheMap.setItemPath (key, path);

                        Intent i = new Intent (this, FileDownloader.class);
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI", key);
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH", cacheMap.getItemPath (key));
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY", autoplay);
                        // Records the cache file current at start time; FileDownloaderReceiver
                        // compares it with currentFilename to set isCurrent.
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TIMESTAMP", System.currentTimeMillis ());

                        if (pendingIntent != null)
                        {
                            i.putExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                        }

                        i.putExtra ("com.velvevia.denny_caknan.offline.extra.OVERWRITE", false);
                        ArrayList<String> mimeList = new ArrayList<>();
                        mimeList.add ("text/html");
                        i.putStringArrayListExtra ("com.velvevia.denny_caknan.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
                        // The downloader is started with startService, while this service holds
                        // the foreground notification on its behalf.
                        startService (i);

                        // Added after the job is started; the job's DOWNLOADING report adds the
                        // same key again with no effect.
                        addPendingDownload (key);
                        result = true;
                        started = true;
                    }
                }
                else
                {
                    String path = cacheMap.getItemPath (key);
                    if (new File (path).exists())
                    {
                        cacheMap.setItemState (key, CacheItem.ItemState.READY);
                        broadcastAlreadyInCache (key, path);
                        result = true;
                    }
                }
            }
        }

        // When no job started, the count is released without a save; only the end of a job leads
        // to saveCurrentCache.
        if (! started)
        {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
                stopForeground (true);
            }
        }

        return result;
    }

    /**
     * Returns true whenever the item is flagged cached, before the asynchronous delete finishes,
     * and also when its path is empty, in which case nothing else happens. Items that are not
     * flagged return false.
     */
    @Override
    public final boolean deleteItem (String key)
    {
        boolean result = false;

        if (cacheMap != null)
        {
            if (key != null && key.length () > 0)
            {
                if (cacheMap.isItemCached (key))
                {
                    final String path = cacheMap.getItemPath (key);

                    if (path != null && path.length() > 0)
                    {
                        // An existing file is deleted by a FileDeleteTask, and its callback
                        // unflags the item and broadcasts. A file that is already gone is
                        // unflagged at once, with no DELETED broadcast.
                        if (new File (path).exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask (new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted (boolean success)
                                {
                                    if (success)
                                    {
                                        // Runs when the delete task finishes. The current cacheMap
                                        // is read at that time: it may have changed, or be null
                                        // once the service is destroyed.
                                        if (cacheMap != null)
                                        {
                                            cacheMap.setItemFlag (key, false);
                                            cacheMap.setItemState (key, CacheItem.ItemState.READY);
                                        }

                                        broadcastDeleted (key, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute (path);
                        }
                        else
                        {
                            cacheMap.setItemFlag (key, false);
                            cacheMap.setItemState (key, CacheItem.ItemState.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Saves the current map under fileName, which may differ from currentFilename; the map is then
     * also registered under that name.
     */
    final void startSaving (String fileName)
    {
        startSaver (fileName, cacheMap);
    }

    /**
     * Repeating a request for the file already loading does nothing. Starting a file that was
     * queued clears the queue. A request made while a save runs is queued until that save ends.
     */
    final void startLoading (String fileName)
    {
        if (fileName != null && fileName.length () > 0)
        {
            if (savingFilename != null && savingFilename.length () > 0)
            {
                queuedFilename = fileName;
            }
            else if (! fileName.equals (loadingFilename))
            {
                Intent intent = new Intent (this, AudioCacheLoader.class);
                intent.putExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME", fileName);
                loadingFilename = fileName;

                startService (intent);

                if (fileName.equals (queuedFilename))
                {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename the current cache. If nothing is registered under it, a fresh empty map
     * replaces cacheMap without a merge, even when merge is true, and a load starts; the loader's
     * LOADED report then calls back here with merge true.
     */
    final void selectCache (String filename, boolean merge)
    {
        AudioCacheMap cache = getCache (filename);
        if (cache == null)
        {
            cache = cacheMap = new AudioCacheMap (DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = itemListener;
            registerCache (filename, cache);
            startLoading (filename);
        }
        else
        {
            // A registered map gets this service's listeners. With merge, it takes the entries of
            // the outgoing map before it replaces it.
            cache.deleteListener = deleteListener;
            cache.statusListener = itemListener;

            if (merge && cacheMap != null && cache != cacheMap)
            {
                cache.mergeFrom (cacheMap);
            }
            cacheMap = cache;
        }

        // Both branches set currentFilename last, after cacheMap has been switched.
        currentFilename = filename;
    }

    private void broadcastSaved (String filename)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.SAVED");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (i);
    }

    final void broadcastLoaded (String filename)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.LOADED");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (i);
    }

    final void broadcastCancelled (String filename)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.CANCELLED");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE; used for load, save and download
     * failures that have no message.
     */
    final void broadcastError ()
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.ERROR");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * Shares the ERROR action with broadcastError, but names the item in FILE and adds a readable
     * message.
     */
    final void broadcastErrorMessage (String key, String message)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.ERROR");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.ERROR_MESSAGE", message);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast (i);
    }

    final void broadcastDeleted (String key, String path)
    {
        Intent i = new Intent ();
        i.setAction ("com.velvevia.denny_caknan.offline.AudioCache.broadcast.DELETED");
        i.addCategory (android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI", key);
        i.putExtra ("com.velvevia.denny_caknan.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast (i);
    }

    /**
     * A null key or an empty set gives false.
     */
    final boolean isPending (String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains (key);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Each receiver is registered only when its field is null. The saving and loading markers are
     * reset to empty only when their receiver is first registered.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate ();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel ("audio_cache", getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge (false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap (DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Status changes of the initial map reach itemListener from here on.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction ("com.velvevia.denny_caknan.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory (android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver (downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory (android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver ();
            localBroadcastManager.registerReceiver (saverReceiver, saverFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory (android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver ();
            localBroadcastManager.registerReceiver (loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction ("com.velvevia.denny_caknan.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory (android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver (updaterReceiver, updaterFilter);
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * unbound.
     */
    @Override

    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    @Override

    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory ();
    }

    /**
     * The receivers are unregistered first, so no report reaches the service while it shuts down.
     */
    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {

            localBroadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared just above, so a save still running for the current file does
        // not make startSaver skip this final one.
        saveCurrentCache ();

        if (cacheMap != null)
        {
            // Detaching the listeners keeps a map that may stay in cacheRegistry from calling into
            // this destroyed service. With cacheMap null, API calls and pending delete callbacks
            // do nothing.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy ();
    }

    /**
     * Dispatches on the action string. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start requests are pending.
     */
    @Override

    public int onStartCommand (Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.START"))
        {
        }
        else
        {

            if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                // Without a FILENAME extra the current file is used; if there is no current file
                // either, startSaver ignores the empty name.
                if (filename == null || filename.length () == 0)
                {
                    if (currentFilename != null && currentFilename.length () > 0)
                    {
                        filename = currentFilename;
                    }
                }

                // With ONLY_IF_CHANGED true, the save is skipped when nothing changed after the
                // last successful save.
                boolean changeOnly = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.ONLY_IF_CHANGED", false);
                if (!changeOnly || hasChangedSinceSave ())
                {
                    startSaving (filename);
                }
            }
            else
            {
                if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.LOAD_CACHE"))
                {
                    String filename = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FILENAME");

                    if (filename == null || filename.length () == 0)
                    {
                        if (currentFilename != null && currentFilename.length () > 0)
                        {
                            filename = currentFilename;
                        }
                    }

                    // Another file becomes the current cache; the current one is loaded again
                    if (filename != null && filename.length () > 0 && ! filename.equals (currentFilename))
                    {
                        // With merge false, a registered map becomes current without the old map's
                        // entries, while an unregistered name gets an empty map and a load.
                        selectCache (filename, false);
                    }
                    else
                    {
                        // The current file is loaded again. startLoading ignores the request if
                        // that file is already loading, and queues it if a save is running.
                        startLoading (filename);
                    }
                }
                else
                {
                    if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.SET_ITEM"))
                    {
                    }
                    else
                    {

                        if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.DOWNLOAD"))
                        {
                            String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY", false);
                            PendingIntent pendingIntent = intent.getParcelableExtra ("com.velvevia.denny_caknan.offline.extra.AUTOPLAY_INTENT");

                            // The autoplay PendingIntent travels with the job. It is sent when the
                            // DOWNLOADED report, or the updater's SAVED reply, arrives with
                            // AUTOPLAY true.
                            download (key, overwrite, autoplay, pendingIntent);
                        }
                        else
                        {
                            if (action.equals ("com.velvevia.denny_caknan.offline.AudioCache.action.DELETE"))
                            {
                                String key = intent.getStringExtra ("com.velvevia.denny_caknan.offline.extra.FROM_URI");

                                // The result of deleteItem is not used here; outcomes are reported
                                // through DELETED or ERROR broadcasts.
                                deleteItem (key);
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }
}
