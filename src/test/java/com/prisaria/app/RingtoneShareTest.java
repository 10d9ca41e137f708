/*
 * Drives the screen's row menus and SetRingtoneService under Robolectric. Setting an alarm or
 * notification sound must copy the audio into the public Alarms or Notifications folder, register
 * it in MediaStore and make it the default, and sharing must send the track's name. Each test
 * starts from a launched screen whose list has been laid out, with external storage mounted under
 * one temporary root. Permissions and the write-settings app op are switched through shadows
 * before a menu entry is picked. Started services are then run directly while a local receiver
 * waits for their single RINGTONE_SET or ERROR broadcast.
 */
package com.prisaria.app;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    private Application app;
    private Audio551936 screen;
    private RecyclerView list;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one storage root, as on a device (Robolectric keeps public folders apart by default)
        final Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // AppHost is given no intent here; the returned screen is the activity every test drives.
        screen = AppHost.launch(null).get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080×1920 makes the RecyclerView create its row views;
        // without this, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Clears services started during launch, so getNextStartedService returns only what a
        // test's own action starts.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void alarmSoundCopiesTheShippedTrackIntoAlarmsAndMakesItTheDefault() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is expected to be the Morning track, whose asset is compared below.
        assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());

        // The null is the absent error message extra, so success carries no message.
        assertEquals("RINGTONE_SET null", run(started));
        final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
             InputStream asset = app.getAssets().open("Audio551936/morning.mp3")) {
            // The default alarm URI must resolve to one MediaStore row flagged as an alarm.
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(1));
            final File copy = new File(row.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
            // Reads exactly the copy's length from the asset and then requires the asset to end
            // there, so the sizes match before the bytes are compared.
            final byte[] expected = new byte[(int) copy.length()];
            assertEquals(expected.length, asset.read(expected));
            assertEquals(-1, asset.read());
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndAFailedDownloadSetsNothing() throws Exception {
        final byte[] body = {1, 2, 3, 4, 5};
        // A one-element array lets the handler lambda see status changes made later in the test.
        final int[] status = {404};
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(status[0], (status[0] == 200) ? body.length : -1);
            exchange.getResponseBody().write((status[0] == 200) ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            final Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra("com.prisaria.app.SetRingtoneService.AUDIO_ITEM", new AudioItem(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.mp3", "Bell", "", AudioItem.Type.URL));
            intent.putExtra("com.prisaria.app.SetRingtoneService.AUDIO_FOLDER", "Audio551936");
            intent.putExtra("com.prisaria.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);

            // The failed download must leave no default and no partial file behind.
            assertTrue(run(intent).startsWith("ERROR "));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
            assertEquals(0, folder.list().length);

            // The same intent is delivered again once the server answers 200.
            status[0] = 200;
            assertEquals("RINGTONE_SET null", run(intent));
            final File[] copies = folder.listFiles();
            assertEquals(1, copies.length);
            assertArrayEquals(body, Files.readAllBytes(copies[0].toPath()));
            // The new default points into MediaStore's external audio table.
            assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamIsRefusedAndWriteSettingsIsAskedForFirst() throws Exception {
        // a live stream: refused with a toast, nothing started
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reflection reaches the screen's private playlist, so a STREAM item can be placed at the
        // top without a feed.
        final Field field = Audio551936.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(screen)).items.add(0, new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM));
        // The adapter is told of the change and the list is laid out again, so row 0 shows the
        // stream.
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(pick(0, R.string.audio_context_menu_alarm_sound));
        // The toast names the alarm-sound purpose inside the live-stream refusal.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // write settings not yet allowed: confirm, system screen, then storage, then the service
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the insert, row 1 holds the track that was at row 0, which the started intent
        // below names as Morning.
        assertTrue(pick(1, R.string.audio_context_menu_alarm_sound));
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming and then idling leads the screen to open the system write-settings screen for
        // this package.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.prisaria.app", settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        allowWriteSettings(true);
        // Result code 0 comes back after write settings was allowed, and the screen is expected to
        // go on to request storage with request code 3.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting storage by hand completes the chain, and only then is the service started.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Morning", ((AudioItem) started.getParcelableExtra("com.prisaria.app.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio551936", started.getStringExtra("com.prisaria.app.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra("com.prisaria.app.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void bothSharePathsSendTheTrackName() {
        assertTrue(pick(1, R.string.audio_context_menu_share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Noon"));

        // Clicking row 2 makes Evening the current track; the share action in the options menu
        // must then name it and not the earlier Noon.
        list.getChildAt(2).performClick();
        shadowOf(app.getMainLooper()).idle();
        // Discards the activity the row click started, so the next read returns the share intent.
        shadowOf(screen).getNextStartedActivity();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Evening"));
        assertFalse(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Noon"));
    }

    /** Delivers a SetRingtoneService intent and waits (up to 10 s) for its broadcast: action and message. */
    private String run(Intent intent) throws InterruptedException {
        final List<String> broadcasts = new ArrayList<>();
        final IntentFilter filter = new IntentFilter("com.prisaria.app.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.prisaria.app.SetRingtoneService.ERROR");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Keeps only the action's suffix and the error message extra, for example
                // RINGTONE_SET null on success.
                broadcasts.add(broadcast.getAction().substring("com.prisaria.app.SetRingtoneService.".length())
                        + " " + broadcast.getStringExtra("com.prisaria.app.extra.ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits up to 100 rounds of 100 ms, idling the main looper so the local broadcast is
        // delivered.
        for (int wait = 0; (wait < 100) && broadcasts.isEmpty(); ++wait) {
            Thread.sleep(100);
            shadowOf(app.getMainLooper()).idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one broadcast is expected; if not, the message lists what arrived.
        assertEquals(broadcasts.toString(), 1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** Long-press menu of a row, as the row builds it; selects the entry titled titleRes. */
    private boolean pick(int row, int titleRes) {
        final View rowView = list.getChildAt(row);
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu the way the row's long press would, so entries the row leaves out are
        // not found.
        rowView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            // Matches by displayed title, so the lookup depends only on the string resource, not
            // on item ids or order.
            if (screen.getString(titleRes).contentEquals(item.getTitle())) {
                return screen.onContextItemSelected(item);
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that canWrite reports the shadowed app op before the screen relies on it.
        assertEquals(allowed, Settings.System.canWrite(app));
    }
}
