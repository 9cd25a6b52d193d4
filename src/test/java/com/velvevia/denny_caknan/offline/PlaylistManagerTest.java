/*
 * Robolectric tests of PlaylistManager's expand, save, load and cancel jobs. run starts each job
 * by building the service with an intent, as Android would, and waits with the main looper idling
 * for a new broadcast of the expected action. Results come back as extras on local broadcasts and
 * through PlaylistManager's static current playlist and stored status. The receiver is built with
 * each test instance, so run compares counts against the count taken before each job.
 */
package com.velvevia.denny_caknan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.velvevia.denny_caknan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry a longer prefix than the extras, and all three must match
     * PlaylistManager's strings exactly.
     */
    private static final String ACTION = "com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.action.";
    private static final String BROADCAST = "com.acmeapps.denny_caknan.offline.Audioplayer_1592743124_834dcd325f.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.acmeapps.denny_caknan.offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered when the test object is built, before any job starts, so no broadcast of these
     * actions is missed.
     */
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    private Intent intent(String action, String fileName) {
        // An explicit intent naming PlaylistManager, which buildService hands to the service as
        // its start intent.
        return new Intent(ACTION + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Starts the manager with intent as Android does, and returns the broadcast it ends with. */
    private Intent run(Intent intent, String broadcast) throws InterruptedException {
        // Counting before the start means the wait sees only a broadcast sent by this job, even
        // when earlier jobs sent the same action.
        int before = broadcasts.count(BROADCAST + broadcast);
        Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
        Broadcasts.runUntil(() -> broadcasts.count(BROADCAST + broadcast) > before);
        return broadcasts.last(BROADCAST + broadcast);
    }

    /**
     * Expanding with four empty arrays gives a playlist with the given id, the title Mix and no
     * tracks; the author and language set on the expander carry over.
     */
    private static Playlist emptyPlaylist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "Mix");
        expander.author = "Ann";
        expander.language = "en";
        return expander.expand(new String[0], new String[0], new String[0], new String[0]).getPlaylist();
    }

    @Test
    public void expandsWithTheShippedArraysSavesAndLoadsAgain() throws Exception {
        // EXPAND adds tracks from the app's resource arrays to the current playlist and, with
        // SAVE_AFTER_EXPANDING, saves it to mix.json, so waiting for PLAYLIST_SAVED covers both
        // steps.
        PlaylistManager.setCurrentPlaylist(emptyPlaylist("p1"));
        Intent expand = intent("EXPAND", "mix.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        run(expand, "PLAYLIST_SAVED");
        // The EXPANDED broadcast arrived before the save and names the playlist.
        assertEquals("p1", broadcasts.last(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Clearing the current playlist means the loaded values must come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("p1", run(PlaylistManager.createLoadIntent(app, "mix.json"), "PLAYLIST_LOADED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE writes the loaded playlist under another name, and loading that copy checks a
        // second round trip.
        run(intent("SAVE", "copy.json"), "PLAYLIST_SAVED");
        PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD", "copy.json"), "PLAYLIST_LOADED");

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", playlist.title);
        assertEquals("Ann", playlist.author);
        assertEquals("en", playlist.language);
        assertNull(playlist.category);
        // The two tracks come from the shipped arrays; the expected values are those of the second
        // entry.
        assertEquals(2, playlist.tracks.size());
        assertEquals("track_2.mp3", playlist.tracks.get(1).fileName);
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals("Second track", playlist.tracks.get(1).description);
        // A successful load leaves the status FRESH and the loading flag cleared.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoading(app));
    }

    @Test
    public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        PlaylistManager.setCurrentPlaylist(emptyPlaylist("old"));
        run(intent("SAVE", "old.json"), "PLAYLIST_SAVED");
        // Moves the file's time two days back, which the load below is expected to report as
        // STALE.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        // Mode 0 is MODE_PRIVATE; the text written is not a playlist, so its load is expected to
        // report ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        // Three cases, each with its own status on PLAYLIST_NOT_LOADED: no file, an old file, and
        // a file that cannot be parsed.
        assertEquals("NOT_FOUND", run(PlaylistManager.createLoadIntent(app, "none.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", run(intent("LOAD", "old.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", run(intent("LOAD", "broken.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void jobsWithoutAPlaylistOrANameFailAndCancelledJobsReportIt() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);

        // With no current playlist, save and expand fail, and an empty file name fails a load;
        // each ends in an ERROR broadcast carrying its status.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "none.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND", "none.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));

        // CANCEL is sent with no file name. The same service then gets EXPAND and LOAD, which the
        // test expects to be reported as cancelled.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1);
        PlaylistManager.setCurrentPlaylist(emptyPlaylist("p3"));
        controller.get().onStartCommand(intent("EXPAND", ""), 0, 2);
        controller.get().onStartCommand(intent("LOAD", "none.json"), 0, 3);
        // Waits for at least five broadcasts and then checks for exactly five, so no extra ERROR
        // had been sent by then.
        Broadcasts.runUntil(() -> broadcasts.count(BROADCAST + "ERROR") >= 5);
        // The cancelled jobs' broadcasts come fourth and fifth, after the three earlier failures.
        assertEquals(5, broadcasts.count(BROADCAST + "ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(3).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(4).getStringExtra(EXTRA + "STATUS"));
        // The stored status ends as the last cancelled job.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
    }
}
