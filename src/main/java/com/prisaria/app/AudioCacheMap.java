/*
 * Per-file cache index: entries maps each track URI to a mutable Entry. The setters create that
 * Entry on first write; the getters look it up without creating one. merge folds a newer map into
 * this one and deletes superseded downloads on a background task, reporting each through
 * deleteListener. The concurrent map lets threads read and write records without corrupting it.
 * The two listeners are transient, so they are null after deserialisation until set again.
 */
package com.prisaria.app;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one audio cache file, keyed by the track's URI: status, downloaded flag, path of
 * the downloaded file and playback progress. It is written to and read from its cache file with
 * Java serialization (AudioCacheSaver, AudioCacheLoader); the listeners are not written.
 */
public class AudioCacheMap implements Serializable {

	/**
	 * Fixed version id, so files written earlier stay readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** An empty map that stands for "no map of its own yet". */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

	public interface CacheDeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** One key's record. */
	private static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Defaults make a fresh record read as status NONE, not downloaded, path "" and progress
		 * 0.
		 */
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		boolean downloaded;
		String path = "";
		int progress;
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	/** Told of each file this map deletes (a duplicate download dropped by merge). */
	transient CacheDeleteListener deleteListener;

	/** Told of each status change. */
	transient StatusListener statusListener;

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The record of key, created when missing; null for a null key. */
	private Entry entry(String key) {
		if (key == null) return null;
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		return entry;
	}

	/**
	 * Lookup that never creates a record, so queries do not grow the map.
	 */
	private Entry find(String key) {
		return (key != null) ? entries.get(key) : null;
	}

	/**
	 * Takes in the records of other, which is the more recent: its status and progress win where
	 * it has them, and its downloaded file wins where it has one. Keys only this map holds are
	 * kept. When both hold a different downloaded file for a key, this map's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) return;
		for (Map.Entry<String, Entry> record : other.entries.entrySet()) {
			final String key = record.getKey();
			Entry theirs = record.getValue();
			// Creates our record when only other has the key, so new keys are added.
			Entry ours = entry(key);
			if (theirs.downloaded) {
				if (ours.downloaded && !ours.path.equals(theirs.path)) {
					// The old path is copied to a final local first, because ours.path is replaced
					// just below, before the delete task runs.
					final String path = ours.path;
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (deleteListener != null) deleteListener.onDeleted(key, path, success);
						}
					}).execute(path);
				}
				ours.downloaded = true;
				ours.path = theirs.path;
			} else if (ours.path.isEmpty()) {
				ours.path = theirs.path;
			}
			// NONE and 0 mean "not set" in other, so they never wipe our status or progress.
			if (theirs.status != CacheItem.CacheStatus.NONE) ours.status = theirs.status;
			if (theirs.progress != 0) ours.progress = theirs.progress;
		}
	}

	public void setProgress(String key, int value) {
		Entry entry = entry(key);
		if (entry != null) entry.progress = value;
	}

	/** Sets the status of key and tells statusListener when it changed. */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		Entry entry = entry(key);
		// A null status or an unchanged one is ignored, so the listener fires only on a real
		// change.
		if (entry != null && status != null && entry.status != status) {
			entry.status = status;
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	}

	public CacheItem.CacheStatus getStatus(String key) {
		Entry entry = find(key);
		return (entry != null) ? entry.status : CacheItem.CacheStatus.NONE;
	}

	public void setDownloaded(String key, boolean downloaded) {
		Entry entry = entry(key);
		if (entry != null) entry.downloaded = downloaded;
	}

	/** True when key's file was downloaded. */
	public boolean isCached(String key) {
		Entry entry = find(key);
		return (entry != null) && entry.downloaded;
	}

	public boolean contains(String key) {
		return find(key) != null;
	}

	/** A snapshot of key's record; CacheItem.empty() when there is none. */
	public CacheItem getItem(String key) {
		Entry entry = find(key);
		// The CacheItem is built from the record's current values and does not hold the record, so
		// later changes don't show in it.
		return (entry != null) ? new CacheItem(entry.downloaded, entry.status, entry.path) : CacheItem.empty();
	}

	/** The path of key's file, "" when none. */
	public String getPath(String key) {
		Entry entry = find(key);
		return (entry != null) ? entry.path : "";
	}

	public void setPath(String key, String path) {
		Entry entry = entry(key);
		// A null path is stored as "", keeping path non-null for merge, getPath and the isEmpty
		// checks.
		if (entry != null) entry.path = (path != null) ? path : "";
	}

	/**
	 * A file path in getDirectory() for uri: the same uri always gives the same path. The name is
	 * the URI's hash and its last path segment, made safe for a file name.
	 */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	/** The folder of the downloaded files: audio_cache in the app's external files folder. */
	public String getDirectory() {
		// Assembled by hand from the external storage root, so every map gives the same folder.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.prisaria.app/files/audio_cache").getPath();
	}
}
