/*
 * Tests the download cache end to end. A local HTTP server on a free port serves a full track, an
 * HTML page and a slow track held back on a latch. The cache service is driven by intents, and
 * every service it starts (downloader, saver, loader) is run by the test through deliver, in the
 * order started. The cache's broadcasts are collected by short name, and waitFor idles the main
 * looper while polling because the work completes asynchronously. Cache maps are shared statically
 * by filename, so tearDown clears the shared one and destroys every cache service the test
 * created.
 */
package com.prisaria.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * Used both as the declared content length and as the body size; the download test checks the
     * stored file has exactly this many bytes.
     */
    private static final int TRACK_BYTES = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests take entries out with remove, so the same name such as SAVED or LOADED can be awaited
     * again later in one test.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Every cache controller created through createCache; tearDown destroys each one so their
     * receivers don't reach later tests.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    /**
     * Holds back the rest of /slow.mp3; counted down by the cancel test and again in tearDown so a
     * waiting handler never sits out its full timeout.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a process singleton: a new one per test drops the receivers of
        // services that other tests left running.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK_BYTES);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[TRACK_BYTES]);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // HTML served under an .mp3 name; the download test expects this to end in ERROR with
            // no file kept.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 6 is the length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        // sends a first part, then waits for the test before sending the rest
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK_BYTES);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // If the latch is never released the wait times out after 10 s and the rest is
                // sent anyway.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[TRACK_BYTES - 1000]);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The receiver strips everything up to "broadcast.", so
        // "com.prisaria.app.AudioCacheSaver.broadcast.SAVED" is stored as "SAVED"; filter prefixes
        // each listed action with "com.prisaria.app.".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replaceFirst(".*broadcast\\.", ""));
            }
        }, filter("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @After
    public void tearDown() {
        // Releases a slow handler still waiting before the server is stopped.
        slowRelease.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        // Drops the map shared under the default filename so the next test starts without one.
        AudioCacheService.putAudioCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadStoresTheTrackAndMarksItDownloaded() {
        final String uri = base + "/track.mp3";
        final AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri));
        deliver(FileDownloader.class);
        // Polls, idling the main looper each round, until the cache reports the URI as cached.
        waitFor(() -> cache.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertEquals(TRACK_BYTES, new File(cache.getCachePath(uri)).length());

        // the player plays the download from its file
        AudioCacheService.putAudioCacheMap("audio_cache.dat", cache.cacheMap);
        // The cache's map was just shared under the default filename so the player built below can
        // find the download; every source is reported as 5 s long and prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final Playlist playlist = new Playlist("downloads", "Downloads");
        playlist.items.add(new AudioItem(uri, "Track", "", AudioItem.Type.URL));
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(playlist);
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Not streaming means the track was opened from the stored file rather than from the URI.
        assertFalse(player.isStreaming());

        // a page where audio was asked for is refused
        final String page = base + "/page.mp3";
        // Called directly instead of by intent; the downloader it starts is still run through
        // deliver.
        cache.downloadFile(page);
        deliver(FileDownloader.class);
        waitFor(() -> cache.getCacheItem(page).status == CacheItem.CacheStatus.ERROR);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getCachePath(page)).exists());

        // an empty URI changes nothing
        final AudioCacheService other = startCache(cacheIntent("DOWNLOAD", ""));
        // The earlier downloader intents were all consumed by deliver, so anything started now
        // could only come from the empty-URI command.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(other).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String uri = base + "/slow.mp3";
        final AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", uri));
        // The controller is kept so the cancel intent can go to this same downloader instance.
        final ServiceController<FileDownloader> downloader = deliver(FileDownloader.class);
        // DOWNLOADING is reached once the first 1000 bytes arrive while the server holds back the
        // rest.
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        // The intent that cancelDownload started is handed to the running downloader with start id
        // 2, as the system would do for a service that is already running.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the latch lets the server finish sending; the download must still end
        // CANCELLED with neither the file nor its ".part" left.
        slowRelease.countDown();
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        final String path = cache.getCachePath(uri);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        final String uri = base + "/gone.mp3";
        // A 10-byte file at the path the default map would give this URI.
        final File file = downloadedFile(uri);
        final ServiceController<AudioCacheService> controller =
                createCache(cacheIntent("DELETE", uri));
        final AudioCacheService cache = controller.get();
        // Marked before startCommand, since create() alone does not run the DELETE command; the
        // command then finds a downloaded entry.
        markDownloaded(cache.cacheMap, uri, file);

        controller.startCommand(0, 1);
        waitFor(() -> !file.exists() && !cache.isCached(uri));
        // Once deleted the entry goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void aTrackAlreadyDownloadedIsNotFetchedAgain() throws IOException {
        final String uri = base + "/kept.mp3";
        final File file = downloadedFile(uri);
        final ServiceController<AudioCacheService> controller =
                createCache(cacheIntent("DOWNLOAD", uri));
        final AudioCacheService cache = controller.get();
        markDownloaded(cache.cacheMap, uri, file);

        // With the entry already downloaded the command only broadcasts ALREADY_IN_CACHE: no
        // downloader is started, no foreground notification is shown and the file is left in
        // place.
        controller.startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertTrue(file.exists());
    }

    @Test
    public void theCacheIsSavedMergedFromTheOldFileAndLoadedAgain() throws IOException {
        // Clears any shared map left in memory so this test starts without one.
        AudioCacheService.putAudioCacheMap("audio_cache.dat", null);
        final String uri = base + "/old.mp3";
        final File file = downloadedFile(uri);
        // the file an earlier version kept for this screen
        final AudioCacheMap old = new AudioCacheMap(null);
        markDownloaded(old, uri, file);
        // The old map is shared under the old name so the saver can write it to that file, with
        // the FILENAME extra naming it; it is then dropped from memory so only the file holds it.
        AudioCacheService.putAudioCacheMap("Audio551936_cache.dat", old);
        // Built with a plain intent because no service was started here for deliver to take.
        deliver(AudioCacheSaver.class, new Intent().putExtra("com.prisaria.app.extra.FILENAME", "Audio551936_cache.dat"));
        waitFor(() -> broadcasts.remove("SAVED"));
        AudioCacheService.putAudioCacheMap("Audio551936_cache.dat", null);

        // what the screen does once bound: open the shared file, merge the old one in
        final ServiceController<AudioCacheService> controller =
                createCache(cacheIntent("START", null));
        // createCache does not run the START command, so the service is left as it is once bound.
        final AudioCacheService cache = controller.get();
        // a download recorded before any file is open is kept
        final String earlier = base + "/earlier.mp3";
        // This entry exists only in memory before any file is opened; the asserts at the end show
        // it survives the load and the merge.
        markDownloaded(cache.cacheMap, earlier, downloadedFile(earlier));
        cache.openFile("audio_cache.dat");
        // The shared file has not been written yet, so the loader reports FILE_NOT_FOUND.
        deliver(AudioCacheLoader.class);
        waitFor(() -> broadcasts.remove("FILE_NOT_FOUND"));
        // Merging starts another loader, which reads the old file, reports LOADED and deletes that
        // file.
        cache.mergeAndDelete("Audio551936_cache.dat");
        deliver(AudioCacheLoader.class);
        waitFor(() -> broadcasts.remove("LOADED"));
        waitFor(() -> !app.getFileStreamPath("Audio551936_cache.dat").exists());
        assertTrue(cache.isCached(uri));
        assertTrue(cache.isCached(earlier));

        // saved, then loaded by a new service
        cache.onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 2);
        deliver(AudioCacheSaver.class);
        waitFor(() -> broadcasts.remove("SAVED"));
        // destroy returns the controller, which is removed from caches so tearDown does not
        // destroy it a second time.
        caches.remove(controller.destroy());
        // Drops the in-memory map so the restarted service can only learn the entry from the saved
        // file.
        AudioCacheService.putAudioCacheMap("audio_cache.dat", null);
        final AudioCacheService restarted = startCache(cacheIntent("START", null));
        restarted.openFile("audio_cache.dat");
        deliver(AudioCacheLoader.class);
        waitFor(() -> broadcasts.remove("LOADED"));
        assertTrue(restarted.isCached(uri));
        // The recorded path survives a save and a load unchanged.
        assertEquals(file.getPath(), restarted.getCachePath(uri));
    }

    @Test
    public void theScreenSyncsTheCacheWithTheFilesAndItsRowMenuFollowsIt() throws IOException {
        // rows 0 and 1 were downloaded; only row 0's file is still there
        final AudioCacheMap saved = new AudioCacheMap(null);
        markDownloaded(saved, "morning.mp3", downloadedFile("morning.mp3"));
        // noon's path is computed but no file is ever written there.
        markDownloaded(saved, "noon.mp3", new File(saved.createPath("noon.mp3")));
        AudioCacheService.putAudioCacheMap("audio_cache.dat", saved);

        // Launching binds the screen to the cache service that AppHost created, which then checks
        // the entries against the files.
        final Audio551936 screen = AppHost.launch(null).get();
        final AudioCacheService cache = AppHost.cacheService;
        // Waits until noon's entry, whose file is missing, is no longer cached.
        waitFor(() -> !cache.isCached("noon.mp3"));
        assertTrue(cache.isCached("morning.mp3"));

        // A row whose file is present offers groups FIRST+14, +17 and +18; the row that lost its
        // file offers +13 and +17, so the menu follows the synced cache.
        assertEquals(Arrays.asList(Menu.FIRST + 14, Menu.FIRST + 17, Menu.FIRST + 18), cacheGroups(screen, 0));
        assertEquals(Arrays.asList(Menu.FIRST + 13, Menu.FIRST + 17), cacheGroups(screen, 1));
        // This service was created by AppHost, not by createCache, so tearDown would not destroy
        // it.
        cache.onDestroy();
    }

    /** The groups from +10 on that the row's context menu offers. */
    private static List<Integer> cacheGroups(Audio551936 screen, int row) {
        // The screen fills the menu for the given row; a group id is listed once for each item in
        // it, in menu order.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() >= Menu.FIRST + 10) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private static IntentFilter filter(String... actions) {
        final IntentFilter filter = new IntentFilter();
        // The default category is added to the filter alongside every action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction("com.prisaria.app." + action);
        }
        return filter;
    }

    private Intent cacheIntent(String action, String uri) {
        // The FROM_URI extra is added even when uri is null.
        return new Intent("com.prisaria.app.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.prisaria.app.extra.FROM_URI", uri);
    }

    /** A created cache service, destroyed after the test so its receivers go. */
    private ServiceController<AudioCacheService> createCache(Intent intent) {
        // Only created: onStartCommand is not run, so a test can prepare the map before sending
        // the command with startCommand.
        final ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create();
        caches.add(controller);
        return controller;
    }

    private AudioCacheService startCache(Intent intent) {
        // Creates the service and runs its command with start id 1.
        return createCache(intent).startCommand(0, 1).get();
    }

    /** Runs the next service the code started, which must be of the given class. */
    private <T extends android.app.Service> ServiceController<T> deliver(Class<T> type) {
        // Takes the oldest started intent not yet taken; if none is left the intent is null and
        // the call fails.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return deliver(type, intent);
    }

    private <T extends android.app.Service> ServiceController<T> deliver(Class<T> type, Intent intent) {
        // Each delivery builds a fresh service instance and runs it with start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private File downloadedFile(String uri) throws IOException {
        // Uses the path the default map would create for the URI, so the cache looks for the file
        // where this writes it.
        final File file = new File(AudioCacheMap.DEFAULT.createPath(uri));
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[10]);
        }
        return file;
    }

    /**
     * Sets the path, the downloaded flag and the DOWNLOADED status together, the state a finished
     * download leaves.
     */
    private static void markDownloaded(AudioCacheMap map, String uri, File file) {
        map.setPath(uri, file.getPath());
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
    }

    /** Lets the main looper run until the condition holds, for at most 10 s. */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // 1000 rounds of 10 ms give the 10 s limit; the condition is checked after each idle
            // so work posted to the main looper runs first, and an exception it throws is rethrown
            // as an AssertionError.
            for (int i = 0; i < 1000; ++i) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
