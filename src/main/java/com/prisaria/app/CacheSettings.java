/*
 * Constant cache settings, plus a storage check that first looks at the external storage state and
 * otherwise tests the cache directory itself.
 */
package com.prisaria.app;

import android.os.Environment;

import java.io.File;

/**
 * Fixed settings of the audio cache.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/**
	 * True: a cache record counts as downloaded only while its file exists (CacheSyncTask clears
	 * the flag of every record whose file is gone).
	 */
	public static boolean addOnlyDownloadedItems() {
		return true;
	}

	/** True: downloads left queued are started again when the list is synced with the cache. */
	public static boolean autoResumeDownloads() {
		return true;
	}

	/**
	 * True when external storage is mounted, or the cache directory can be written anyway.
	 */
	public static boolean isStorageAvailable() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		// Fallback when external storage is not mounted: the directory is created if absent, so
		// the check can leave an empty directory behind, and it counts only if writable.
		File directory = new File(AudioCacheMap.DEFAULT.getDirectory());
		return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
	}
}
