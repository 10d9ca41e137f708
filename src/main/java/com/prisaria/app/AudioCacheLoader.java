/*
 * IntentService that reads a serialized AudioCacheMap on its worker thread and publishes it in
 * AudioCacheService's registry. It reports the outcome by a local broadcast whose action ends in
 * the result name. The request's MERGE_AND_DELETE flag is copied to the broadcast unchanged, so
 * the receiver decides what to do with the loaded file. read() is also called directly by
 * AudioCacheUpdater.
 */
package com.prisaria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService.putAudioCacheMap. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED (the read was interrupted) with FILENAME, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no broadcast is sent.
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
		String result;
		try {
			// The map is registered only when read succeeds; any failure leaves the registry as it
			// was.
			AudioCacheService.putAudioCacheMap(fileName, read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (InterruptedIOException e) {
			result = "CANCELLED";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.prisaria.app.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.prisaria.app.extra.FILENAME", fileName);
		broadcast.putExtra("com.prisaria.app.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.prisaria.app.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Reads the map written by AudioCacheSaver.write to the private file fileName. */
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		// A null or empty name fails like a missing file, so the caller sees FILE_NOT_FOUND.
		if (fileName == null || fileName.length() <= 0) throw new FileNotFoundException("no cache file name");
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
