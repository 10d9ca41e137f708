/*
 * Exercises the playlist file and expansion paths end to end under Robolectric. Manager services
 * are started with intents, and their local broadcasts are collected by receivers registered
 * beforehand while the main looper is idled until the expected count arrives. A loopback
 * HttpServer serves one podcast feed under several paths, so expansion is tried with good,
 * truncated, missing and mid-fetch-cancelled feeds. Files are written through Playlist.FileHandler
 * in the app's private file area and read back either directly or by a manager. All receivers sit
 * in one shared list that every wait empties, so each listen must be followed by a waitFor.
 */
package com.prisaria.app;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {

    /**
     * File name shared by the save, load and staleness checks; it lives in the app's private files
     * and is found through getFileStreamPath.
     */
    private static final String FILE = "Audio551936_playlist.json";
    /**
     * Broadcast action prefix for the Audio551936 manager; run rebuilds the same string from the
     * class name, so the two must agree.
     */
    private static final String PREFIX = "com.prisaria.app.Audio551936.PlaylistManager.";
    /**
     * Extra key prefix used by both managers; unlike the action prefix it has no per-manager
     * segment.
     */
    private static final String EXTRA = "com.prisaria.app.PlaylistManager.extra.";
    /**
     * Three items: the first has both a plain and an iTunes title and HTML inside CDATA, the
     * second has no enclosure, and the third has an escaped ampersand. The expansion test expects
     * the plain title, the markup kept as text, the entity decoded and the enclosure-less item
     * dropped, which gives two episodes.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><description>About the show</description>"
            + "<item><title>One</title><itunes:title>Not this</itunes:title>"
            + "<description><![CDATA[First <b>episode</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Show notes</title><description>No audio</description></item>"
            + "<item><title>Two</title><description>Second &amp; last</description>"
            + "<enclosure url=\"http://127.0.0.1/two.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every receiver registered by listen; waitFor unregisters and clears them all, not only the
     * one whose list it waits on.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Set only by serveFeeds and stopped after each test so the bound port is released.
     */
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread when /cancel is
     * requested, hence volatile.
     */
    private volatile Playlist.PlaylistExpander cancelledOnFetch;

    @After
    public void stopServer() {
        // Only the expansion test starts a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The screen's flow: expand the arrays and save, then a later start loads the file; the other manager reads it too. */
    @Test
    public void expandingSavesAFileThatTheNextLoadReads() {
        // Gives the manager a current playlist with an id and no title to expand into; the
        // expected three items and the second title Noon come from the resource arrays passed
        // below.
        Audio551936_PlaylistManager.setCurrentPlaylist(new Playlist("Audio551936/playlist_994348_781143_551936", null));
        final Intent expand = new Intent(Audio551936_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, app, Audio551936_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551936_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551936_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551936_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551936_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Saving after expanding yields two broadcasts, and they must arrive in this order.
        final List<Intent> expanded = run(Audio551936_PlaylistManager.class, expand, 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expanded.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio551936_PlaylistManager.getStatus(app));
        final Playlist saved = Audio551936_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, saved.size());
        assertEquals("Noon", saved.getItem(1).title);

        // Clearing the static current playlist means the one compared below can only have come
        // from the file.
        Audio551936_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(FILE).get(0).getAction());
        // A freshly read file reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio551936_PlaylistManager.getStatus(app));
        assertTrue(saved.matches(Audio551936_PlaylistManager.getCurrentPlaylist()));

        // A second manager reads the same file name, showing the file is not tied to the manager
        // that wrote it; its broadcasts carry its own prefix.
        final Intent otherLoad = Audio551937_PlaylistManager.createLoadIntent(app, FILE);
        assertEquals("com.prisaria.app.Audio551937.PlaylistManager.broadcast.PLAYLIST_LOADED",
                run(Audio551937_PlaylistManager.class, otherLoad, 1).get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio551937_PlaylistManager.getStatus(app));
        assertTrue(saved.matches(Audio551937_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void podcastFeedsExpandIntoTheirEpisodesAndBadFeedsAreLeftOut() throws Exception {
        final String base = serveFeeds();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio551936/list", "List");
        // Four sources: a packaged asset, a good feed, a truncated feed and a 404. Three items are
        // expected: the asset plus the two episodes with enclosures. The bad feeds add nothing and
        // do not stop the entries after them.
        final Playlist playlist = expander.expand(
                new String[] {"intro.mp3", base + "/feed", base + "/broken", base + "/missing"},
                new String[] {"Intro", "Feed", "Broken", "Missing"},
                new String[] {"Welcome", "", "", ""},
                new String[] {"asset", "podcast", "podcast", "podcast"}).build();
        // expand runs synchronously here, so once it returns the expander is neither pending,
        // running nor cancelled.
        assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
        assertEquals(3, playlist.size());
        assertEquals("Intro|Welcome|intro.mp3|ASSET", describe(playlist.getItem(0)));
        assertEquals("One|First <b>episode</b>|http://127.0.0.1/one.mp3|URL", describe(playlist.getItem(1)));
        assertEquals("Two|Second & last|http://127.0.0.1/two.mp3|URL", describe(playlist.getItem(2)));

        // nothing at all to build: the manager then reports ERROR_EXPANDING
        assertNull(new Playlist.PlaylistExpander("Audio551936/list", "List").expand(new String[] {base + "/missing"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"podcast"}).build());

        // cancelled while the feed is fetched: no episodes, and the entries after it are not built
        cancelledOnFetch = new Playlist.PlaylistExpander("Audio551936/list", "List");
        // The handler cancels this expander while serving /cancel yet still returns the full feed.
        // The empty result below therefore comes from the cancel rather than a failed fetch, and
        // after.mp3 is skipped as well.
        cancelledOnFetch.expand(new String[] {base + "/cancel", "after.mp3"}, new String[] {"Feed", "After"},
                new String[] {"", ""}, new String[] {"podcast", "asset"});
        assertTrue(cancelledOnFetch.isCancelled());
        assertEquals(0, cancelledOnFetch.build().size());
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndCancelledFiles() throws Exception {
        // No file has been written yet in this test, so the first load finds nothing.
        assertStatus(load(FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // An empty file name is reported through the ERROR action rather than PLAYLIST_NOT_LOADED.
        assertStatus(load(""), "ERROR", PlaylistStatus.ERROR_LOADING);

        // A minimal playlist is written so the file exists for the staleness check.
        new Playlist.FileHandler(new Playlist("Audio551936/list", "List")).write(app, FILE);
        final File file = app.getFileStreamPath(FILE);
        // Backdating the file by two days (2 × 86,400,000 ms) is expected to make it STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertStatus(load(FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // Overwriting the file with JSON that stops inside the items array makes it unparsable.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("{\"id\": \"Audio551936/list\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertStatus(load(FILE), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // The cancel and the load go to one service instance as start ids 1 and 2, so the load is
        // expected to see the earlier cancel and report CANCELLED_LOADING.
        final Intent cancel = new Intent(Audio551936_PlaylistManager.ACTION_CANCEL, null, app, Audio551936_PlaylistManager.class);
        final ServiceController<Audio551936_PlaylistManager> manager =
                Robolectric.buildService(Audio551936_PlaylistManager.class, cancel).create().startCommand(0, 1);
        // Listening starts only after the cancel command, so only the load's broadcast is counted.
        final List<Intent> got = listen(PREFIX);
        manager.withIntent(loadIntent(FILE)).startCommand(0, 2);
        waitFor(got, 1);
        assertStatus(got.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        // This service was built here rather than through run, so it must be destroyed here.
        manager.destroy();
    }

    @Test
    public void aWrittenPlaylistReadsBackWithEveryFieldAndACancelledReadStops() throws Exception {
        // Every writable field gets a non-default value, so a field dropped by write or read
        // changes describe's output.
        final Playlist playlist = new Playlist("Audio551936/list", "List");
        playlist.creator = "Creator";
        playlist.annotation = "Notes";
        playlist.info = "http://127.0.0.1/info";
        playlist.image = "cover.png";
        playlist.depth = 2;
        playlist.maxDuration = 3600;
        playlist.maxTracks = 50;
        playlist.minDuration = 10;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playerState = AudioService.State.Paused;
        final AudioItem episode = new AudioItem("http://127.0.0.1/one.mp3", "One", null, AudioItem.Type.URL);
        episode.album = "Album";
        episode.artist = "Artist";
        episode.info = "Info";
        playlist.items.add(new AudioItem("intro.mp3", "Intro", "Welcome", AudioItem.Type.ASSET));
        playlist.items.add(episode);
        // Index 1 points at the URL episode, which checks that the current position survives the
        // round trip.
        playlist.setCurrentIndex(1);
        new Playlist.FileHandler(playlist).write(app, "round.json");

        final Playlist.FileHandler reader = new Playlist.FileHandler();
        reader.read(app, "round.json");
        assertFalse(reader.isRunning() || reader.hasFailed() || reader.isCancelled());
        // read records the file's modification time.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), reader.lastModified);
        assertEquals(describe(playlist), describe(reader.toPlaylist(app)));

        final Playlist.FileHandler cancelled = new Playlist.FileHandler();
        // Setting the state before read shows that read honours an earlier cancel: nothing is
        // parsed and toPlaylist gives null.
        cancelled.state = Playlist.FileHandler.State.CANCELLED;
        cancelled.read(app, "round.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(app));
    }

    private String serveFeeds() throws Exception {
        // Port 0 lets the system pick a free loopback port; the chosen port is read back for the
        // base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Cancelling inside the handler places the cancel between the request and the
            // response.
            if ("/cancel".equals(path)) {
                cancelledOnFetch.cancel();
            }
            // Every path other than /broken gets the full feed; /missing gets it too, but with a
            // 404 status.
            final byte[] body = ("/broken".equals(path) ? "<rss><channel><item><title>Cut" : FEED).getBytes(StandardCharsets.UTF_8);
            // The declared length must equal body.length, or the response is cut short or left
            // open.
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Runs a load on a new Audio551936 manager and waits for exactly one broadcast.
     */
    private List<Intent> load(String filename) {
        return run(Audio551936_PlaylistManager.class, loadIntent(filename), 1);
    }

    private Intent loadIntent(String filename) {
        return new Intent(Audio551936_PlaylistManager.ACTION_LOAD_PLAYLIST, null, app, Audio551936_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Requires exactly one broadcast and then checks it.
     */
    private void assertStatus(List<Intent> broadcasts, String action, PlaylistStatus status) {
        assertEquals(1, broadcasts.size());
        assertStatus(broadcasts.get(0), action, status);
    }

    private void assertStatus(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        // The status travels as the enum's name in a string extra, and the manager's static status
        // must match it too.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audio551936_PlaylistManager.getStatus(app));
    }

    /** Delivers the intent to a new manager, as the system would, and returns its first count broadcasts. */
    private List<Intent> run(Class<? extends Service> managerClass, Intent intent, int count) {
        // Turns Audio551936_PlaylistManager into com.prisaria.app.Audio551936.PlaylistManager.,
        // which matches PREFIX; a manager whose name breaks this pattern would not be heard.
        final String prefix = "com.prisaria.app." + managerClass.getSimpleName().replace('_', '.') + ".";
        // The receiver is registered before the service starts, so no early broadcast is missed.
        final List<Intent> got = listen(prefix);
        final ServiceController<? extends Service> manager = Robolectric.buildService(managerClass, intent).create().startCommand(0, 1);
        waitFor(got, count);
        manager.destroy();
        return got;
    }

    private List<Intent> listen(String prefix) {
        final List<Intent> got = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        // Every broadcast kind is heard, so an unexpected kind still counts and fails the exact
        // count check in waitFor.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Intents without categories still match a filter that has one, so plain broadcasts are
        // not excluded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return got;
    }

    private void waitFor(List<Intent> got, int count) {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds, and idles the main looper
        // each time so LocalBroadcastManager delivers queued broadcasts while background work
        // finishes.
        for (int wait = 0; (got.size() < count) && (wait < 1000); ++wait) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        // One last idle delivers anything still queued, so a surplus broadcast shows up in the
        // count check.
        shadowOf(Looper.getMainLooper()).idle();
        // All receivers are removed before the assertion, so a failure leaves none registered for
        // the next wait.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        receivers.clear();
        assertEquals(count, got.size());
    }

    private static String describe(AudioItem item) {
        return item.title + "|" + item.description + "|" + item.uri + "|" + item.type;
    }

    private static String describe(Playlist playlist) {
        // String.join prints null fields as null, so unset fields still compare.
        final StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.creator,
                playlist.annotation, playlist.info, playlist.image, playlist.folder));
        text.append('|').append(playlist.depth).append('|').append(playlist.maxDuration).append('|').append(playlist.maxTracks)
                .append('|').append(playlist.minDuration).append('|').append(playlist.shuffleMode).append('|')
                .append(playlist.repeatMode).append('|').append(playlist.playerState).append('|').append(playlist.getCurrentIndex());
        // Items are listed one per line, adding album, artist and info to describe(AudioItem)'s
        // fields.
        for (int ix = 0; ix < playlist.size(); ++ix) {
            final AudioItem item = playlist.getItem(ix);
            text.append('\n').append(describe(item)).append('|').append(item.album).append('|').append(item.artist).append('|').append(item.info);
        }
        return text.toString();
    }
}
