/*
 * Robolectric tests for the track-info dialog opened from the screen that AppHost.launch returns,
 * and for the background loaders behind it: TrackInfoLoader reads ID3 tags and TrackUrlResolver
 * reads a stream server's status page. Before each test a loopback HttpServer starts on a free
 * port, and serve adds contexts to it that count their hits. The tag, frame and concat helpers
 * build tag bytes in memory, which file writes to a temp file or serve hands out over HTTP. The
 * callbacks come back through the main looper, so trackInfo and await both poll while idling it.
 */
package com.prisaria.app;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Created anew for each test and bound to port 0, so the real port is read back from
     * getAddress in serve.
     */
    private HttpServer server;
    /**
     * Counts requests to every context made by serve, not only status pages; each test gets its
     * own instance, so the count starts at zero.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves body at path; status 200 with a length of 0 sends it chunked (no Content-Length). */
    private String serve(String path, final int status, final byte[] body) {
        server.createContext(path, exchange -> {
            statusPageHits.incrementAndGet();
            // A length of 0 makes the exchange send a chunked body with no Content-Length, and -1
            // sends no body at all, so a 404 writes nothing.
            exchange.sendResponseHeaders(status, (status == 200) ? 0 : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status == 200) {
                    out.write(body);
                }
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AudioItem row(Audio551936 screen, int row) {
        // Assumes the recycler's adapter is an AudioListAdapter; row is an adapter position.
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Chooses "track info" in a row's context menu and waits (up to 10 s) for the info dialog. */
    private static Dialog trackInfo(Audio551936 screen, int row) throws InterruptedException {
        // The row goes in as the menu item id, and the group id Menu.FIRST + 5 selects track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(Menu.FIRST + 5);
        screen.onContextItemSelected(item);
        // 1000 rounds of 10 ms give about 10 s. Idling the main looper runs the posted loader
        // callbacks, and checking for title_text tells the info dialog apart from any other
        // dialog.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOnShippedAssetShowsItsTags() throws Exception {
        Dialog dialog = trackInfo(AppHost.launch(null).get(), 0);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("Prisaria Tones", text(dialog, R.id.artist_text));
        assertEquals("Day Sounds", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A low tone", text(dialog, R.id.description_text));
    }

    @Test
    public void assetWhoseFileIsMissingShowsTitleAndDescriptionOnly() throws Exception {
        Audio551936 screen = AppHost.launch(null).get();
        // Only the file path changes, so the title and description still come from the item
        // itself.
        row(screen, 1).uri = "missing.mp3";
        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Noon", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A middle tone", text(dialog, R.id.description_text));
    }

    @Test
    public void id3v2InEachVersionAndEncodingThenId3v1ThenNoTag() throws Exception {
        // 3000 zero bytes stand between the tag and whatever follows it.
        byte[] audio = new byte[3000];
        // v2.4: UTF-8 artist, ISO-8859-1 album, UTF-16BE TDRC timestamp
        assertTag("Sigur Rós|Ágætis byrjun|1999", load(file(tag(4,
                frame("TPE1", 3, "Sigur Rós", "UTF-8"),
                frame("TALB", 0, "Ágætis byrjun", "ISO-8859-1"),
                frame("TDRC", 2, "1999-06-12", "UTF-16BE")), audio)));
        // v2.2: three-letter frames with three-byte sizes
        byte[] v22 = concat(bytes("TP1"), new byte[]{0, 0, 5, 0}, bytes("Band"),
                bytes("TYE"), new byte[]{0, 0, 5, 0}, bytes("1987"));
        // Each v2.2 frame has a three-byte size of 5 (a 0 encoding byte plus four text bytes). The
        // expected album is empty rather than "null", so a missing frame reads as an empty string.
        assertTag("Band||1987", load(file(tag(2, v22), audio)));
        // a v2.3 tag without artist, album or year gives way to the ID3v1 tag at the end, here
        // read from a server that sends no length
        byte[] v1 = new byte[128];
        // ID3v1 layout: "TAG" at 0, title from 3, artist from 33, album from 63, year from 93.
        System.arraycopy(bytes("TAGTitle"), 0, v1, 0, 8);
        System.arraycopy(bytes("Old Artist"), 0, v1, 33, 10);
        // The trailing spaces are padding, and the expected "Old Album" shows they are trimmed.
        System.arraycopy(bytes("Old Album   "), 0, v1, 63, 12);
        System.arraycopy(bytes("1975"), 0, v1, 93, 4);
        // v1 ends up as the last 128 bytes, after 6000 bytes of audio, and the server sends the
        // body chunked.
        byte[] body = concat(tag(3, frame("TIT2", 1, "Song", "UTF-16")), audio, audio, v1);
        assertTag("Old Artist|Old Album|1975", load(serve("/song.mp3", 200, body)));
        // neither tag
        assertTag(null, load(file(audio)));
        assertTag(null, load(serve("/missing.mp3", 404, null)));
    }

    @Test
    public void streamShowsItsServersStatusPage() throws Exception {
        // Fields by position: 7 current listeners, 1 online, 12 peak, 100 max, 5 unique, 128 kbps.
        // Everything after the sixth comma is the song title, commas included.
        byte[] page = bytes("<html><head></head><body>7,1,12,100,5,128,Band - Song, Part 2</body></html>");
        // The status page sits at /7.html on the same host as the stream path.
        String stream = serve("/7.html", 200, page).replace("/7.html", "/;stream.mp3");
        Audio551936 screen = AppHost.launch(null).get();
        AudioItem item = row(screen, 2);
        item.type = AudioItem.Type.STREAM;
        item.uri = stream;
        Dialog dialog = trackInfo(screen, 2);
        // The dialog joins its lines with the platform separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Evening" + nl + nl + "Band - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void streamWhosePageFailsOpensWithoutDetailsAndIsNotAskedAgain() throws Exception {
        String stream = serve("/7.html", 404, null).replace("/7.html", "/stream");
        Audio551936 screen = AppHost.launch(null).get();
        AudioItem item = row(screen, 2);
        item.type = AudioItem.Type.STREAM;
        item.uri = stream;
        for (int attempt = 0; attempt < 2; attempt++) {
            Dialog dialog = trackInfo(screen, 2);
            assertEquals("Evening", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("A high tone", text(dialog, R.id.description_text));
            dialog.dismiss();
        }
        // A single hit across two dialogs shows the failed page is remembered and not fetched
        // again.
        assertEquals(1, statusPageHits.get());

        // a page that is not a 7.html status list is a read failure (-3)
        server.removeContext("/7.html");
        // Three fields with one of them not a number cannot be read as a status list.
        serve("/7.html", 200, bytes("<html><body>Shoutcast server, 1, two</body></html>"));
        assertEquals(stream + " -3", resolve(stream));
    }

    private static String resolve(String uri) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        new TrackUrlResolver(new TrackUrlResolver.Listener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                result.set("result " + metadata.getSongTitle());
            }

            @Override
            public void onFailure(String failedUri, int status) {
                result.set(failedUri + " " + status);
            }
        }).execute(uri);
        return await(result);
    }

    private static String load(String uri) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        // A null tag becomes the string "null", so await can tell "no tag" apart from "not
        // finished yet".
        new TrackInfoLoader(id3 -> result.set((id3 == null) ? "null" : id3.artist + "|" + id3.album + "|" + id3.year))
                .execute(uri);
        return await(result);
    }

    private static String await(AtomicReference<String> result) throws InterruptedException {
        // Returns null if no callback arrives within about 10 s, which then fails the comparing
        // assertion.
        for (int i = 0; (i < 1000) && (result.get() == null); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return result.get();
    }

    private static void assertTag(String expected, String actual) {
        assertEquals((expected == null) ? "null" : expected, actual);
    }

    private static String file(byte[]... parts) throws IOException {
        File file = File.createTempFile("track", ".mp3");
        // The file is removed only when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(concat(parts));
        }
        return file.getPath();
    }

    private static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(frames);
        int n = body.length;
        // Only the last two synchsafe size bytes are filled, at 7 bits each, so the size must fit
        // in 14 bits. For n = 200 they are 1 and 72, read back as 1 × 128 + 72 = 200.
        assertTrue(n < 0x4000);
        // Header after "ID3": version, revision 0, flags 0, then four size bytes.
        return concat(bytes("ID3"), new byte[]{(byte) version, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7f)}, body);
    }

    private static byte[] frame(String id, int encoding, String text, String charset) {
        byte[] data = concat(new byte[]{(byte) encoding}, text.getBytes(Charset.forName(charset)));
        // Frame header: four-letter id, a four-byte size with only its low byte set, then two zero
        // flag bytes. For "Sigur Rós" in UTF-8 the size is 1 + 10 = 11.
        return concat(bytes(id), new byte[]{0, 0, 0, (byte) data.length, 0, 0}, data);
    }

    private static byte[] bytes(String s) {
        // ISO-8859-1 maps each character to exactly one byte, which keeps ids and offsets
        // byte-exact.
        return s.getBytes(Charset.forName("ISO-8859-1"));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
