/*
 * A one-method callback; implementers get each item's key with its new status.
 */
package com.prisaria.app;

/**
 * Told of each change of a cache item's status; fileName is the item's key.
 */
public interface StatusListener {

	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
