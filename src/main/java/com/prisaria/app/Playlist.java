/*
 * Holds a playlist's tracks and settings and decides which track plays next. Playlist keeps the
 * items, the current index and, when shuffled, a cached play order that next() and previous() step
 * through. PlaylistExpander builds a Playlist from parallel resource arrays, fetching RSS podcast
 * feeds over HTTP, and FileHandler saves and restores a Playlist as JSON in the app's private
 * files. Both helpers keep a volatile state that their loops check for CANCELLED between steps.
 */
package com.prisaria.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the rules for moving through it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a user's next or previous; TRACK_ENDED is a track that played to its end. */
    public enum Trigger { MANUAL, TRACK_ENDED }

    private static final Random random = new Random();

    String id, title, creator, annotation, info, image, folder;
    int depth, maxDuration, maxTracks, minDuration;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /** Play order while shuffled: order[n] is the index of the n-th item to play. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex does no bounds check, so readers go through
     * isValidIndex or getItem.
     */
    private int currentIndex = -1;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // the id is "<folder>/<name>": asset tracks live in that assets folder
        this.folder = ((id != null) && id.contains("/")) ? id.substring(0, id.indexOf('/')) : "";
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, including -1, give null rather than throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is, so a failed indexOf result can be passed
        // straight in.
        return (index != -1) && (index == currentIndex);
    }

    /** The key under which the download cache keeps the track: its URI. */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int ix = 0; ix < items.size(); ++ix) {
            // Returns the first item for which AudioItem.matches holds, so of duplicates only the
            // earliest index is found.
            if (items.get(ix).matches(item)) {
                return ix;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int ix = 0; ix < items.size(); ++ix) {
            // A null uri matches nothing and gives -1.
            if ((uri != null) && uri.equals(items.get(ix).uri)) {
                return ix;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps in another version: the ids are equal. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean matches(Playlist other) {
        // Unequal sizes fail early, then items are compared position by position, so the same
        // tracks in another order do not match.
        if (!isSamePlaylist(other) || (other.size() != size())) {
            return false;
        }
        for (int ix = 0; ix < items.size(); ++ix) {
            if (!items.get(ix).matches(other.items.get(ix))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before a run of {@link #matches} calls. Items are compared field by field and keep no
     * state between comparisons, so there is nothing to prepare.
     */
    static void prepareCompare() {
    }

    public boolean hasSameOrder(Playlist other) {
        // playOrder() may draw a new shuffle on either playlist when its cached order is missing
        // or stale, so this comparison can change the order it compares.
        return (other != null) && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        final List<Integer> indices = new ArrayList<>();
        for (int ix = 0; ix < items.size(); ++ix) {
            // E.g. 4 items with current 2: the others [0,1,3] are shuffled, say to [3,0,1], and 2
            // goes first, giving [2,3,0,1]; with no valid current all items are shuffled.
            if (ix != currentIndex) {
                indices.add(ix);
            }
        }
        Collections.shuffle(indices, random);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int n = 0; n < order.length; ++n) {
            order[n] = indices.get(n);
        }
    }

    private int[] playOrder() {
        // In sequential mode a fresh 0..n-1 array is built on each call, and the cached shuffle
        // order is left as it is.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            final int[] sequential = new int[items.size()];
            for (int ix = 0; ix < sequential.length; ++ix) {
                sequential[ix] = ix;
            }
            return sequential;
        }
        // The shuffle order is redrawn only when absent or of another length; items replaced at
        // the same count keep the old order.
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. A track that
     * ended by itself is played again with ONE_TRACK; after the last track ALL_TRACKS starts over,
     * while the other modes return -1 and keep the current index.
     */
    public int next(Trigger trigger) {
        // Only a track that ended repeats under ONE_TRACK; a manual next moves on as in the other
        // modes.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (trigger != Trigger.MANUAL) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return -1;
        }
        // With no current track positionOf gives -1, so position is 0 and the first track in play
        // order is chosen.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            // E.g. 3 items in sequence, current 2: position 3 passes the end; OFF and ONE_TRACK
            // return -1, ALL_TRACKS goes to index 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /** Moves to the track before the current one; the first track wraps only with ALL_TRACKS. */
    public int previous() {
        final int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return -1;
        }
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS the first track stays selected and its index is returned, unlike
            // next(), which gives -1 at the end.
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int n = 0; n < playOrder.length; ++n) {
            if (playOrder[n] == index) {
                return n;
            }
        }
        // Also -1 for an index not in the order, which next() turns into the first position and
        // previous() into the last with ALL_TRACKS, otherwise the first.
        return -1;
    }

    /** True when the playlist's track types hold a podcast feed, which must be fetched and expanded. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes);
        final String[] files = resources.getStringArray(filesRes);
        // Only pairs present in both arrays are checked; a type beyond the files array's length is
        // ignored.
        for (int ix = 0; (ix < types.length) && (ix < files.length); ++ix) {
            if (AudioItem.Type.fromName(types[ix]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the resource arrays. The context form builds the screen's list as it
     * stands; the (id, title) form expands each podcast feed into its episodes.
     */
    public static class PlaylistExpander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        String key, creator, annotation, info, image, ownerClassName;
        int depth, maxDuration, maxTracks, minDuration;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the expand and feed loops.
         */
        private volatile State state = State.PENDING;
        /** How long a feed's server may take to connect, and then between reads. */
        private static final int FEED_TIMEOUT_MILLIS = 15000;

        /**
         * Leaves key and title null; the tracks come from addTracks.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descs = resources.getStringArray(descsRes);
            final String[] types = resources.getStringArray(typesRes);
            // The files array sets the count; a missing title, description or type is read as the
            // empty string.
            for (int ix = 0; ix < files.length; ++ix) {
                tracks.add(new AudioItem(files[ix], entry(titles, ix), entry(descs, ix), AudioItem.Type.fromName(entry(types, ix))));
            }
            return this;
        }

        /** Expands every podcast entry into its episodes; the other entries are kept as they are. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // A builder cancelled before it began adds nothing and stays CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Cancellation is checked before each entry, so a cancel midway leaves the tracks
            // added so far.
            for (int ix = 0; (ix < files.length) && !isCancelled(); ++ix) {
                final AudioItem.Type type = AudioItem.Type.fromName(entry(types, ix));
                if (type == AudioItem.Type.PODCAST) {
                    // A feed that fails adds nothing, so its entry drops out of the list rather
                    // than stopping the build.
                    tracks.addAll(fetchEpisodes(files[ix]));
                } else {
                    tracks.add(new AudioItem(files[ix], entry(titles, ix), entry(descs, ix), type));
                }
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** The episodes of the podcast feed at feedUrl; none when it can't be fetched or read. */
        private List<AudioItem> fetchEpisodes(String feedUrl) {
            final List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
                connection.setReadTimeout(FEED_TIMEOUT_MILLIS);
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find it from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = "", description = "", url = null;
                for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    // RSS's own elements carry no prefix; itunes:title and the like are left aside
                    final String name = (parser.getPrefix() == null) ? parser.getName() : null;
                    if (event == XmlPullParser.START_TAG) {
                        // Each item start clears the fields, so values never carry from one
                        // episode to the next; titles outside an item, such as the channel's, are
                        // ignored.
                        if ("item".equals(name)) {
                            inItem = true;
                            title = "";
                            description = "";
                            url = null;
                        } else if (inItem && "title".equals(name)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url has nothing to play and is dropped.
                        if (url != null) {
                            episodes.add(new AudioItem(url, title, description, AudioItem.Type.URL));
                        }
                    }
                }
                // A cancel ends the loop early and returns the episodes parsed so far; an
                // exception instead discards them all.
                return episodes;
            } catch (IOException | XmlPullParserException | RuntimeException ex) {
                // a feed that can't be fetched or read is left out
                return new ArrayList<>();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static String entry(String[] values, int index) {
            // Lets the title, description and type arrays be shorter than the files array.
            return (index < values.length) ? values[index] : "";
        }

        /** The built playlist, or null when there is nothing to play. */
        Playlist build() {
            // Null only for a finished expansion with no tracks; a pending or cancelled builder
            // still yields a playlist, possibly empty.
            if (tracks.isEmpty() && (state == State.DONE)) {
                return null;
            }
            final Playlist playlist = new Playlist(key, title);
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.depth = depth;
            playlist.maxDuration = maxDuration;
            playlist.maxTracks = maxTracks;
            playlist.minDuration = minDuration;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets its own list holding the same items, and its current index
            // starts at -1.
            playlist.items.addAll(tracks);
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files.
     */
    public static class FileHandler {

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile and package-visible; read() checks it for CANCELLED between chunks and between
         * items.
         */
        volatile State state = State.PENDING;
        /** The file's last-modified time, in milliseconds, once it has been read. */
        long lastModified;
        private Playlist playlist;

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file from the app's private files. Returns early, with the state left
         * CANCELLED, when another thread cancels the read.
         */
        void read(Context context, String filename) throws IOException {
            // A read cancelled before it starts leaves the state CANCELLED and the playlist
            // unchanged.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                final File file = context.getFileStreamPath(filename);
                // A missing path or a directory becomes FileNotFoundException, which the
                // IOException clause marks FAILED.
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Set before the content is read, so it is updated even when the read later fails
                // or is cancelled.
                lastModified = file.lastModified();
                final StringBuilder text = new StringBuilder();
                // The whole file is gathered in 4096-char chunks, checking for a cancel after
                // each, before any JSON is parsed.
                try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                    final char[] buffer = new char[4096];
                    for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                // Null means a cancel during fromJson; the earlier playlist is kept and the state
                // left CANCELLED.
                final Playlist read = fromJson(new JSONObject(text.toString()));
                if (read == null) {
                    return;
                }
                playlist = read;
                // A cancel between parsing and this check still keeps the new playlist but leaves
                // the state CANCELLED.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | RuntimeException ex) {
                // RuntimeException covers an unknown enum name from valueOf; it and JSON errors
                // are wrapped so callers handle only IOException.
                state = State.FAILED;
                throw new IOException("unreadable playlist file: " + filename, ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }

        /** Writes the playlist as JSON to the app's private files, replacing any earlier file. */
        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                // A handler made without a playlist fails here with a NullPointerException,
                // reported as IOException.
                writer.write(toJson(playlist).toString());
                // DONE is set before the writer closes; a failure on close still turns it to
                // FAILED through the IOException clause.
                state = State.DONE;
            } catch (JSONException | RuntimeException ex) {
                state = State.FAILED;
                throw new IOException("playlist not written: " + filename, ex);
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
        }

        /** The playlist read by {@link #read}, or the one given to be written. */
        Playlist toPlaylist(Context context) {
            // Null when the handler was made without a playlist and no read has reached its end.
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // currentIndex and playerState are saved too, so a restored playlist resumes at the
            // same track and player state.
            final JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("creator", playlist.creator)
                    .put("annotation", playlist.annotation)
                    .put("info", playlist.info)
                    .put("image", playlist.image)
                    .put("folder", playlist.folder)
                    .put("depth", playlist.depth)
                    .put("maxDuration", playlist.maxDuration)
                    .put("maxTracks", playlist.maxTracks)
                    .put("minDuration", playlist.minDuration)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex);
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Each item is saved with its uri and type name; the shuffle order is not stored,
                // so a restored shuffled list draws a new one.
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("info", item.info));
            }
            return json.put("items", items);
        }

        /** The playlist the JSON holds, or null when the read is cancelled meanwhile. */
        private Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist read = new Playlist(string(json, "id"), string(json, "title"));
            read.creator = string(json, "creator");
            read.annotation = string(json, "annotation");
            read.info = string(json, "info");
            read.image = string(json, "image");
            read.folder = string(json, "folder");
            // getInt throws JSONException when a number is missing, so these fields must be
            // present, unlike the strings.
            read.depth = json.getInt("depth");
            read.maxDuration = json.getInt("maxDuration");
            read.maxTracks = json.getInt("maxTracks");
            read.minDuration = json.getInt("minDuration");
            // valueOf throws IllegalArgumentException for an unknown name, which read() reports as
            // an unreadable file.
            read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            read.playerState = AudioService.State.valueOf(json.getString("playerState"));
            read.currentIndex = json.getInt("currentIndex");
            final JSONArray items = json.getJSONArray("items");
            for (int ix = 0; ix < items.length(); ++ix) {
                // Checked per item so a long list can be abandoned; the partly built playlist is
                // discarded.
                if (isCancelled()) {
                    return null;
                }
                final JSONObject entry = items.getJSONObject(ix);
                final AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                        string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.info = string(entry, "info");
                read.items.add(item);
            }
            return read;
        }

        /** A string field; null values are left out of the file, so a missing one reads as null. */
        private static String string(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
