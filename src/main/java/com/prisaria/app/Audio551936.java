/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next to a bound AudioService through startService intents.
 * onStart binds the player and cache services and registers three local broadcast receivers;
 * onStop saves an expandable playlist, cancels the cache sync task, unbinds the services and
 * unregisters the receivers. The playlist comes either from string-array resources in onCreate or
 * from the playlist manager service, whose LOADED and EXPANDED broadcasts replace the playlist
 * field and pass it on to the player service. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. Context
 * menu entries encode the action in the group id and the row in the item id.
 */
package com.prisaria.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the list adapter's row click and
 * row context menu listener.
 */
public class Audio551936 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.AdapterItemClickListener,
        AudioListAdapter.AdapterItemContextListener {
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * reads it.
     */
    private static AndromoActivity.UpNavigationHelper sharedHelper = new AndromoActivity.UpNavigationHelper();
    private static boolean defaultFlag = true;

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. onCreateDialog and onPrepareDialog
     * both switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the ringtone permission request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Both mode keys store the enum's name() and are read back with valueOf in getRepeatMode and
     * getShuffleMode.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Created when the activity is constructed, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread's looper.
     */
    private final Handler handler = new Handler();
    // toggles the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // The view may still be null because it is found lazily by setCurrentTime. Until it
            // exists, ticks do nothing and blinkVisible does not flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flipping after each tick makes successive ticks alternate. Starting from false,
                // the first tick hides the time and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the current time rather than showing it.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Unbinding in onStop leaves the last
     * instance in place.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View infoView;
    private String statusText;
    private MenuItem refreshItem;
    private AudioCacheApi cacheApi;
    /**
     * Item whose details are being fetched for the track info dialog. It is saved in
     * onSaveInstanceState so the fetch can restart after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackLoadTask pendingTask;
    /**
     * Compared with an item's uri by isNewErrorPage, and saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorPage;
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart and from the connection callbacks, so it
     * can be true before onServiceConnected has set cacheService.
     */
    private boolean cacheServiceBound;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds a ringtone request (1 ringtone, 2 notification, 3 alarm) and its row index while the
     * permission dialog or the settings screen is open. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private Playlist playlist;
    private boolean retainingInstance;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Placeholder colors that stay in effect only until applyThemeColors, which onCreate calls,
     * replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is still
     * outstanding. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for context menu entries and the share action. All start true and are never
     * reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track resources describe a playlist the manager must expand. Such a playlist
     * is loaded through the manager service and saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshPending records a
     * spinner request made before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    /**
     * Track info dialog contents and scroll offset. onSaveInstanceState saves them so the dialog
     * can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    String infoTitle, infoAlbum, infoArtist, trackYear, trackShoutcast, trackDescription;
    int infoScrollY;
    /**
     * -1 until onCreate resolves it through AppUtils.getThemeIndex. It is later used to pick the
     * app name for share text.
     */
    int themeIndex = -1;
    private StreamingMode streamingMode = StreamingMode.STREAM;
    /**
     * Row to autoplay, taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * none. autoPlayPending requests playback from row 0 instead. Both are consumed at most once,
     * either in refreshPlaylistAdapter or in onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private int lastRotation = -1;
    /**
     * Started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so the bound service must return that type.
            // audioService is null-checked below before it is used.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the null check below; updateSeekBar handles a null service by resetting
            // the controls.
            updateSeekBar();

            if (audioService != null) {
                // blink if paused
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // The playlist can still be null here if the manager has not answered the load request
            // yet. In that case the playlist is handed over later, by PlaylistManagerReceiver.
            if (playlist != null) {
                if (audioService != null) {
                    // set playlist on service if it is not already set or update playlist with the one already set on service
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Three outcomes. If the service holds a non-empty copy of this playlist, the
                    // activity adopts the service's instance. If the service holds a different
                    // non-empty playlist, it is left alone. If the service holds nothing or an
                    // empty list, this playlist is passed to it.
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            // use the service's instance of the same playlist
                            playlist = audioServicePlaylist;

                            // Whenever the activity adopts or supplies the playlist, it resets the
                            // service's playlistFlags and turns auto-resume off.
                            audioService.playlistFlags = 0;
                            audioService.setAutoResume(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                                audioListAdapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                    else {
                        // set passed playlist on service
                        audioService.setPlaylist(playlist);

                        audioService.playlistFlags = 0;
                        audioService.setAutoResume(false);
                    }
                    // as in refreshPlaylistAdapter, autoplay only if the service is stopped or
                    // paused on another playlist
                    final boolean autoPlayAllowed = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // if autoPlayTrack is set, then play it
                    if (autoPlayTrack >= 0) {
                        if (autoPlayAllowed) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                        // else if autoPlayPending is set (play from beginning), then play it
                    else if (autoPlayPending) {
                        if (autoPlayAllowed) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Redraws the shuffle and repeat icons from the stored preferences now that the
            // service's modes are available as a fallback.
            applyPlaybackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Unlike the player connection, cacheService is used right away without a null check.
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // Opens the shared cache file first, then folds in this screen's own cache file, which
            // mergeAndDelete removes afterwards.
            cacheService.openFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551936_cache.dat");

            // The activity field must be set before execute(), because doInBackground reads
            // everything through it. A new task starts on every connection.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio551936.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only cacheApi is cleared; cacheService keeps its reference until the next connection
            // replaces it.
            cacheApi = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                final int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position to report, so the label falls
                // back to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeUtils.formatTime(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Reposts itself once a second only while the service reports playing, so the loop
                // ends by itself after a pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", album "A", artist "B", no info, local
     * file gives "Song (A, B)". Remote items also get " " plus the uri. An item with no title uses
     * its uri alone. The text is always passed through the listening_to string, including when it
     * is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            final String album = item.album;
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final String artist = item.artist;
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final String shoutcast = item.info;
            final boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
            text = item.title;
            // Parenthesised extras keep the order album, artist, info, joined with ", ", and only
            // non-empty parts are included.
            if (hasAlbum || hasArtist || hasShoutcast) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasShoutcast) {
                        text += ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasShoutcast) {
                        text += ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    text += shoutcast;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before anything else, so the rationale dialog and
     * onRequestPermissionsResult can read the code and row later. When storage write access is
     * already granted, it acts at once and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored code (1 to 3) as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio551936.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
            // nothing here, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds: DateUtils.DAY_IN_MILLIS allows one day, and 0 is passed to force a reload.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.prisaria.app.Audio551936.PlaylistManager.action.LOAD",
                null,
                this,
                Audio551936_PlaylistManager.class
        );
        // The same JSON filename is used by savePlaylist, expandPlaylist and the load intent built
        // for download-and-play, so all of them work on one saved playlist.
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.FILENAME", "Audio551936_playlist.json");
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Receives fetched metadata for the item. It clears the pending item and task first, so a
     * later cancel or state save has nothing to resume. The dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // track info received
        pendingTask = null;
        pendingItem = null;
        // show track info dialog
        if (handler != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            // Removes the progress dialog before showing the info dialog, so the
                            // next request gets a freshly created progress dialog and
                            // onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String fromShoutcast;
                            // The reference check against TrackMetadata.empty() treats the empty()
                            // instance as "no stream data". Only other instances add the song
                            // title and the listener and bitrate lines.
                            if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                                String nl = System.getProperty("line.separator");
                                int titleCount = trackMetadata.getSongTitle().length();
                                if (titleCount > 0) {
                                    // Example: item title "Radio" with stream song "Tune" gives
                                    // "Radio", a blank line, then "Tune". An empty song title
                                    // leaves just "Radio".
                                    infoTitle = item.title + nl + nl + trackMetadata.getSongTitle();
                                } else {
                                    infoTitle = item.title;
                                }
                                // A non-zero streamStatus selects the online text; zero selects
                                // offline.
                                fromShoutcast = getString(
                                        (trackMetadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                                fromShoutcast += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + nl;
                                fromShoutcast += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + nl;
                                fromShoutcast += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + nl;
                                fromShoutcast += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                            } else {
                                infoTitle = item.title;
                                fromShoutcast = "";
                            }
                            // Artist, album and year are always blank from this path, so
                            // onPrepareDialog hides those three sections.
                            infoArtist = "";
                            infoAlbum = "";
                            trackYear = "";
                            trackShoutcast = fromShoutcast;
                            trackDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewErrorPage(item.uri);
                        }
                    });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and dim it. SHUFFLE only recolors it and keeps
     * whatever drawable it already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling the local copy first lets the check below skip reshuffling the service
                // copy when both already share one order.
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // don't reshuffle service playlist if it already has the same order
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so getShuffleMode reads the new value on the next click.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so ALL_TRACKS ends up
                    // tinted with activeColor, just like ONE_TRACK.
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist. The mode is stored in
     * preferences even when neither exists yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder adb =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        adb.create().show();
    }

    /**
     * The pause button appears only when the service is playing and holds this screen's playlist;
     * otherwise play is shown. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isAudioServicePlaying) {
        final boolean showPause = isAudioServicePlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null uri that differs from lastErrorPage. While lastErrorPage is null,
     * every non-null uri counts as new.
     */
    private boolean isNewErrorPage(String currentErrorPage) {
        return (currentErrorPage != null) && !currentErrorPage.equals(lastErrorPage);
    }

    /**
     * Reports false whenever the cache service is not connected, even if the file is on disk; an
     * empty or null name is also false.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package, and onActivityResult continues the flow. Cancel, the back key or any other
     * button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // ask user if they want to grant permission or cancel
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // result is handled in onActivityResult()
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prisaria.app"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reuses a single Toast, so quick successive toggles replace the text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * toolbarColor -1 means: take the primary color of the toolbar theme. Any other value is used
     * directly. The inactive color is derived from the active one through getDisabledColor. If the
     * theme attribute resolves to 0, both colors keep their previous values.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            // default to toolbar theme color
            final int toolbarTheme =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            // use swatch color passed in
            activeColor = toolbarColor;
        }
        // Starts equal to activeColor, so without a toolbar theme the inactive indicators are not
        // dimmed.
        inactiveColor = activeColor;
        // derive inactive color from active color
        final int toolbarTheme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getDisabledColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }

        final ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are tinted inactive here whatever their mode, until
        // updateShuffleIndicator and updateRepeatIndicator run again through
        // applyPlaybackIndicators.
        final ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and telephony if the target is the ringtone. The first failure shows a long toast. If all
     * pass, the item, the playlist folder and the type are handed to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        // check to see if external storage exists
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // retrieve selected item from list
                final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    // don't allow live streams
                    if (selectedItem.type.isLiveStream()) {
                        final Toast errorToast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    // don't allow ringtone assignment when device doesn't have telephony
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        final Toast errorToast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    else {
                        // The work itself happens in SetRingtoneService; its RINGTONE_SET and
                        // ERROR broadcasts go to SetRingtoneReceiver.
                        final Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.prisaria.app.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneServiceIntent.putExtra("com.prisaria.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneServiceIntent.putExtra("com.prisaria.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    final Toast errorToast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                final Toast errorToast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            final Toast errorToast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    /**
     * Looks the view up lazily and caches it; nothing is shown if the layout has no total-time
     * view.
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist's current index first, even when nothing can be played, so the list
     * highlights the chosen row. If the adapter or the service is missing, only that index
     * changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist, so the adapter must hold
            // the same playlist that setCurrentIndex just updated.
            selectedItem = (AudioItem) ((AudioListAdapter) adapter).getItem(position);
        }
        if ((selectedItem != null) && (audioService != null)) {
            // make sure playlist has been passed to service
            audioService.setPlaylist(playlist);
            audioService.playlistFlags = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            // place the index of the list item into the intent
            intent.putExtra("com.prisaria.app.extra.TRACK_INDEX", position);
            // The service receives the row as TRACK_INDEX, together with the playlist passed to
            // setPlaylist just above.
            startService(intent);
            // invalidate title view in case it refs a different view after rotation
            trackTitleView = null;
            // If the service is not yet bound, it binds with the same intent and returns;
            // onServiceConnected then calls updateSeekBar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String buildEventName() {
        return "audio_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     * setAsSound only passes those three RingtoneManager constants.
     */
    private String ringtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Records the text in statusText even if no title view exists. statusText is saved across
     * recreation and compared with the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Unlike onCreate's non-expandable path, the expander here gets no tracks. It only carries the
     * key and modes, and is published through setCurrentPlaylist. The manager builds the tracks
     * from the resource ids in the intent, saves the result, and answers with PLAYLIST_EXPANDED,
     * which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        // get list of tracks from array resources and expand playlist
        final Intent playlistIntent = new Intent("com.prisaria.app.Audio551936.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio551936_PlaylistManager.class
        );
        final String activityName = this.getClass().getName();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same key as in onCreate, so both paths produce playlists with one identity.
        expander.key = "Audio551936/playlist_994348_781143_551936";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = activityName;
        final Playlist playlist = expander.build();
        Audio551936_PlaylistManager.setCurrentPlaylist(playlist);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551936_track_files);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551936_track_titles);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551936_track_descriptions);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551936_track_types);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.FILENAME", "Audio551936_playlist.json");
        // save result
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // show refresh progress
        updateRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position and consumes any pending autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio551936
                );
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // scroll list to position user was viewing
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int first = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(first);
                }
            }
            // autoplay requested track if service is stopped or paused on another playlist
            if ((playlist != null) && (audioService != null)) {
                // autoPlayTrack is set. Play it if requested.
                if (autoPlayTrack >= 0) {
                    // Same rule as in onServiceConnected: play only if the service is stopped, or
                    // paused on a different playlist.
                    final boolean serviceIsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceIsThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                // else autoPlayPending is set. Play it if requested.
                else if (autoPlayPending) {
                    final boolean serviceIsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceIsThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing to autoplay. Returning here skips the autoPlayPending reset below,
                    // which is already false.
                    return;
                }
                // Cleared after either branch. If audioService is still null, both requests stay
                // pending for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisaria.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the mode in this order: stored preference (OFF when the key is missing), then the
     * playlist's, the service's, or OFF. The fallbacks are used only if getPrefs returns null.
     * valueOf throws on a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default when no mode is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
                PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1). It also saves
     * the playlist's player state name and current index in the same commit.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            first = first != -1 ? first : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise it defers to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The WRITE_SETTINGS check exists only from API 23 (M); earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu already exists, the refresh item shows a progress spinner. Otherwise
     * refreshPending remembers the request, and onCreateOptionsMenu replays it.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. One branch
     * enables and syncs the controls when the service holds this playlist; the other resets them
     * to the "no track" state.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // if prepared, initialize seek bar
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, and progress uses the same unit as
                    // getCurrentPosition. The progressUpdater and the listener below rely on both
                    // sharing that scale.
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // set track name if track name not set yet
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeUtils.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeUtils.formatTime(dur) : "0:00");
                    // show progress if playing
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop, which continues only
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call; it replaces the previous one rather
                // than adding to it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromTouch) {
                        // fromTouch skips the progress changes made in code, so only user drags
                        // trigger a seek.
                        if (fromTouch && (audioService != null)) {
                            // only seek if service's current track matches track playing in the activity
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Also stops the paused-state blink, so the time label is left visible.
                stopBlinking();

                // Redrawing the rows clears any playing or paused marks left from another
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist itself travels through the manager's static setter, not the intent; the intent
     * carries only the action and the filename.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.prisaria.app.Audio551936.PlaylistManager.action.SAVE",
                null,
                this,
                Audio551936_PlaylistManager.class);
        playlistIntent.putExtra("com.prisaria.app.PlaylistManager.extra.FILENAME", "Audio551936_playlist.json");
        // playlist is passed via the playlist manager
        Audio551936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Only acts once the time view has been found, and then leaves it visible, whatever the blink
     * phase was.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both icons come from the stored modes, with the playlist and service values as fallbacks.
     */
    private void applyPlaybackIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, for example a row already removed from the adapter, are ignored.
        if (position < 0) {
            return;
        }

        // play selected track
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the track position, which
     * onContextItemSelected reads back. Groups: FIRST ringtone, +1 notification, +2 alarm, +3
     * share, +5 track info, +10 to +18 download, play, pause, stop and position actions, each only
     * where its handler acts on the row. Ringtone is offered only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // track info
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                // ringtone
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // notification sound
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // alarm sound
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // share
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (selectedItem != null) {
                // Without a cache service the row counts as neither downloading nor downloaded, so
                // only the download entries and the plain play entry can appear.
                final CacheItem.CacheStatus cacheStatus = (cacheService != null) ?
                        cacheService.getCacheItem(selectedItem.uri).status : CacheItem.CacheStatus.NONE;
                final boolean downloading = (cacheStatus == CacheItem.CacheStatus.QUEUED)
                        || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
                final boolean downloaded = (cacheService != null) && cacheService.isCached(selectedItem.uri);
                // "Current" means the service holds this playlist and its current index is this
                // row. Pause, stop and the play choice depend on it.
                final boolean current = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream() && !downloaded && !downloading) {
                    menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if ((cacheService != null) && downloading) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // When current is false the check stops at the first term, so audioService is only
                // used once current has confirmed it is non-null.
                if (!current || !audioService.isPlaying()) {
                    // Group 14 (play the download) and group 13 (play) are handled the same way in
                    // onContextItemSelected.
                    menu.add(downloaded ? Menu.FIRST + 14 : Menu.FIRST + 13, position, Menu.NONE,
                            downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(Menu.FIRST + 15, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(Menu.FIRST + 16, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Clearing the position needs the service, plus either this row being current or
                // the cache service, which stores saved progress.
                if ((audioService != null) && (current || (cacheService != null))) {
                    menu.add(Menu.FIRST + 17, position, Menu.NONE, R.string.audio_context_menu_clear_position);
                }
                if (downloaded) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * @see com.prisaria.app.AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551936_activity_title);
    }

    /**
     * @see com.prisaria.app.AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @see com.prisaria.app.AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @see com.prisaria.app.AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens for up navigation come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see com.prisaria.app.AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @see com.prisaria.app.AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        // Resolved through the shared static helper using the "material" style key.
        return sharedHelper.isParentReachable(this, "material");
    }

    /**
     * @see com.prisaria.app.AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues into the storage permission step; otherwise it drops the request.
     * All codes still reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always hands the current playlist to the service and starts it at the playlist's
     * current index (0 without a playlist). Prev and next drive the service only when it holds
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                // make sure playlist has been passed to service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistFlags = 0;

                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // place the index of the list item into the intent
                    intent.putExtra("com.prisaria.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 matches the value onStart sends when binding.
                    intent.putExtra("com.prisaria.app.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist or none, only the local index moves and
                // the rows redraw; nothing is played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode. A stored SEQUENTIAL becomes SHUFFLE; any other value becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // status: shuffle is off
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // status: shuffle is on
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu, and the group id selects the
     * action. A case that breaks without acting still reaches the final return true, so the item
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // if menu position is invalid, then let parent class handle
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case Menu.FIRST:
                // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Needs two permissions in turn: if system settings cannot be written yet,
                        // it first goes through the settings screen, then the storage permission,
                        // and finally setAsSound.
                        requestRingtonePermission(/*requestCode*/1, /*trackIndex*/position);
                    } else {
                        requestWriteSettingsPermission(/*requestCode*/1, /*trackIndex*/position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 1:
                // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(/*requestCode*/2, /*trackIndex*/position);
                    } else {
                        requestWriteSettingsPermission(/*requestCode*/2, /*trackIndex*/position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 2:
                // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(/*requestCode*/3, /*trackIndex*/position);
                    } else {
                        requestWriteSettingsPermission(/*requestCode*/3, /*trackIndex*/position);
                    }
                    return true;
                }
                break;
            case Menu.FIRST + 3:
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        // Unlike the menu builder, this branch reads the row without an
                        // isValidIndex check.
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlaying = describeNowPlaying(selectedItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppUtils.getAppName(this, themeIndex);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            final Toast errorToast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            );
                            errorToast.show();
                        }
                    } else {
                        final Toast errorToast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        errorToast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 5:
                // track info
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        // track info is fetched when the progress dialog is prepared
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case Menu.FIRST + 10:
                // download, then play when done
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Separate generated ids give the play and load PendingIntents different
                        // request codes, so PendingIntent.getService does not return a matching
                        // earlier intent with stale extras.
                        final int notificationId = PendingIdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        final Intent playIntent = new Intent(
                                "com.prisaria.app.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.prisaria.app.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.prisaria.app.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prisaria.app.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prisaria.app.extra.PLAYLIST_MANAGER_PREFIX", Audio551936_PlaylistManager.getPackagePrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.prisaria.app.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load intent for the saved
                        // playlist file, together with the playlist id and the manager prefix.
                        final Intent loadIntent = Audio551936_PlaylistManager.createLoadIntent(this, "Audio551936_playlist.json");
                        final int loadIntentRequestCode = PendingIdGenerator.nextId();
                        playIntent.putExtra("com.prisaria.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadIntentRequestCode, loadIntent, 0));
                        final PendingIntent playPi = PendingIntent.getService(this,
                                notificationId,
                                playIntent,
                                0);
                        if (playPi != null) {
                            // A connected cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the play PendingIntent
                            // to AudioCacheService.
                            if (cacheService != null) {
                                // pass in playPi to be executed after downloading is completed
                                cacheService.startDownload(
                                        selectedItem.uri,
                                        /*prioritize*/
                                        false,
                                        /*autoplay*/
                                        true,
                                        playPi);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.prisaria.app.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.prisaria.app.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.prisaria.app.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.prisaria.app.extra.AUTOPLAY_INTENT", playPi);
                                startService(cacheIntent);
                            }
                        } else {
                            final Toast errorToast = Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            );
                            errorToast.show();
                            // If getService returns no PendingIntent, an error toast is shown and
                            // the item still counts as handled.
                            return true;
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 11:
                // download
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A plain download without autoplay; the direct call is used when the
                        // cache service is connected.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.prisaria.app.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        cacheIntent.putExtra("com.prisaria.app.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.prisaria.app.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 12:
                // cancel download
                if ((this.playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                // play
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case Menu.FIRST + 15:
                // pause current track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistFlags = 0;
                    audioService.setAutoResume(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case Menu.FIRST + 16:
                // stop current track
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistFlags = 0;
                    audioService.setAutoResume(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case Menu.FIRST + 17:
                // clear track position
                if ((audioService != null) && (playlist != null)) {
                    boolean success = false;
                    boolean resetCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // For the row the service is on, it seeks to 0 and also clears the cached
                    // progress. For other rows only the cached progress is cleared, which needs
                    // the cache service.
                    if (resetCurrent) {
                        audioService.playlistFlags = 0;
                        audioService.setAutoResume(false);
                        // clear current track position
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        success = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            success = true;
                        }
                    }

                    // Rows are redrawn so the cleared position shows. Without an adapter the case
                    // breaks, but the final return true still applies.
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case Menu.FIRST + 18:
                // delete download
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // Without a connection, a DELETE intent to AudioCacheService does the
                            // same thing.
                            cacheService.deleteFile(selectedItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.prisaria.app.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        cacheIntent.putExtra("com.prisaria.app.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler is set up before any path calls refreshPlaylistAdapter. The layout must contain
     * R.id.recycler, because setHasFixedSize is called on it unchecked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio551936_activity_title);

        // inflate player controls at runtime
        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // set layout resource
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            // inflate (and attach) view to view hierarchy
            final View control = controlsStub.inflate();
            // hide the stub if nothing was inflated
            if (control == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }
        // restore state
        boolean waitingForTrackInfo;
        // Restores the track info dialog state, the refresh flags and the title text saved in
        // onSaveInstanceState. A saved pending item also counts as waiting for track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waitingForTrackInfo = showingTrackInfo;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, including recreation after rotation, so an intent that asked
            // for autoplay asks again; the service state check decides whether it plays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is not already loading, this screen decides its playlist source now. If
        // it is loading, the answer arrives later as a broadcast.
        if (!Audio551936_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio551936_track_types,
                    R.array.Audio551936_track_files
            );
            if (playlistExpandable) {
                // show refresh action
                needRefreshAction = true;
                // force reload while track info is pending
                final long maxAge = (!showingTrackInfo && !waitingForTrackInfo) ?
                        DateUtils.DAY_IN_MILLIS :
                        0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with the stored modes.
                final String activityName = this.getClass().getName();
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio551936/playlist_994348_781143_551936";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio551936_track_files,
                        R.array.Audio551936_track_titles,
                        R.array.Audio551936_track_descriptions,
                        R.array.Audio551936_track_types);
                filledExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = activityName;
                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the expandable flags were already restored from the bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551936_track_types,
                        R.array.Audio551936_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // show refresh progress if already expanding previous playlist
            if (Audio551936_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // load banner ad below content
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog fills
     * them in each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read the
                // dialog's text and scroll views through it.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder adb =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag stops onPrepareDialog and
                                        // onSaveInstanceState from treating the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return adb.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only cleans up while a fetch task exists. With no task, the
                        // item and the dialog are left as they are.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ((shareItem != null) && shareActionEnabled) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // show refresh button if playlist can be refreshed
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * @see com.prisaria.app.AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // load banner ad below content
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels the running track info fetch and clears the item, so no later result refers to this
     * destroyed instance.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist; without one they fall through to the parent. The shuffle
        // items are applied here and then still passed to the parent. Refresh saves the list
        // position before asking the manager to expand the playlist.
        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // let the parent class handle the item as well
                consume = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // let the parent class handle the item as well
                consume = false;
                break;
            case R.id.refresh:
                // get list of tracks from array resources and expand playlist
                savePlaylistPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // stop
                if (audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // check to see whether audio service has instantiated a player
                String nowPlaying = "";
                // Prefers the service's now-playing text and adds the uri for remote items.
                // Without a prepared player it describes the playlist's current row, and it falls
                // back to the app name when nothing applies.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeIndex);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            default:
                consume = false;
        }
        if (consume) {
            return true;
        }

        // parent handles up item
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }

        // return false when no menu items were handled
        return false;
    }

    /**
     * Saves the list position, player state and current index on every pause, so
     * refreshPlaylistAdapter can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections and hides the empty
     * ones. For the progress dialog it starts the fetch that ends in showTrackInfo or in a
     * fallback or error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if ((showingTrackInfo == true) && (infoView != null)) {
                    View currentView;
                    TextView textView;

                    currentView = infoView.findViewById(R.id.title_text);
                    if (currentView != null) {
                        textView = (TextView) currentView;
                        textView.setText((infoTitle != null) && (infoTitle.length() > 0) ?
                                infoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View divider = infoView.findViewById(R.id.artist_line);
                    textView = infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    divider = infoView.findViewById(R.id.album_line);
                    textView = infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    divider = infoView.findViewById(R.id.year_line);
                    textView = infoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    divider = infoView.findViewById(R.id.shoutcast_line);
                    textView = infoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    divider = infoView.findViewById(R.id.description_line);
                    textView = infoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // post so the scroll position is restored after layout
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the saved offset is applied after the dialog
                                        // has laid out its content; an earlier scroll would be
                                        // clamped to the empty size.
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Live streams are looked up only when their uri differs from lastErrorPage.
                    // Otherwise the dialog opens at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {

                        if (isNewErrorPage(pendingItem.uri)) {
                            final AudioItem newItem = pendingItem;
                            TrackUrlResolver worker = new TrackUrlResolver(
                                    new AudioTrackInfoListener(this, newItem)
                            );
                            pendingTask = worker;
                            worker.execute(newItem.uri);
                        } else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        final AudioItem newItem = pendingItem;
                        AudioTrackLoadedHandler loadedHandler =
                                new AudioTrackLoadedHandler(this, newItem);
                        // tracks loaded from assets
                        if (newItem.isAsset()) {
                            AssetTrackLoader worker = new AssetTrackLoader(loadedHandler);
                            pendingTask = worker;
                            try {
                                final String assetName = newItem.uri;
                                final String folder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3"; a null or empty folder opens "a.mp3" directly.
                                final String filename = (folder == null) || "".equals(folder) ?
                                        assetName :
                                        folder + "/" + assetName;
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                worker.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a fallback runnable is posted in place of the loader result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioTrackFallbackRunnable(this, newItem));
                                }
                            }
                        }
                        else {
                            TrackInfoLoader worker = new TrackInfoLoader(loadedHandler);
                            pendingTask = worker;
                            worker.execute(newItem.uri);
                        }
                    }
                } else {
                    // Reached when the dialog is shown with no item, for example after recreation
                    // without a saved item; an error toast is posted.
                    if (handler != null) {
                        handler.post(new AudioTrackErrorToast(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. Unknown repeat modes check the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuOwner = menu.findItem(R.id.shuffle_mode);
        if (submenuOwner != null) {
            SubMenu submenu = submenuOwner.getSubMenu();
            if (submenu != null) {
                boolean playlistShuffleOn = getShuffleMode() == Playlist.ShuffleMode.SHUFFLE;
                // check current mode
                MenuItem current =
                        playlistShuffleOn ? submenu.findItem(R.id.shuffle_mode_on) :
                                submenu.findItem(R.id.shuffle_mode_off);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        submenuOwner = menu.findItem(R.id.repeat_mode);
        if (submenuOwner != null) {
            SubMenu submenu = submenuOwner.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // check current mode
                int menuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem current = submenu.findItem(menuId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses pendingTrackIndex, which was saved before the request, because the result carries only
     * the code. Empty grant arrays mean the request was cancelled. The pending pair is cleared for
     * every code, including ones the parent handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped activity: an expanded playlist is expanded again, and a saved
        // one is reloaded unless it is less than a day old.
        if (playlistExpandable) {
            // AdManager is restarted only for expandable playlists, before the manager's status is
            // checked.
            AdManager.restart();
            // get playlist manager status
            PlaylistStatus playlistManagerStatus = Audio551936_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                // expand (refresh)
                expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED) {
                // reload
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept for a configuration change; the next onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Key names must match the reads in onCreate. The scroll offset is captured only while the
     * info dialog is open; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reads the live scroll position so a rotation returns to the same place in a long
        // description.
        if (showingTrackInfo && (infoView != null)) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start (guarded by serviceBinding) and the cache service if
     * it is not already bound, then registers the three receivers that onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start from PodcastPreferences.
        streamingMode = PodcastPreferences.getStreamingMode(this);

        // bind to service
        if (serviceBound == false && (serviceBinding == false)) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent(
                    "com.prisaria.app.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            serviceIntent.putExtra("com.prisaria.app.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // bindService's return value is stored right away, so a failed bind leaves the flag false
        // and the next start tries again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // relay broadcasts from audio service via local broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.prisaria.app.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.prisaria.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.prisaria.app.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.prisaria.app.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.prisaria.app.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // relay broadcasts from SetRingtoneService via local broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.prisaria.app.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.prisaria.app.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // relay broadcasts from playlist manager via local broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter =
                    new IntentFilter("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.prisaria.app.Audio551936.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // create broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // sync with audio service in case audio is playing when app starts
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist only when the manager is not already saving one.
        if (playlistExpandable) {
            // save playlist
            if (!Audio551936_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // cancel cache sync with GUI
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // close connection to service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // unregister the receiver for audio status broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // unregister the receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // unregister the receiver for playlist manager broadcasts
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clears cached views so they are looked up again after a restart; the title view is also
        // cleared in playTrack.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrant swatch of -1 leaves the controls' background unchanged. The dominant swatch goes
     * to applyThemeColors, where -1 falls back to the toolbar theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int dominantSwatch) {
        // if swatch color is ready
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;
            final LinearLayout controlsLayout =
                    findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantSwatch);
    }

    /**
     * Overrides the inherited method with an empty body and does not call super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; its onReceive ignores both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's copy, apply the stored
     * modes, merge the service's position into it and redraw. Only LOADED also saves the playlist
     * and resyncs the seek bar. NOT_LOADED falls back to expanding from resources, and errors only
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // service needs the new playlist if it has none or already plays this one
                final boolean updateServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio551936_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist and loadedPlaylist are the same object, so the
                    // matches check inside compares the service's list with the newly loaded one.
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaybackIndicators();
                    // refresh playlist serialization
                    savePlaylist();
                    if (updateServicePlaylist) {
                        // update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playlistFlags = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        // blink if paused
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand latest version from resources
                expandPlaylist();
            } else if ("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // service needs the new playlist if it has none or already plays this one
                final boolean updateServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                final Playlist managerPlaylist = Audio551936_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    applyPlaybackIndicators();
                    if (updateServicePlaylist) {
                        // update service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playlistFlags = 0;
                    }
                }
                // refresh indicator
                stopRefreshAnimation();
            } else if ("com.prisaria.app.Audio551936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.prisaria.app.Audio551936.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.prisaria.app.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that matches no
                    // constant. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Copies the service's position into the loaded list before handing the list to the
         * service. A service holding some other playlist is left alone. A service with no playlist
         * simply receives the loaded one.
         */
        private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
            if ((audioService != null) && (loadedPlaylist != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepareCompare();

                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }
                        // get index of current item from service list
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only while it names, in the loaded
                        // list, the item the service reports as current. Otherwise the index is
                        // recomputed from the playing item.
                        if ((currentIndex == -1)
                                || !AudioItem.isSameItem(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            final AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                // look up the service's current item in the loaded playlist
                                currentIndex = loadedPlaylist.indexOf(playingItem);
                                if (currentIndex == -1) {
                                    currentIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (loadedPlaylist.isValidIndex(currentIndex)) {
                            loadedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The loaded list takes over the service's current state, so its rows show the
                    // right playing or paused mark.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // update service with new or updated playlist
                audioService.setPlaylist(loadedPlaylist);
                audioService.playlistFlags = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * playlist's playback never updates these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.prisaria.app.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.prisaria.app.extra.STATE");

                    // valueOf throws if the STATE extra is missing or matches no constant. Rows
                    // are redrawn after every state change.
                    switch (AudioService.State.valueOf(state)) {

                        case Playing:

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;

                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        case Stopped:

                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Stopping clears a shown title or message, but leaves the "no track"
                            // placeholder in place.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.prisaria.app.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.prisaria.app.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeUtils.formatTime(position));
                    }
                } else if ("com.prisaria.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.prisaria.app.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the placeholder. A non-empty text is blanked while the
                    // service is stopped and a title other than the placeholder is showing.
                    if ((trackName != null) && (trackName.length() != 0)) {
                        // clear the title if service is stopped and a status message is shown
                        if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
                                (statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            trackName = "";
                        }
                    } else {
                        trackName = getString(R.string.no_track);
                    }
                    setTrackTitle(trackName);
                } else if ("com.prisaria.app.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.prisaria.app.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.prisaria.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // display error on screen
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring each playlist item's cache entry in line with the files on
     * disk and with the player's state. It reports whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be set before execute(); doInBackground reads the playlist and both services
         * through this field.
         */
        Audio551936 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean addOnlyDownloadedItemsToCache = CacheSettings.addOnlyDownloadedItems();
                boolean autoresumeDownloads = CacheSettings.autoResumeDownloads();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // playing item, so isService stays false for every row.
                    AudioItem playingItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // update items in cache to corresponding playing and paused state
                    int count = activity.playlist.size();
                    for (int ix = 0; (ix < count) && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isService = item.matches(playingItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // fileExists is true only when addOnlyDownloadedItems is on
                                    // and the file is present. With that setting off, every item
                                    // marked downloaded is cleared.
                                    boolean fileExists = addOnlyDownloadedItemsToCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = addOnlyDownloadedItemsToCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus currentCacheStatus = cacheItem.status;
                                // With auto-resume on, QUEUED downloadable items that are not live
                                // streams are restarted. PLAYING or STREAMING marks on rows that
                                // are not current become STOPPED.
                                if (autoresumeDownloads && (currentCacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((currentCacheStatus == CacheItem.CacheStatus.PLAYING)
                                        || (currentCacheStatus == CacheItem.CacheStatus.STREAMING))
                                        && (!playlistIsPlaying || !isService)) {
                                    // item isn't current
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING, or PAUSED when
                            // paused; a stopped service leaves its status as it is.
                            if (playlistIsPlaying && isService) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheStatus cacheStatus = activity.audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING :
                                            CacheItem.CacheStatus.PLAYING;
                                    activity.cacheService.setItemStatus(uri, cacheStatus);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded-flag checks run. Items that
                    // need no change are skipped before changed is set.
                    int count = activity.playlist.size();
                    for (int ix = 0; (ix < count) && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = addOnlyDownloadedItemsToCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        // skip it
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        // skip it
                                        continue;
                                    }
                                    boolean fileExists = addOnlyDownloadedItemsToCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Skipped after cancellation, which onStop triggers, so the list is not redrawn after the
         * screen has stopped.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // update GUI
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
