/*
 * Tests the audio player service and the screen's playback controls. ShadowMediaPlayer stands in
 * for real playback and every created player's shadow is collected in players. The state and error
 * broadcasts are gathered in sent. Most tests use the service built in setUp and drive it with
 * start, which sends an action intent and idles the main looper. The screen tests launch through
 * AppHost and point controller at its player, then use deliverStartedIntents to pass the screen's
 * started intents on as the system would.
 */
package com.prisaria.app;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The STATE and ERROR_MESSAGE extras of the service's broadcasts, in order. */
    private final List<String> sent = new ArrayList<>();
    /**
     * In creation order, so get(0) is the first player the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Built in setUp; the screen tests replace it with AppHost.player so delivered intents reach
     * the service the screen is bound to.
     */
    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        // every source lasts 5 s and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Registered before any service is created, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final IntentFilter filter = new IntentFilter("com.prisaria.app.broadcast.STATE_CHANGED");
        filter.addAction("com.prisaria.app.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String state = intent.getStringExtra("com.prisaria.app.extra.STATE");
                // A state broadcast records its state, an error broadcast records its message.
                sent.add((state != null) ? state : intent.getStringExtra("com.prisaria.app.extra.ERROR_MESSAGE"));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        final Audio551936 screen = AppHost.launch(null).get();
        controller = AppHost.player;
        shadowOf(getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // measure and layout create the rows, so getChildAt returns them for clicking.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        // Row 1 is Noon; the click only starts intents, which take effect once delivered.
        list.getChildAt(1).performClick();
        deliverStartedIntents();
        assertEquals("Noon", text(screen, R.id.track_title));
        // The shadow's 5000 ms duration shows as 0:05.
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // pause: the current time blinks; play again resumes the same player
        screen.findViewById(R.id.pause).performClick();
        deliverStartedIntents();
        assertEquals(AudioService.State.Paused, controller.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the clock 600 ms lets the blink hide the current time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliverStartedIntents();
        assertEquals(AudioService.State.Playing, controller.get().getState());
        // Still one player: resuming reused the paused player instead of preparing a new one.
        assertEquals(1, players.size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        deliverStartedIntents();
        assertEquals("Evening", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliverStartedIntents();
        assertEquals(AudioService.State.Stopped, controller.get().getState());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButManualNextMovesOn() {
        final AudioService service = serviceWith(playlist("Audio551936/repeat", Playlist.RepeatMode.ONE_TRACK));
        // Play starts at index 0, Morning.
        start("com.prisaria.app.audio.action.PLAY", 0);

        // 5100 ms runs past the 5000 ms end once; with repeat one the same track is prepared and
        // played again, giving two Preparing and Playing pairs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Morning", service.getNowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), sent);

        // -1 makes start send no TRACK_INDEX extra, so NEXT moves on from the current track.
        start("com.prisaria.app.audio.action.NEXT", -1);
        assertEquals("Noon", service.getNowPlayingText());
    }

    @Test
    public void theLastTrackEndingStopsUnlessAllTracksRepeat() {
        final AudioService service = serviceWith(playlist("Audio551936/end", Playlist.RepeatMode.OFF));
        start("com.prisaria.app.audio.action.PLAY", 2);
        // Index 2 is the last track; once it ends with repeat off the service stops and clears the
        // text and position.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, the end of index 2 wraps round to index 0, Morning.
        start("com.prisaria.app.audio.action.PLAY", 2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("Morning", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceStartingFromTheCurrentOne() {
        final Playlist playlist = new Playlist("Audio551936/shuffle", "Shuffle");
        for (int ix = 0; ix < 20; ++ix) {
            playlist.items.add(new AudioItem("t" + ix + ".mp3", "T" + ix, "", AudioItem.Type.ASSET));
        }
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 5 is set as current before shuffling, and shuffled play is expected to start from
        // it.
        playlist.setCurrentIndex(5);
        playlist.shuffle();

        final Set<Integer> seen = new HashSet<>();
        seen.add(5);
        final List<Integer> order = new ArrayList<>();
        // 19 manual nexts must reach each of the other 19 indexes exactly once; seen.add returns
        // false on a repeat.
        for (int n = 1; n < 20; ++n) {
            final int index = playlist.next(Playlist.Trigger.MANUAL);
            assertTrue(seen.add(index));
            order.add(index);
        }
        // Only a shuffle that happened to keep the plain order would fail this.
        assertNotEquals("a shuffled order", sequentialWithout5(), order);
        // repeat off ends after the last shuffled track; the previous one is the one before it
        assertEquals(-1, playlist.next(Playlist.Trigger.TRACK_ENDED));
        // order holds 19 entries, so index 17 is the one before the last at 18.
        assertEquals((int) order.get(17), playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.Trigger.MANUAL);
        // From order[17], a manual next reaches order[18], and its end with all tracks repeating
        // wraps back to 5, where the shuffled order began.
        assertEquals(5, playlist.next(Playlist.Trigger.TRACK_ENDED));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirstAndPlaysOnceItIsHandedIn() {
        final AudioService service = serviceWith(playlist("Audio551936/own", Playlist.RepeatMode.OFF));
        // The load intent carries a marker action so the test can tell it apart when it is
        // started.
        final Intent load = new Intent("load-other", null, app, Audio551936_PlaylistManager.class);
        final Intent play = new Intent("com.prisaria.app.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.prisaria.app.extra.TRACK_INDEX", 1);
        play.putExtra("com.prisaria.app.extra.PLAYLIST_ID", "Audio551936/other");
        // The play names a playlist id the service does not hold, together with the pending intent
        // that loads it.
        play.putExtra("com.prisaria.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("load-other", shadowOf(app).getNextStartedService().getAction());
        // The service only sends the load intent and stays stopped until the playlist arrives.
        assertTrue(service.isStopped());

        final Playlist other = playlist("Audio551936/other", Playlist.RepeatMode.OFF);
        // Handing the playlist in lets the waiting play go ahead at index 1, Noon.
        AudioService.cachePlaylist(other);
        shadowOf(getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("Noon", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayerErrorStopsAndSendsTheMessage() {
        final AudioService service = serviceWith(playlist("Audio551936/error", Playlist.RepeatMode.OFF));
        start("com.prisaria.app.audio.action.PLAY", 0);
        // A player error on the first player created.
        players.get(0).invokeErrorListener(1, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isStopped());
        // The error message is the last broadcast recorded.
        assertEquals("Unable to play Morning", sent.get(sent.size() - 1));
    }

    @Test
    public void aScreenJoiningPlaybackLeavesItAloneAndAReloadKeepsThePlayingTrack() {
        // The playlist id the screen's own list is loaded under.
        final String screenList = "Audio551936/playlist_994348_781143_551936";
        // opened with a track to autoplay on a stopped service: it plays
        AppHost.launch(new Intent(app, Audio551936.class).putExtra("AutoPlayTrack", 1));
        // Launch replaces the player, so the controller is pointed at the one the screen is bound
        // to.
        controller = AppHost.player;
        deliverStartedIntents();
        final AudioService service = controller.get();
        assertEquals("Noon", service.getNowPlayingText());

        // opened again with another: the track playing goes on
        Robolectric.buildActivity(Audio551936.class, new Intent(app, Audio551936.class).putExtra("AutoPlayTrack", 2)).setup();
        // The second screen's autoplay request reaches the service while Noon is playing.
        deliverStartedIntents();
        assertEquals("Noon", service.getNowPlayingText());

        // the list reloaded with a new first track still points at the track playing
        final Playlist reloaded = playlist(screenList, Playlist.RepeatMode.OFF);
        // Inserting Dawn at 0 moves Noon from index 1 to 2; the loaded broadcast below makes the
        // current index follow it.
        reloaded.items.add(0, new AudioItem("dawn.mp3", "Dawn", "", AudioItem.Type.ASSET));
        Audio551936_PlaylistManager.setCurrentPlaylist(reloaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio551936_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, reloaded.getCurrentIndex());
    }

    private AudioService serviceWith(Playlist playlist) {
        // Sets the playlist on the service built in setUp and returns that service.
        controller.get().setPlaylist(playlist);
        return controller.get();
    }

    /**
     * The same three asset tracks, Morning, Noon and Evening, whatever the id.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode) {
        final Playlist playlist = new Playlist(id, id);
        playlist.items.add(new AudioItem("morning.mp3", "Morning", "", AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("noon.mp3", "Noon", "", AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("evening.mp3", "Evening", "", AudioItem.Type.ASSET));
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    /**
     * Indexes 0 to 19 in plain order without 5, the order the shuffled one is compared against.
     */
    private static List<Integer> sequentialWithout5() {
        final List<Integer> order = new ArrayList<>();
        for (int ix = 0; ix < 20; ++ix) {
            if (ix != 5) {
                order.add(ix);
            }
        }
        return order;
    }

    private void start(String action, int index) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means no index, so the extra is left off.
        if (index != -1) {
            intent.putExtra("com.prisaria.app.extra.TRACK_INDEX", index);
        }
        // Every call uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Hands the service every intent the screen started for it, as the system would. */
    private void deliverStartedIntents() {
        // Drains the whole queue; intents for any other component are dropped unrun.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Audio551936 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
