/*
 * Service that owns one MediaPlayer at a time and the playlist being played. onStartCommand routes
 * each action intent. play may switch playlists: it takes one from the static playlists map, or
 * else fires the load PendingIntent and keeps the request in pendingPlay until cachePlaylist posts
 * onPlaylistCached. playTrack releases the old player and prepares a new one asynchronously;
 * onPrepared starts it. Completion moves on through the playlist, and errors stop the service.
 * Every state change goes through setState, which copies it into playlist.playerState and
 * broadcasts it.
 */
package com.prisaria.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist through {@link MediaPlayer}. It is driven by the PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT intents and tells of each change by a local broadcast; clients bind with START.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /** Player states; the names are sent as they are in the STATE extra. */
    public enum State { Playing, Paused, Stopped, Preparing }

    static final String ACTION_PLAY = "com.prisaria.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.prisaria.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.prisaria.app.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.prisaria.app.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.prisaria.app.audio.action.NEXT";
    /**
     * Extras of the action intents; PLAYER_TYPE is read from every action and echoed on each state
     * broadcast.
     */
    static final String EXTRA_TRACK_INDEX = "com.prisaria.app.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.prisaria.app.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.prisaria.app.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.prisaria.app.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Local broadcast actions; send() adds the default category to each.
     */
    static final String BROADCAST_STATE_CHANGED = "com.prisaria.app.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prisaria.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.prisaria.app.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.prisaria.app.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.prisaria.app.broadcast.ERROR";

    /** Playlists handed in by the playlist managers, by id. */
    private static final Map<String, Playlist> playlists = new HashMap<>();
    /** The running service, which a playlist handed in may be waiting for. */
    private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

    int playlistFlags;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True between onPrepared and the next release; position, duration and seek check it, because
     * the player is only queried once prepared.
     */
    private boolean prepared;
    /** True while the current item is played from its downloaded file. */
    private boolean playingFile;
    /** The item given to the player; null when stopped. */
    private AudioItem currentItem;
    /**
     * Copied into playlist.playerState by setState.
     */
    private State state = State.Stopped;
    /**
     * The last PLAYER_TYPE received; intents without it keep this value.
     */
    private int playerType;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps a loaded playlist so a later PLAY naming its id can take it; a PLAY that waits for
     * this playlist goes on. Called from the playlist managers' worker threads.
     */
    static void cachePlaylist(Playlist playlist) {
        // A playlist without an id cannot be named by PLAY, so it is not kept.
        if ((playlist == null) || (playlist.id == null)) {
            return;
        }
        // Guarded because this runs on worker threads while getCachedPlaylist runs on the main
        // thread.
        synchronized (playlists) {
            playlists.put(playlist.id, playlist);
        }
        // The hand-off is posted to the main thread, where pendingPlay and the player are used, so
        // it never runs in the middle of play(). With no service running, the playlist waits in
        // the map for a later PLAY.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = running.get();
                if (service != null) {
                    service.onPlaylistCached(playlist);
                }
            }
        });
    }

    /**
     * The playlist with this id was expanded anew and is about to be saved: the copy kept here is
     * out of date, so a PLAY naming it loads the playlist file again.
     */
    static void notifyPlaylistExpanded(Playlist playlist) {
        if ((playlist != null) && (playlist.id != null)) {
            synchronized (playlists) {
                playlists.remove(playlist.id);
            }
        }
    }

    private static Playlist getCachedPlaylist(String id) {
        synchronized (playlists) {
            return playlists.get(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A weak reference, so the static field does not keep a destroyed service alive.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points at this instance, so a newer instance is not forgotten.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // Read before the switch, so the state broadcasts this action triggers carry the new
            // type; a missing extra keeps the old one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            switch (action) {
                case ACTION_PLAY:
                    play(intent);
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_PREVIOUS:
                    if (playlist != null) {
                        // playTrack ignores an index that has no item, so a refused move changes
                        // nothing.
                        playTrack(playlist.previous());
                    }
                    break;
                case ACTION_NEXT:
                    // a manual next past the last track (repeat off) returns -1 and changes nothing
                    if (playlist != null) {
                        playTrack(playlist.next(Playlist.Trigger.MANUAL));
                    }
                    break;
                default:
                    break;
            }
        }
        // The system does not recreate the service after killing it; playback resumes only on a
        // new intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX item (the current one without it), or resumes it when it is the paused
     * item. A PLAYLIST_ID other than this service's playlist switches to that playlist, loading it
     * first through PLAYLIST_LOAD_INTENT when it has not been handed in.
     */
    private void play(Intent intent) {
        // Any earlier waiting PLAY is dropped: the newest request wins.
        pendingPlay = null;
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Switches only when an id is given and differs from the current playlist's; no id keeps
        // the current one.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            final Playlist cached = getCachedPlaylist(playlistId);
            if (cached == null) {
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // Stored before sending, so onPlaylistCached can run this request again
                        // when the playlist arrives; a cancelled intent clears it so nothing
                        // waits.
                        pendingPlay = intent;
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        pendingPlay = null;
                    }
                }
                // Without a load intent the request is simply dropped.
                return;
            }
            // Only the reference changes here; the running player is kept or replaced by the item
            // check below.
            setPlaylist(cached);
        }
        if (playlist == null) {
            return;
        }
        // Index choice: TRACK_INDEX, else the playlist's current index, else whatever next(MANUAL)
        // picks.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = playlist.next(Playlist.Trigger.MANUAL);
        }
        final AudioItem item = playlist.getItem(index);
        // Stopped is excluded because the player is released then. An item still Preparing or
        // Playing is left running, and a paused one resumes. The current index still moves, for
        // example to the same track listed elsewhere.
        if ((item != null) && (state != State.Stopped) && AudioItem.isSameItem(item, currentItem)) {
            // the item is already in the player: go on with it
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void onPlaylistCached(Playlist cached) {
        // Only a waiting request that names this playlist is resumed; any other arrival leaves it
        // waiting.
        if ((pendingPlay != null) && cached.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            final Intent intent = pendingPlay;
            pendingPlay = null;
            // Run again: the playlist is now in the map, so play switches to it.
            play(intent);
        }
    }

    /** Prepares and then plays the item at index of the playlist; an invalid index does nothing. */
    private void playTrack(int index) {
        final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player goes first, so only one MediaPlayer exists at a time and prepared is
        // reset.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            setDataSource(player, item);
            // Returns at once; onPrepared later starts playback and sets Playing.
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // A bad source or a player in the wrong state ends in fail(), which stops the service;
            // the return skips the Preparing state and track broadcasts.
            fail();
            return;
        }
        setState(State.Preparing);
        sendNowPlayingText();
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    /** Points the player at the item: an asset from the playlist's assets folder, else its URI. */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = playlist.folder;
            // The item URI alone, or prefixed by the playlist's folder; folder "music" and uri
            // "a.mp3" open "music/a.mp3".
            final AssetFileDescriptor afd = getAssets().openFd(
                    ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed whether or not setDataSource succeeded.
                afd.close();
            }
        } else {
            // a track downloaded to the audio cache is played from its file
            final AudioCacheMap cache = AudioCacheService.getAudioCacheMap("audio_cache.dat");
            // Uses the map registered as "audio_cache.dat". If none is loaded or the key isn't
            // marked downloaded, path stays "" and the URI is streamed.
            final String path = ((cache != null) && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
            // The file must still exist on disk; a record pointing at a deleted file falls back to
            // the URI. isStreaming() reads this flag.
            playingFile = !path.isEmpty() && new File(path).exists();
            player.setDataSource(playingFile ? path : item.uri);
        }
    }

    private void pause() {
        // Only Playing can pause; a pause while Preparing or Paused does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Drops a waiting PLAY, so a playlist arriving later does not restart playback.
        pendingPlay = null;
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        sendNowPlayingText();
        // Ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    /** The player failed on the current item: stop and say so. */
    private void fail() {
        // The item is saved before stop(), which clears currentItem, so the error can still name
        // the track.
        final AudioItem item = currentItem;
        stop();
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra("com.prisaria.app.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, (item != null) ? item.title : ""));
        send(broadcast);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so position and duration return -1 afterwards.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback starts as soon as preparation finishes, without waiting for another request.
        mp.start();
        setState(State.Playing);
    }

    /** A track that played to its end goes on by the playlist's repeat and shuffle rules. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next(TRACK_ENDED) applies repeat and shuffle; -1 means the playlist is over and the
        // service stops.
        final int next = (playlist != null) ? playlist.next(Playlist.Trigger.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        final Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports the position reached after the seek.
        broadcast.putExtra("com.prisaria.app.extra.SEEK_POSITION", getCurrentPosition());
        send(broadcast);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so AudioListAdapter can show the state without asking the
            // service.
            playlist.playerState = newState;
        }
        final Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, so receivers must match the exact case, such as "Playing".
        broadcast.putExtra("com.prisaria.app.extra.STATE", newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(broadcast);
    }

    private void sendNowPlayingText() {
        final Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra("com.prisaria.app.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(broadcast);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /** True while the current item is played from a remote URI, not from its downloaded file. */
    boolean isStreaming() {
        // Assets are never remote, so an asset item never counts as streaming.
        return (currentItem != null) && currentItem.isRemote() && !playingFile;
    }

    /** The position in milliseconds, or -1 when no track is prepared. */
    int getCurrentPosition() {
        // prepared is true only while player is non-null and ready, so -1 also covers a released
        // player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            // The result comes back through onSeekComplete, which broadcasts the new position.
            player.seekTo(millis);
        }
    }

    /** The current item's title; empty when stopped. */
    String getNowPlayingText() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored anywhere.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are repeat OFF and shuffle SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
