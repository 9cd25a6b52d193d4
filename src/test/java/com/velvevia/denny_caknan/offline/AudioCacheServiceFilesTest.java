/*
 * Robolectric tests of how AudioCacheService saves, loads and deletes cache files, records
 * downloads for another cache file, and evicts from a full AudioCacheMap. The tests act as the
 * system: they take the service intents the code asks for from the shadow application and start
 * the named helper service themselves. They then wait with Broadcasts.runUntil for the local
 * broadcast that ends each step. Service state is set up directly through cacheMap and the item
 * setters, not by real downloads.
 */
package com.velvevia.denny_caknan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceFilesTest {

    private static final String PREFIX = "com.velvevia.denny_caknan.offline.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the system: starts the next service asked for, which must be of class cls. */
    private Intent startNext(Class<? extends Service> cls) {
        // getNextStartedService removes the intent from the queue. A request for another class
        // fails the assertion, and an empty queue gives null and a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return intent;
    }

    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "AudioCache.action." + name).putExtra(PREFIX + "extra.FILENAME", filename);
    }

    @Test
    public void aSavedCacheIsLoadedAgainByANewServiceAndWhatChangesOrIsAskedForDuringASaveWaits() throws Exception {
        String name = "save-load-test.cache";
        String key = "http://127.0.0.1/song.mp3";
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();

        // The test expects the first load of this fresh name to end in a single ERROR broadcast
        // before it fills the map.
        first.get().onStartCommand(action("LOAD_CACHE", name), 0, 1);
        startNext(AudioCacheLoader.class);
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.ERROR") == 1);
        first.get().cacheMap.setItemPath(key, "/music/song.mp3");
        first.get().setItemFlag(key, true);
        first.get().setItemState(key, CacheItem.ItemState.DOWNLOADED);
        // A LOAD arrives while the SAVE is pending, so only the saver is requested at first.
        first.get().onStartCommand(action("SAVE_CACHE", name), 0, 2);
        first.get().onStartCommand(action("LOAD_CACHE", name), 0, 3);
        Intent saver = shadowOf(app).getNextStartedService();
        // Nothing else is queued, so the LOAD has not yet asked for its loader.
        assertNull(shadowOf(app).peekNextStartedService());
        // Pauses so that the state change which follows comes strictly after the save request; the
        // test then expects that change to count as unsaved.
        Thread.sleep(2);
        first.get().setItemState(key, CacheItem.ItemState.DOWNLOADED);
        // Running the saver ends the save, and the deferred LOAD then asks for a service carrying
        // the same file name.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.SAVED") == 1);
        // The intent requested after SAVED is checked only for its file name.
        assertEquals(name, shadowOf(app).getNextStartedService().getStringExtra(PREFIX + "extra.FILENAME"));
        // The change made while the saver ran is still to be saved
        first.get().onStartCommand(action("SAVE_CACHE", name).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 4);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        first.destroy();
        // Drops any intents still queued, so startNext below sees only the second service's
        // request.
        shadowOf(app).clearStartedServices();

        // A new process: nothing is registered, and the file is read again
        AudioCacheService.registerCache(name, null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(action("LOAD_CACHE", name), 0, 1);
        startNext(AudioCacheLoader.class);
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.LOADED") == 1);

        // All three values survive the save and load: the cached flag, the path and the DOWNLOADED
        // state.
        assertTrue(second.isItemCached(key));
        assertEquals("/music/song.mp3", second.getItemPath(key));
        assertEquals(CacheItem.ItemState.DOWNLOADED, second.getItem(key).state);
    }

    @Test
    public void deletingAnItemRemovesItsFileAndAFailedDeleteIsReportedEvenAfterTheServiceEnds() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.ERROR");
        // A plain temp file can be deleted, but File.delete fails on a directory that still holds
        // a file, which gives the failing case.
        File file = File.createTempFile("song", ".mp3");
        File folder = Files.createTempDirectory("folder").toFile();
        new File(folder, "inside").createNewFile();
        service.cacheMap.setItemPath("song", file.getPath());
        service.cacheMap.setItemPath("folder", folder.getPath());
        service.setItemFlag("song", true);
        service.setItemFlag("folder", true);

        // Two routes again: the DELETE action for song and a direct call for folder. Both report
        // by broadcast, so the test waits for two.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", "song"), 0, 1);
        assertTrue(service.deleteItem("folder"));
        Broadcasts.runUntil(() -> broadcasts.received.size() == 2);

        assertFalse(file.exists());
        assertFalse(service.isItemCached("song"));
        // A deleted item stays in the map, unflagged and in state READY.
        assertEquals(CacheItem.ItemState.READY, service.getItem("song").state);
        assertEquals("song", broadcasts.last(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The error message is the app's unable_to_delete_file string formatted with the folder's
        // path.
        assertEquals(app.getString(com.velvevia.denny_caknan.R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.last(PREFIX + "AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // The failed delete leaves the folder flagged as cached.
        assertTrue(service.isItemCached("folder"));

        File last = File.createTempFile("last", ".mp3");
        service.cacheMap.setItemPath("last", last.getPath());
        service.setItemFlag("last", true);
        assertTrue(service.deleteItem("last"));
        // Destroying the service right after the request must not lose it: the second DELETED
        // broadcast and the removed file are still expected.
        controller.destroy();
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.DELETED") == 2);
        assertFalse(last.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // Only creates the service, which must be listening for the downloader's broadcast. The
        // controller is not kept because nothing here destroys it.
        Robolectric.buildService(AudioCacheService.class).create();
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Imitates a FileDownloader reporting a finished download for another cache file.
        // CATEGORY_DEFAULT is added because IntentFilter.match needs each category of the intent
        // to be in the filter.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other-test.cache")
                .putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1/other.mp3")
                .putExtra(PREFIX + "extra.TO_PATH", "/music/other.mp3")
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // The updater request comes from the service's receiver, which runs only once the main
        // looper delivers the broadcast.
        Broadcasts.runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent updater = startNext(AudioCacheUpdater.class);
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.DOWNLOADED") == 1);

        assertEquals(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        // Reads the other cache file straight from disk, so the item must have been written there.
        AudioCacheMap other = AudioCacheMap.load(app, "other-test.cache");
        assertTrue(other.isItemCached("http://127.0.0.1/other.mp3"));
        assertEquals("/music/other.mp3", other.getItemPath("http://127.0.0.1/other.mp3"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void anItemPushedOutOfAFullMapHasItsFileDeletedAndReported() throws Exception {
        File file = File.createTempFile("old", ".mp3");
        List<String> deleted = new ArrayList<>();
        // Capacity 1, with a listener that records each eviction as "key path success".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setItemPath("old", file.getPath());

        // Adding a second key pushes the first one out; its file is deleted and the listener
        // reports success as true.
        map.setItemFlag("new", true);

        assertFalse(map.containsItem("old"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("old " + file.getPath() + " true"), deleted);
    }
}
