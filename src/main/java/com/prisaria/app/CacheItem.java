/*
 * Immutable snapshot of one cache record whose fields are final and set once by the
 * package-private constructor; empty() builds the record for a key the cache does not hold, with
 * status NONE.
 */
package com.prisaria.app;

/**
 * A snapshot of one cache record: whether its file was downloaded, its status and the path of
 * its file ("" when none).
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public final boolean downloaded;
	public final CacheStatus status;
	public final String fileName;

	CacheItem(boolean downloaded, CacheStatus status, String fileName) {
		this.downloaded = downloaded;
		this.status = status;
		this.fileName = fileName;
	}

	/** The item of a key the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem(false, CacheStatus.NONE, "");
	}
}
