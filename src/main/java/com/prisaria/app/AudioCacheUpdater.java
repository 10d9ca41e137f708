/*
 * IntentService that records one finished download in a cache file and writes the file back, all
 * on its worker thread. It prefers the map in memory, so an open cache sees the change at once. It
 * falls back to the file, and starts a new map when the file doesn't exist yet. The whole request
 * intent is echoed on the result broadcast, so listeners get the autoplay extras back.
 */
package com.prisaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one in the file, else a new one) and saves that file.
 * Broadcasts SAVED, ERROR or CANCELLED (interrupted) with the request's extras: KEY, PATH and the
 * autoplay extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null
				|| !"com.prisaria.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.prisaria.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.prisaria.app.extra.KEY");
		String path = intent.getStringExtra("com.prisaria.app.extra.PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getAudioCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the first download creates the cache file.
					map = new AudioCacheMap(null);
				}
			}
			// Path and flag are set before status, so a status listener on a registered map sees a
			// complete record when it fires.
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		} catch (InterruptedIOException e) {
			result = "CANCELLED";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.prisaria.app.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
