/*
 * Robolectric tests of AudioCacheService's download path against a local HTTP server on a free
 * port. setUp builds a fresh service for each test. Download requests end up as started-service
 * intents, which startRequestedServices plays out by running FileDownloader itself.
 * Broadcasts.runUntil then idles the main looper until the expected local broadcasts arrive. The
 * tests check item states, the files written, the autoplay intent, the foreground state and the
 * saver intent that is asked for afterward.
 */
package com.velvevia.denny_caknan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceDownloadTest {

    /**
     * Prefix of the action, extra and broadcast names the tests build; these must match the
     * service's own names, or its intents and broadcasts go unmatched.
     */
    private static final String PREFIX = "com.velvevia.denny_caknan.offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port, which is read back into base below, so no
        // fixed port has to be free.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers with the body "audio of " plus the path, so /first.mp3 gives "audio
        // of /first.mp3" with audio/mpeg and status 200. A path containing "missing" gets 404, and
        // one ending in ".html" gets an HTML content type; that is how the error test gets its two
        // failures.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create() runs onCreate only, with no start command, so each test sends its own commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the service so the next test starts from a fresh one; stop(0) closes the server
        // with no grace delay.
        controller.destroy();
        server.stop(0);
    }

    /** Plays the system: starts each FileDownloader asked for, and returns the other services asked for. */
    private List<Intent> startRequestedServices() {
        List<Intent> requested = new ArrayList<>();
        List<Intent> others = new ArrayList<>();
        // All queued requests are drained before any is started, so the list holds only what was
        // asked for up to now. Requests made later, such as the saver after the downloads finish,
        // stay queued for a later call.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            requested.add(intent);
        }
        for (Intent intent : requested) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                // Flags 0 and start id 1, as the system would pass for a first start.
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadsThroughTheBoundApiAndTheDownloadActionThenSavesTheCache() throws Exception {
        // Loading a named cache first is what makes the later save name download-test.cache. The
        // loader request this produces is then cleared, so startRequestedServices sees only the
        // downloaders.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "download-test.cache"), 0, 1);
        shadowOf(app).clearStartedServices();
        // onBind returns a ServiceBinder wrapping the API object; the cast is unchecked because
        // its type argument is erased at run time.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED");
        // Only the first download gets this autoplay intent; the assertion after the downloads
        // expects it to be sent exactly once.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String first = base + "first.mp3";
        String second = base + "second.mp3";

        // Two routes to a download: the bound API call and the DOWNLOAD action. The second item is
        // still QUEUED right after its request.
        assertTrue(api.download(first, false, true, autoplay));
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", second), 0, 2);
        assertEquals(CacheItem.ItemState.QUEUED, api.getItem(second).state);
        // Every request so far must be a FileDownloader, which this starts; any other service
        // requested at this point fails the test.
        assertTrue(startRequestedServices().isEmpty());
        // The downloads finish off the test thread, and their broadcasts are delivered on the main
        // looper, which runUntil idles.
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.DOWNLOADED") == 2);

        assertEquals(2, broadcasts.count(PREFIX + "AudioCache.broadcast.DOWNLOADING"));
        for (String key : new String[] {first, second}) {
            assertTrue(api.containsItem(key) && api.isItemCached(key));
            assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(key).state);
            assertTrue(api.getItemPath(key).startsWith(api.getCacheDirectory()));
            assertTrue(api.getItemPath(key).endsWith(api.getItemFileName(key)));
            // The stored file must hold exactly the server's body. For the key ending in
            // first.mp3, that means "audio of /first.mp3", which holds only if fileNameOf gives
            // "first.mp3".
            assertEquals("audio of /" + AudioCacheService.fileNameOf(key), new String(Files.readAllBytes(new File(api.getItemPath(key)).toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // Once both downloads are done, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache save is requested only after the downloads, so its intent is still queued
        // here.
        List<Intent> saver = startRequestedServices();
        assertEquals(AudioCacheSaver.class.getName(), saver.get(0).getComponent().getClassName());
        assertEquals("download-test.cache", saver.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void httpErrorsAndHtmlAnswersTurnTheItemToErrorAndAnEmptyKeyStartsNothing() throws Exception {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.ERROR");
        String missing = base + "missing.mp3";
        String page = base + "page.html";

        // An empty key is refused with false and still leaves the service out of the foreground.
        assertFalse(service.downloadItem(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.downloadItem(missing));
        assertTrue(service.downloadItem(page));
        // Starts both downloaders; the list of other requested services is not needed here.
        startRequestedServices();
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.ERROR") == 2);

        assertEquals(CacheItem.ItemState.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).state);
        assertFalse(service.isItemCached(missing) || service.isItemCached(page));
        // The two ERROR broadcasts may arrive in either order, so their messages are joined and
        // searched for both the 404 status and the HTML content type.
        String messages = broadcasts.received.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE") + broadcasts.received.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        assertTrue(messages, messages.contains("404") && messages.contains("text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedItemWhoseFileExistsIsReadyWithoutADownload() throws Exception {
        String key = base + "cached.mp3";
        // Puts a file where the cache map would place this key and marks the item cached. A
        // download request should then answer ALREADY_IN_CACHE with that path and start no
        // downloader.
        File file = new File(service.cacheMap.createItemPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        service.cacheMap.setItemPath(key, file.getPath());
        service.setItemFlag(key, true);
        Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");

        assertTrue(service.downloadItem(key));
        Broadcasts.runUntil(() -> broadcasts.count(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE") == 1);

        assertEquals(CacheItem.ItemState.READY, service.getItem(key).state);
        assertEquals(file.getPath(), broadcasts.received.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(startRequestedServices().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Removes the file so the item cannot show up as cached in a later test.
        file.delete();
    }
}
