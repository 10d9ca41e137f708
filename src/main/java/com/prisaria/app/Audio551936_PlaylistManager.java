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
 * An <code>IntentService</code> that loads, expands and saves playlist files.
 *
 */
public class Audio551936_PlaylistManager extends IntentService
{
    /**
     * Returns the prefix used by the actions and broadcasts of this service.
     * @return The prefix as a {@link String}
     */
    public static String getPackagePrefix()
    {
        // Only the actions, broadcasts and PREFERENCES_NAME begin with this prefix.
        return "com.prisaria.app.Audio551936.PlaylistManager.";
    }

    public static final String ACTION_LOAD_PLAYLIST = "com.prisaria.app.Audio551936.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.prisaria.app.Audio551936.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.prisaria.app.Audio551936.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.prisaria.app.Audio551936.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.prisaria.app.Audio551936.PlaylistManager.broadcast.ERROR";
    /**
     * Extras use a shorter prefix without Audio551936, so they do not start with
     * getPackagePrefix().
     */
    public static final String EXTRA_FILENAME = "com.prisaria.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.prisaria.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.prisaria.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisaria.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisaria.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisaria.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.prisaria.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.prisaria.app.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.prisaria.app.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The status lives in shared preferences so other components can read it through getStatus()
     * without binding to the service.
     */
    public static final String PREFERENCES_NAME = "com.prisaria.app.Audio551936.PlaylistManager";
    public static final String PREFERENCES_EXTRA_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /* Used when loading and saving */
    private volatile Playlist.FileHandler playlistLoader;

    /* Used when expanding */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * These fields are written on the IntentService worker thread and read on the main thread by
     * onStartCommand() and onDestroy(), hence volatile. cancelled is never cleared; stopSelf()
     * follows the cancel.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    public Audio551936_PlaylistManager()
    {
        super("Audio551936_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Helper method for creating an {@code Intent} to load a playlist file
     * using the {@code PlaylistManager}.
     * @param context A {@link Context}
     * @param filename A {@link String} containing the path to a playlist file.
     * @return The newly created {@code Intent}
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio551936_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check. The one-day default in onHandleIntent
        // applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Tries to load an playlist file and returns its contents.
     * The status is set to {@link PlaylistStatus#FRESH}, {@link PlaylistStatus#STALE} or
     * one of the error statuses before returning.
     * @param filename The name of the playlist file to load
     * @param maxAgeMillis The maximum age in milliseconds. If it is positive and the
     *      playlist file is older (or its timestamp lies in the future), <code>null</code> is
     *      returned and the status is set to {@link PlaylistStatus#STALE}.
     * @return The {@link Playlist} or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        this.playlistLoader = new Playlist.FileHandler();
        if (this.playlistLoader != null)
        {
            try
            {
                // now is taken before the read, so read time does not add to the file's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.read(this, filename);
                // A cancel returns without setting a status, as onHandleIntent checks for it
                // itself; a failed read is ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // E.g. a one-day max age (86,400,000 ms) and a file written 25 hours ago
                // (90,000,000 ms) gives STALE. A negative age, from a timestamp in the future, is
                // also stale.
                long playlistAge = now - this.playlistLoader.lastModified;
                if ((maxAgeMillis > 0) &&
                    ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.cachePlaylist(playlist);
                return playlist;
            }
            catch (FileNotFoundException ex)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the exception paths reach here.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Helper method for accessing the status of the playlist manager. 
     * Reads the current status from shared preferences (if no status is saved the default status is returned).
     * 
     * @param context The current application {@link ContextWrapper}
     * @return A member of {@link PlaylistStatus}
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(PREFERENCES_EXTRA_STATUS))
            {
                String enumName = sp.getString(PREFERENCES_EXTRA_STATUS, PlaylistStatus.UNKNOWN.name());
                // Statuses are stored with name(), so valueOf() reads them back.
                result = Enum.valueOf(PlaylistStatus.class, enumName);
            }
        }

        return result;
    }

    /**
     * Provides access to the currently loaded playlist.
     * @return The current {@link Playlist} object, or <code>null</code> if none has been set.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Helper method for determining if a the playlist is currently being expanded. 
     * This result is based on the status stored in the {@link #PREFERENCES_NAME shared preferences}.
     * 
     * @param context The current application {@link ContextWrapper}
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method for determining if a the playlist is currently being loaded. 
     * This result is based on the status stored in the {@link #PREFERENCES_NAME shared preferences}.
     * <p>The playlist is also considered to be loading while it is being expanded.
     * 
     * @param context The current application {@link ContextWrapper}
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method for determining if a the playlist is currently being saved. 
     * This result is based on the status stored in the {@link #PREFERENCES_NAME shared preferences}.
     * <p>The playlist is also considered to be saving while it is being expanded.
     * 
     * @param context The current application {@link ContextWrapper}
     * @return a {@link Boolean}
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while saving, so a write already under way is not
        // interrupted.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Stores the playlist status in the {@link #PREFERENCES_NAME shared preferences}.
     * @param newStatus A member of {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString(PREFERENCES_EXTRA_STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the broadcast that follows.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts a <code>BROADCAST_ERROR</code> <code>Intent</code>
     * @param filename A {@link String}
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the error status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
        // error broadcast.
        if ((playlist != null) &&
            (filename != null) &&
            (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.FileHandler(playlist);
            if (playlistLoader == null)
                return;

            try
            {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException ex)
            {
                // Falls through to ERROR_SAVING below.
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is set first so isLoading() is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                        DateUtils.DAY_IN_MILLIS);    // Default to 1 day

                if ((filename == null) || (filename.equals("")))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins even over a playlist that
                // loaded.
                if (cancelled ||
                    ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    /* Operation succeeded, broadcast a PLAYLIST_LOADED result */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    /*
                     * Playlist loading has failed or no loading was necessary, broadcast a
                     * PLAYLIST_NOT_LOADED result
                     */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers use the status to tell a stale file from a missing or unreadable
                    // one.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever a previous load or setCurrentPlaylist() left here.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;

                if (playlistToExpand != null)
                {
                    currentPlaylistId = playlistToExpand.id;
                    // All four resource ids are required; getStringArray() on an id of 0 throws
                    // Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    /* Conditions when the playlist should be saved (or re-saved) after expanding the playlist */
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }

                    // A cancel received before this intent was handled stops the expansion before
                    // any work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                            if (playlistExpander != null)
                            {
                                /* Get the string arrays from the resources */
                                String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                                String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

                                // Carries the source playlist's metadata over to the expanded one.
                                playlistExpander.creator = playlistToExpand.creator;
                                playlistExpander.annotation = playlistToExpand.annotation;
                                playlistExpander.info = playlistToExpand.info;
                                playlistExpander.image = playlistToExpand.image;
                                expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }

                    /* The expander may have been cancelled while expanding */
                    if (playlistExpander != null)
                    {
                        // A cancel during expand() discards the result.
                        if (playlistExpander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                            return;
                        }
                    }

                    /*
                     * Operation succeeded, broadcast a PLAYLIST_EXPANDED result
                     */
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the source playlist, not the expanded one.
                        AudioService.notifyPlaylistExpanded(playlistToExpand);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist().
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        /*
                         * Playlist expansion failed, broadcast an error
                         */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                /* Do nothing (the work is done, see onStartCommand() below) */
            }
        }
    }

    /**
     * Handles cancel requests right away, before they are queued for {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be busy, so the cancel flags take effect
        // during a running load or expansion.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Audio551936_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() ends the service; onDestroy() then cancels a pending or running
                // loader and expander.
                stopSelf();
            }
        }

        // The intent is still passed on, so a cancel is also queued for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
