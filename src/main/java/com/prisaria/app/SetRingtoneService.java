/*
 * Runs each request on the IntentService worker thread, one at a time, so the download and the
 * copy stay off the main thread. onHandleIntent checks the type and the item, then opens the audio
 * with open. On Android Q and later it inserts a MediaStore row and writes through it. Before Q it
 * writes a file and inserts a row pointing at it. save does the copying in both cases, and the
 * default is set only after both the file and the row exist.
 */
package com.prisaria.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound. Started by
 * Audio551936.setAsSound with the item, the playlist folder its assets live under and the
 * RingtoneManager type. The audio is copied into the public folder for the type, entered in
 * MediaStore and set as the default; RINGTONE_SET reports success, ERROR (with
 * com.prisaria.app.extra.ERROR_MESSAGE) a failure, after which nothing is set and no copy is left.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.prisaria.app.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.prisaria.app.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.prisaria.app.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.prisaria.app.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.prisaria.app.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.prisaria.app.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service may be handed a null intent; it is ignored.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 when the extra is absent, which publicDirectory rejects with
        // IllegalArgumentException, caught below as a RuntimeException and sent as ERROR.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Both stay null until created, so the cleanup below removes only what this request made.
        File copy = null;
        Uri uri = null;
        try {
            // The type is checked first, so a bad type fails before any download starts.
            final String directory = publicDirectory(type);
            if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
                throw new IOException("No track to set");
            }
            // A URI ending in tones/bell.mp3 gives bell.mp3, used as the file name, and as the
            // title when the item has none.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            if ((name == null) || (name.length() == 0)) {
                throw new IOException("No file name in " + item.uri);
            }
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            // Null for an unknown extension, in which case no MIME type is put.
            final String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one flag is true, since publicDirectory has already accepted the type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Opened once for both branches and closed in the finally below even if the write
            // fails; save closes only the output.
            final InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore creates the file in the public folder (the
                    // one getExternalStoragePublicDirectory names) and the audio is written
                    // through it; _data may not be set.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = insert(values);
                    final OutputStream out = getContentResolver().openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    save(in, out);
                } else {
                    // Before Q, directory names a shared public folder, which is created when
                    // missing.
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if ((dir == null) || (!dir.isDirectory() && !dir.mkdirs())) {
                        throw new IOException("Cannot create folder " + dir);
                    }
                    copy = new File(dir, name);
                    // The file is complete before the row is inserted, so DATA never points at a
                    // partial copy.
                    save(in, new FileOutputStream(copy));
                    values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                    uri = insert(values);
                }
            } finally {
                in.close();
            }
            // Runs only after the row exists; a failure here still reaches the catch, which
            // removes both the row and the copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // e.g. a SecurityException from the settings write: the MediaStore entry (and on
            // scoped storage its file) goes too
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (copy != null) {
                copy.delete();
            }
            final Intent broadcast = new Intent(BROADCAST_ERROR);
            // String.valueOf turns a null message into "null", so the extra is always present.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /** The Environment public folder for a RingtoneManager type; any other type throws. */
    private static String publicDirectory(int type) {
        // The returned constant serves as RELATIVE_PATH on Q and as the folder name before it.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * An asset is read from the app's assets under the folder (an empty folder uses the URI
     * alone), as the activity does; a remote item is downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder sounds and URI bell.mp3 give sounds/bell.mp3.
            final String filename = (folder == null) || "".equals(folder) ? item.uri : folder + "/" + item.uri;
            return getAssets().open(filename);
        }
        if (item.isRemote()) {
            // A non-HTTP URL makes the cast throw ClassCastException, which onHandleIntent catches
            // as a RuntimeException.
            final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            return connection.getInputStream();
        }
        // An item that is neither an asset nor remote is reported as an error before anything is
        // written.
        throw new IOException("Cannot read " + item.uri);
    }

    private Uri insert(ContentValues values) throws IOException {
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Turning a null insert into IOException means callers never hold a null uri.
        if (uri == null) {
            throw new IOException("MediaStore refused " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void save(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // Copies in 8192-byte chunks until read returns -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
