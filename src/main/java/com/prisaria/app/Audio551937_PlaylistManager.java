package com.prisaria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the worker thread of an
 * IntentService.
 */
public class Audio551937_PlaylistManager extends IntentService {

    /** The actual playlist loader. */
    private volatile Playlist.FileHandler playlistLoader;
    /** The actual playlist expander. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Local broadcast manager used to announce the results. */
    private LocalBroadcastManager broadcastManager;
    /** Current playlist, shared by all instances of this service. */
    private static Playlist currentPlaylist;
    /** Whether the work of this service has been cancelled. */
    private volatile boolean cancelled;
    /** Status of the latest operation. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public Audio551937_PlaylistManager() {
        super("Audio551937_PlaylistManager");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and the stored status stays unchanged.
        if (intent == null) return;

        final String action = intent.getAction();
        // Download (load) a playlist.
        if (ACTION_LOAD.equals(action)) {
            // Stored first so that isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra, files up to a day old are accepted;
            // createLoadIntent always sets 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading because onStartCommand runs on the main thread and may cancel
            // while loadPlaylist runs here; a playlist read in the meantime is dropped.
            if (cancelled
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())
                ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent loadedBroadcast = new Intent();
                loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sendBroadcast so a receiver that calls getCurrentPlaylist sees
                // the new playlist.
                currentPlaylist = playlist;
                loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedBroadcast);
            } else {
                final Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // status holds the cause set by loadPlaylist, such as STALE or NOT_FOUND.
                notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Local snapshot that shadows the static field, so the whole expansion works on one
            // playlist even if setCurrentPlaylist is called meanwhile.
            final Playlist currentPlaylist = Audio551937_PlaylistManager.currentPlaylist;
            int filesArrayRes = 0;
            int titlesArrayRes = 0;
            int descsArrayRes = 0;
            int trackTypesArrayRes = 0;
            String saveToFile = "";
            boolean saveAfterExpansion = false;
            Playlist expandedPlaylist = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = currentPlaylist.id;
            // All four ids must name string arrays; 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            saveToFile = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs a non-empty filename and the flag. A missing filename extra gives null,
            // which passes this test; savePlaylist then ends in ERROR_SAVING.
            saveAfterExpansion = !"".equals(saveToFile)
                                 && intent.getBooleanExtra(
                                     EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                final Resources r = getResources();
                if (r != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it from the main
                    // thread.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                     currentPlaylist.title);
                    if (playlistExpander != null) {
                        String[] files = r.getStringArray(filesArrayRes);
                        String[] titles = r.getStringArray(titlesArrayRes);
                        String[] descs = r.getStringArray(descsArrayRes);
                        String[] types = r.getStringArray(trackTypesArrayRes);
                        // Depth, duration and track limits are copied from the loaded playlist
                        // before expand runs.
                        playlistExpander.depth = currentPlaylist.depth;
                        playlistExpander.maxDuration = currentPlaylist.maxDuration;
                        playlistExpander.maxTracks = currentPlaylist.maxTracks;
                        playlistExpander.minDuration = currentPlaylist.minDuration;
                        expandedPlaylist = playlistExpander.expand(files, titles,
                                             descs, types)
                                           .build();
                    }
                }
            }
            // A cancel during expand wins even if expand returned a playlist; that result is then
            // dropped.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, since the static
                // field is swapped only below.
                AudioService.notifyPlaylistExpanded(currentPlaylist);
                final Intent expandedBroadcast = new Intent();
                expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio551937_PlaylistManager.currentPlaylist = expandedPlaylist;
                expandedBroadcast.putExtra(
                    EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedBroadcast);
                // Runs after the EXPANDED broadcast, on the same worker thread, moving the status
                // to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpansion) {
                    savePlaylist(expandedPlaylist, saveToFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(Audio551937_PlaylistManager.currentPlaylist,
                         intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // No-op. onStartCommand will take care of this.
        }
    }

    /**
     * Called by the system every time a client starts the service by calling
     * startService(Intent) with this service instance's class name.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because IntentService queues
            // intents, and a cancel would otherwise wait behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The current onHandleIntent keeps running until it sees the flags; intents still
                // queued are dropped when the service is destroyed.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets up the broadcast manager before this service starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, and every result and error is sent through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels ongoing work, if any, before shutting down.
     */
    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled, so a write in progress continues while the
        // service shuts down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reads a playlist from a file, unless the file is older than the allowed age.
     * @param filename Local path to the file.
     * @param maxAgeMilliseconds Maximum age of the file; not checked if not positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before reading so a cancel from onStartCommand can reach it.
        playlistLoader = new Playlist.FileHandler();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // Taken before the read, so time spent reading does not add to the file's age.
            final long currTime = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // A cancel is reported by onHandleIntent; a failed read is ERROR_LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With a one-day maxAge, a file stamped 90000000 ms before currTime gives STALE, and so
            // does a timestamp in the future, which makes the difference negative.
            final long diffTime = currTime - playlistLoader.lastModified;
            if (maxAgeMilliseconds > 0) {
                if (diffTime < 0 || diffTime > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return null;  // File is older than the max allowed age.
                }
            }
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.cachePlaylist(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // null on every path except a successful, fresh build.
        return playlist;
    }

    /**
     * Saves the given playlist to a file.
     * @param saveToFile Local path to write the file.
     */
    private void savePlaylist(Playlist playlist, String saveToFile) {
        // Rejected input still sends an error broadcast, which includes the filename only when it
        // is not null.
        if (playlist == null || saveToFile == null || "".equals(saveToFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load; while status is SAVING, onDestroy leaves this
        // one running.
        playlistLoader = new Playlist.FileHandler(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, saveToFile);
            setStatus(PlaylistStatus.SAVED);
            Intent saveBroadcast = new Intent();
            saveBroadcast.setAction(ACTION_PLAYLIST_SAVED);
            saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            saveBroadcast.putExtra(EXTRA_FILENAME, saveToFile);
            broadcastManager.sendBroadcast(saveBroadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToFile, null);
        }
    }

    /**
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current playlist.
     */
    static void setCurrentPlaylist(Playlist plist) {
        // Callers outside the service may replace it; an expansion already running keeps its own
        // snapshot.
        Audio551937_PlaylistManager.currentPlaylist = plist;
    }

    /**
     * @return Prefix of the actions of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static convenience method.
     * @return Whether current PlaylistManager is saving or expanding.
     */
    static boolean isSaving(final ContextWrapper context) {
        // EXPANDING also counts, since an expansion can end in a save.
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.SAVING
               || currStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method.
     * @return Whether current PlaylistManager is loading or expanding.
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING also counts as loading.
        PlaylistStatus currStatus = getStatus(context);
        return currStatus == PlaylistStatus.LOADING
               || currStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static convenience method.
     * @return Whether current PlaylistManager is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
       return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets latest status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Read from preferences, not the field, so it works from any context, even when no service
        // instance exists.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no constant, for
        // example after a constant is renamed.
        if(prefs!=null && prefs.contains("STATUS"))
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Sets status to provided status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field feeds EXTRA_STATUS in broadcasts; the preference feeds getStatus.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs!=null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, unlike apply, so the stored status is written
                // before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status, along with the filename and a related id
     * (e.g., a playlist id) when they are not null.
     */
    private void broadcastError(final String filename, final String relatedId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status first; it is read here.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (relatedId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, relatedId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Prefix of all actions and broadcasts. */
    private static final String ACTION_PREFIX = "com.prisaria.app.Audio551937.PlaylistManager.";
    /** Name of the preferences holding the status. */
    private static final String PREFS_NAME = "com.prisaria.app.Audio551937.PlaylistManager";
    /** Prefix of all extras. */
    private static final String EXTRA_PREFIX = "com.prisaria.app.PlaylistManager.";

    /** All extras. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Actions and broadcasts.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Use this to start loading a playlist.
     * @param context Context (e.g., Activity) that called this.
     * @param filename Filename to start loading from.
     * @return An intent with a LOAD action set.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this class; a null or empty filename ends in ERROR_LOADING.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio551937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a file of any age loads, unlike the 24
        // hour default used when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
