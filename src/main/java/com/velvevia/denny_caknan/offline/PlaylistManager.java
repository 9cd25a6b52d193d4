/*
 * An IntentService that loads, expands and saves one shared static playlist on its worker thread,
 * handling one intent at a time. Each stage is recorded as a status, both in a field and in shared
 * preferences, and results go out as local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD and SAVE go through Playlist.FileTask, and EXPAND builds a Playlist.Expander from
 * four string-array resources. A CANCEL intent is acted on in onStartCommand on the main thread,
 * and it reaches the running task through volatile fields. Static helpers read the stored status,
 * so other components can query progress without a service instance.
 */
package com.velvevia.denny_caknan.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Every action and broadcast action string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.";
    }

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so they can only run after the service
     * is created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives any one service instance. LOAD replaces it with the loaded
     * playlist, EXPAND reads it and replaces it with the expanded one, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    // Current status, also persisted in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Task of the current load or save
    private volatile Playlist.FileTask fileTask;

    // Task of the current expansion
    private volatile Playlist.Expander expandTask;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Reads the same preferences file and key that saveStatus writes. It returns UNKNOWN when the
     * key is absent. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so while an expansion runs
     * both checks report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist because that
     * check requires a positive limit. A file loaded through this intent is therefore accepted at
     * any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        final Intent intent = new Intent("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);

        intent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME", fileName);

        intent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load task is only marked cancelled while it is still connecting or downloading. While the
     * status is SAVING, the file task is not marked at all.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && fileTask != null &&
                (fileTask.state == Playlist.FileTask.State.CONNECTING
                        || fileTask.state == Playlist.FileTask.State.DOWNLOADING)) {

            fileTask.state = Playlist.FileTask.State.CANCELLED;
        }

        if (expandTask != null && (expandTask.state == Playlist.Expander.State.SEARCHING ||
                expandTask.state == Playlist.Expander.State.EXPANDING)) {

            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued. Handling CANCEL here lets it reach
     * a task that is already running on the worker thread, instead of waiting in the queue behind
     * that task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (fileTask != null) {
                fileTask.state = Playlist.FileTask.State.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.LOAD".equals(action)) {

                // The status is set before the file name is checked, so a missing name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME");
                final long maxAgeInMillis = intent.getLongExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_PLAYLIST_RELOAD_TIME_MILLISECS);

                if (fileName == null || "".equals(fileName)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist sets the status itself: STALE, FRESH, NOT_FOUND or ERROR_LOADING.
                final Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);

                // Cancellation is checked after the load returns. A playlist that did load is
                // dropped in that case, and currentPlaylist keeps its old value.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees this playlist.
                    currentPlaylist = playlist;

                    playlistLoadedIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME", fileName);
                    playlistLoadedIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);

                } else {

                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, for example STALE, NOT_FOUND, or
                    // LOADING when the task ended FAILED without an exception.
                    intentNotLoaded.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.STATUS", status.name());
                    intentNotLoaded.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(intentNotLoaded);
                }

            } else if ("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a later setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String playlistId = playlist.id;

                // Missing ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String fileName = intent.getStringExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME");
                // A null file name still gives true when the flag is set, because !"".equals(null)
                // is true. savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                final Playlist expandedPlaylist;

                if (cancelled) {

                    expandedPlaylist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;

                } else if (playlist != null) {

                    final Resources resources = getResources();

                    if (resources != null) {

                        expandTask = new Playlist.Expander(playlist.id, playlist.title);

                        final String[] fileNames = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                        expandTask.author = playlist.author;
                        expandTask.imageUrl = playlist.imageUrl;
                        expandTask.category = playlist.category;
                        expandTask.language = playlist.language;

                        expandedPlaylist = expandTask.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();

                    } else {
                        expandedPlaylist = null;
                    }

                } else {
                    expandedPlaylist = null;
                }

                // As with loading, cancellation is checked only after expand returns, and a
                // cancelled result is discarded.
                if (expandTask != null && expandTask.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;

                    expandedIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving runs only after the EXPANDED broadcast has been sent. It moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING, and it sends its own
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, fileName);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a null or empty name ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlist = currentPlaylist;

                final String fileName = intent.getStringExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);

            } else if ("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand
            }

        }
    }

    /**
     * Returns a playlist only when the task was not cancelled, did not fail, and is fresh enough.
     * Otherwise it returns null with the status already set.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillis) {

        fileTask = new Playlist.FileTask();

        Playlist playlist = null;

        try {

            // The time is taken before loading, so the age is measured from when the load started.
            final long now = System.currentTimeMillis();

            fileTask.load(this, fileName);

            if (!fileTask.isCancelled() && fileTask.state != Playlist.FileTask.State.FAILED) {

                final long ageInMillis = (now - fileTask.timestamp);

                // Example: with the default limit of 86,400,000 ms and a timestamp 90,000,000 ms
                // before now, the age exceeds the limit and the result is STALE. A negative age,
                // meaning a timestamp in the future, is also STALE.
                if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = new Playlist(fileTask, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // general handler to get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Keeps the field and the stored value in step. The stored value is what the static helpers
     * read.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Each call ends in exactly one broadcast: SAVED on success, otherwise ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing fileTask points CANCEL at the save task, while onDestroy leaves it alone
            // because the status is SAVING.
            fileTask = new Playlist.FileTask(playlist);

            try {
                fileTask.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty name, or an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {

        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The STATUS extra is the current status, so callers set the status before calling this. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            errorIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.acmeapps.denny_caknan.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences("com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {

                prefsEdit.putString(key, status.name());

                prefsEdit.commit();
            }
        }
    }

    /**
     * Used only when a LOAD intent carries no max-age extra. The value is 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long DEFAULT_PLAYLIST_RELOAD_TIME_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
}
