/*
 * Contract between the audio cache service and its clients. The setters change one key's progress,
 * status or downloaded flag. The download calls fetch, cancel or remove a track's file, and the
 * lookups report a key's record, cached state and local path.
 */
package com.prisaria.app;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: the download, delete and lookup calls that
 * AudioCacheService implements. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {

	void setProgress(String key, int value);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setDownloaded(String key, boolean downloaded);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/** Loads fileName, merges it into the current cache file and deletes it. */
	void mergeAndDelete(String fileName);

	/** Makes fileName the current cache file, loading it when it is not in memory yet. */
	void openFile(String fileName);

	boolean downloadFile(String key);

	void cancelDownload(String key);

	boolean deleteFile(String key);

	CacheItem getCacheItem(String key);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getCachePath(String key);
}
