/*
 * IntentService that serializes a registered AudioCacheMap to its private file on a worker thread
 * and reports the result by local broadcast. Each start first puts the service in the foreground
 * with the notification from buildNotification, which AudioCacheUpdater shares. Requests run one
 * at a time in arrival order, so two saves in this service never write at once.
 */
package com.prisaria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file.
 * Broadcasts SAVED, ERROR, or CANCELLED (no map is registered under the name any more, or the
 * write was interrupted) with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, before the intent is queued, so the service is in the foreground
		// while the write waits and runs.
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
		// The map is looked up when the request is handled, not when it was sent, so the file gets
		// the map as it is now.
		AudioCacheMap map = AudioCacheService.getAudioCacheMap(fileName);
		String result;
		// No registered map means nothing to save; this is reported as CANCELLED, not ERROR.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (InterruptedIOException e) {
				result = "CANCELLED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.prisaria.app.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prisaria.app.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes map to the private file fileName, replacing it. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE overwrites an existing file, so the whole map replaces the old contents.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
				context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeObject(map);
		} finally {
			// Closing the ObjectOutputStream flushes the buffer and closes the file stream beneath
			// it.
			out.close();
		}
	}

	/** The notification shown while a cache file is written (the channel is AudioCacheService's). */
	static android.app.Notification buildNotification(Context context) {
		// setOngoing keeps the notification from being swiped away while the write runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
