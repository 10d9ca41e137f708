/*
 * Keeps an in-memory audio cache map for one named cache file at a time and hands the slow work to
 * other services by intent: AudioCacheLoader reads a map, AudioCacheSaver writes one,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads made for a cache file that
 * is no longer current. Four local broadcast receivers take those services' results, update the
 * current map, the pending-download set and the foreground notification, then rebroadcast
 * app-level events. Maps are kept in a static registry keyed by file name, so they outlive a
 * single service instance. loadingFileName and savingFileName stop a second load or save of the
 * same name from starting. lastActivityTime and lastSaveTime decide whether a save is needed.
 * onCreate must run first, because it sets localBroadcastManager, which every broadcast uses.
 */
package com.prisaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static registry of maps by cache file name, shared by every service instance and by static
	 * callers. It stays null until the first putAudioCacheMap call, and getAudioCacheMap treats
	 * null as empty.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Name of a cache file whose load waits for the running save to end. The saver receiver loads
	 * it on SAVED, CANCELLED or ERROR, and loadFile clears it once that load starts; an empty
	 * string means no file is waiting.
	 */
	private String pendingFileName = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Names of the load and the save now in flight. loadFile and startSaving refuse to start the
	 * same name again until a receiver resets the name to "". onCreate sets both to "" when it
	 * registers the matching receivers.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Optional extra observer; statusListener forwards each status change to it only when it is
	 * non-null.
	 */
	private StatusListener listener;
	/**
	 * Cache file that cacheMap belongs to. Each download and cancel intent carries it as
	 * AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a result belongs to this
	 * map or to another file.
	 */
	private String currentFileName = "";
	/**
	 * Wall-clock millis of the last change and the last confirmed save; hasUnsavedChanges compares
	 * them.
	 */
	private long lastActivityTime;
	private long lastSaveTime;

	/**
	 * Downloads holding the service in the foreground. Each download startDownload hands to
	 * FileDownloader adds one; finishDownload and the updater receiver subtract one.
	 */
	private int activeDownloads;

	/**
	 * The builder is created once and then reused, so the start notification and each progress
	 * update change the same notification instead of building a new one.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Saves only when something changed since the last confirmed save; startSaving also skips the
	 * call if this file name is already being saved.
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			startSaving(this.currentFileName, this.cacheMap);
		}
	}

	/**
	 * Turns a map's deletion callback into a DELETED broadcast or an ERROR broadcast with a
	 * message. It is attached to every map this service creates or makes current.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Map for currentFileName; setCurrentFile and the loader receiver replace it, and onDestroy
	 * sets it to null. This initial map gets its statusListener only in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Each status change first sets lastActivityTime, which is what makes hasUnsavedChanges true.
	 * It then broadcasts STATUS_CHANGE with the enum name and forwards the change to the optional
	 * listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			lastActivityTime = System.currentTimeMillis();

			// broadcast the status change
			Intent intent = new Intent();
			intent.setAction("com.prisaria.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// set the status and the file name
			intent.putExtra("com.prisaria.app.extra.STATUS", status.name());
			intent.putExtra("com.prisaria.app.extra.FILE", fileName);

			localBroadcastManager.sendBroadcast(intent);

			// notify listener
			if (listener != null) listener.onStatusChanged(fileName, status);
		}
	};

	// Hands a file downloaded for another audio cache file over to the AudioCacheUpdater
	private void startCacheUpdate(String audioCacheFileName, String key, String path, Intent source) {
		// An empty or null cache file name, key or path drops the request without any broadcast.
		if (audioCacheFileName == null || audioCacheFileName.isEmpty()
				|| key == null || key.isEmpty()
				|| path == null || path.isEmpty()) {
			return;
		}
		Intent intent = new Intent("com.prisaria.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);
		// Every extra of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, is copied
		// first; the three explicit extras below then overwrite any entries with the same name.
		if (source != null) {
			intent.putExtras(source.getExtras());
		}
		intent.putExtra("com.prisaria.app.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
		intent.putExtra("com.prisaria.app.extra.KEY", key);
		intent.putExtra("com.prisaria.app.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Sets the flag "notfound_<name>" in the private "AudioCacheService" preferences;
	 * mergeAndDelete reads it and never retries a file that has been flagged. apply writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putBoolean("notfound_"+fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Skips an empty name, a null map, or a name already being saved. The map is put in the static
	 * registry under fileName before the saver starts. Starting a save for a different name while
	 * one runs overwrites savingFileName, so the earlier save's result broadcasts no longer match
	 * it.
	 */
	private void startSaving(String fileName, AudioCacheMap audioCacheMap) {
		if (fileName != null && fileName.length() > 0 && audioCacheMap != null
				&& fileName.equals(this.savingFileName) == false) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putAudioCacheMap(fileName, audioCacheMap);
			intent.putExtra("com.prisaria.app.extra.FILENAME", fileName);
			this.savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map for fileName, a fresh map replaces the current one and a load is
	 * started; with mergeFromCurrent it is given the current map's entries, otherwise it starts
	 * empty and the previous map survives only if it was already put in the registry. A
	 * registered map is reused with this service's listeners; with mergeFromCurrent its merge is
	 * given the current map before it becomes current.
	 */
	private void setCurrentFile(String fileName, boolean mergeFromCurrent) {
		// A null result, from an unknown name or a registry not yet created, takes the fresh-map
		// branch.
		AudioCacheMap targetAudioCacheMap = getAudioCacheMap(fileName);
		if (targetAudioCacheMap == null) {
			AudioCacheMap previousAudioCacheMap = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			if (mergeFromCurrent) {
				cacheMap.merge(previousAudioCacheMap);
			}
			// The map is registered before the load starts, so getAudioCacheMap finds it at once.
			// loadFile does nothing if this same name is already loading.
			putAudioCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			targetAudioCacheMap.deleteListener = deleteListener;
			targetAudioCacheMap.statusListener = statusListener;
			if (mergeFromCurrent) {
				// The identity check stops a map from merging into itself when the registry
				// already holds the current map.
				if (cacheMap != null && targetAudioCacheMap != cacheMap) {
					targetAudioCacheMap.merge(cacheMap);
				}
			}
			cacheMap = targetAudioCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * True only when the last status change came after the last confirmed save. For example,
	 * activity at 5000 and save at 4000 gives true; once the save at 6000 is confirmed it gives
	 * false.
	 */
	private boolean hasUnsavedChanges() {
		return (this.lastActivityTime > this.lastSaveTime);
	}

	/**
	 * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
	 * setOngoing and setOnlyAlertOnce keep progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * The set goes back to null when it is empty, which isPending and addPendingDownload both
	 * treat as empty.
	 */
	private void removePendingDownload(String key) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(key);
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

	/**
	 * Balances one increment from startDownload. The counter is clamped at zero. When it reaches
	 * zero, unsaved changes are saved and stopForeground(true) removes the notification. For
	 * example, two downloads make the count 2; the first finish leaves 1 and stays in the
	 * foreground, and the second gives 0 and stops.
	 */
	private void finishDownload() {
		this.activeDownloads--;
		// if no more active downloads left
		if (this.activeDownloads <= 0) {
			this.activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	/**
	 * Returns the part after the last separator: "/a/b/song.mp3" gives "song.mp3". A backslash is
	 * used only when there is no '/', so "C:\x\y.mp3" gives "y.mp3". A path with no separator
	 * comes back unchanged, and null gives "".
	 */
	private static String fileNameFromPath(String path) {
		if (path == null) {
			return "";
		}
		int lastIndexOf = path.lastIndexOf('/');
		if (lastIndexOf < 0) {
			lastIndexOf = path.lastIndexOf('\\');
		}
		if (lastIndexOf >= 0) {
			lastIndexOf++;
			path = path.substring(lastIndexOf);
		}
		return path;
	}

	/**
	 * Always saves the current map, even when fileName names another file, as with SAVE_CACHE and
	 * an explicit FILENAME.
	 */
	private void saveCacheFile(String fileName) {
		startSaving(fileName, this.cacheMap);
	}

	/**
	 * Keys (source URIs) handed to FileDownloader or reported as DOWNLOADING that have not yet
	 * finished. It is null whenever it is empty.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(String key) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(key);
	}

	/**
	 * Error broadcast with no message and an empty FILE extra, used when no specific text is
	 * available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisaria.app.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips an empty name or the name already loading. The load runs through plain startService,
	 * unlike saves, which start as foreground services.
	 */
	void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& fileName.equals(this.loadingFileName) == false) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.prisaria.app.extra.FILENAME", fileName);
			this.loadingFileName = fileName;
			startService(intent);
			// if pendingFileName is fileName, its load has now been started
			if (fileName.equals(this.pendingFileName)) {
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * setProgress, setItemStatus and setDownloaded write only to the current map and do nothing
	 * once onDestroy has set cacheMap to null.
	 */
	@Override
	public void setProgress(String key, int value) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgress(key, value);
			//TODO Broadcast?
		}
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (this.cacheMap != null) {
			this.cacheMap.setStatus(key, status);
			//TODO Broadcast?
		}
	}

	void broadcastDownloaded(String fromUri, String toUri) {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisaria.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.prisaria.app.extra.TO_PATH", toUri);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void setDownloaded(String key, boolean downloaded) {
		if (this.cacheMap != null) {
			this.cacheMap.setDownloaded(key, downloaded);

			//TODO Broadcast?
		}
	}

	@Override
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean pendingDownload = isPending(fromUri);

		if (pendingDownload) return true;

		if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

		// If not overwriting...
		if (overwrite == false) {
			// and the fromUri is in the cache...
			if (this.cacheMap.isCached(fromUri)) {
				// get the cacheFile from the cache map and check if it actually exists (in
				// which case we do nothing)...
				String cacheFile = this.cacheMap.getPath(fromUri);
				if (new File(cacheFile).exists()) {
					// but first, make sure the status is READY
					this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.prisaria.app.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.prisaria.app.extra.FROM_URI", fromUri);
					intent.putExtra("com.prisaria.app.extra.TO_PATH", cacheFile);
					this.localBroadcastManager.sendBroadcast(intent);

					// no (actual) download needed...
					return true;
				}
			}
		}

		// activeDownloads is raised before startForeground, and each raise must later be balanced
		// by finishDownload or the updater receiver, or the service stays in the foreground.
		if (CacheSettings.isStorageAvailable()) {
			// Content text is reset to "" so a file name left by an earlier progress update is not
			// shown for the new download.
			Notification notification = getNotificationBuilder().setContentText("").build();
			this.activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

			// mkdirs returns false when the directory already exists, so its result says nothing
			// about failure here.
			File audioCacheDir = new File(this.cacheMap.getDirectory());
			//noinspection ResultOfMethodCallIgnored
			audioCacheDir.mkdirs();

			// get the cache file path and add it
			String cacheFilePath = this.cacheMap.createPath(fromUri);
			// The path is stored in the map first; TO_PATH below reads it back from the map.
			this.cacheMap.setPath(fromUri, cacheFilePath);

			Intent intent = new Intent(this, FileDownloader.class);
			// construct the intent from the arguments
			intent.putExtra("com.prisaria.app.extra.FROM_URI", fromUri);
			intent.putExtra("com.prisaria.app.extra.TO_PATH", this.cacheMap.getPath(fromUri));
			intent.putExtra("com.prisaria.app.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.prisaria.app.extra.AUTOPLAY", autoplay);
			// The current file name tags the download, so a result that arrives after the user
			// switched files is routed to AudioCacheUpdater instead of being applied to the new
			// map.
			intent.putExtra("com.prisaria.app.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
			intent.putExtra("com.prisaria.app.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null) {
				intent.putExtra("com.prisaria.app.extra.AUTOPLAY_INTENT", autoplayIntent);
			}

			// The downloader always gets OVERWRITE false; the overwrite argument only decides
			// whether the cache check above runs.
			intent.putExtra("com.prisaria.app.extra.OVERWRITE", false);

			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.prisaria.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(intent);
			// FileDownloaderReceiver adds the key again on DOWNLOADING; the ArraySet ignores the
			// duplicate.
			addPendingDownload(fromUri);
			return true;
		}

		return false;
	}

	void broadcastDeleted(String fromUri, String toUri) {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisaria.app.extra.FROM_URI", fromUri);
		intent.putExtra("com.prisaria.app.extra.TO_PATH", toUri);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String file, String msg) {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// set the error message and the file
		intent.putExtra("com.prisaria.app.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.prisaria.app.extra.FILE", file);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void mergeAndDelete(String fileName) {
		// Returns without work when the file was flagged as not found before or is the current
		// file. Otherwise the loader runs with MERGE_AND_DELETE set, and the loader receiver's
		// LOADED branch does the merge.
		if (fileName.length() <= 0) return;

		// previously not found
		boolean loadFailed = false;
		if (fileName.length() > 0) {
			SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				loadFailed = settings.getBoolean("notfound_"+fileName, false);
			}
		}
		if (loadFailed || fileName.equals(this.currentFileName)) {
			return;
		}

		// Start the AudioCacheLoader to get the audio cache map
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.prisaria.app.extra.FILENAME", fileName);
		intent.putExtra("com.prisaria.app.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}


	@Override
	public void openFile(String fileName) {
		if (fileName.length() <= 0) return;

		// if fileName is same as currentFileName we return instead of reloading (if we want that,
		// call loadFile directly)
		if (this.cacheMap != null) {
			if (fileName.equals(this.currentFileName)) return;
			// Changing file
			if (this.currentFileName != null && this.currentFileName.length() > 0) {
				putAudioCacheMap(this.currentFileName, this.cacheMap);
				saveCacheFile(this.currentFileName);

				// Still load the new current file
				setCurrentFile(fileName, false);

				return;
			}

			// no current file set: keep what is stored so far
			setCurrentFile(fileName, true);

			return;
		}

		setCurrentFile(fileName, false);
	}

	/**
	 * A null key or a null set counts as not pending.
	 */
	boolean isPending(String key) {
		return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
	}

	@Override
	public boolean downloadFile(String key) {
		// no autoPlay or intent
		return startDownload(key, false, false, null);
	}

	@Override
	public void cancelDownload(String key) {
		if (this.cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheStatus status = this.cacheMap.getStatus(key);
			if (status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.prisaria.app.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.prisaria.app.extra.FROM_URI", key);
				intent.putExtra("com.prisaria.app.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.prisaria.app.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteFile(String key) {
		// nothing to delete if no map
		if (this.cacheMap == null) return false;

		// if there is no key, do nothing
		if (key == null || key.length() <= 0) return false;

		if (CacheSettings.isStorageAvailable() == false) {
			// do nothing
			return false;
		}

		// if the item is not in the cache at all
		if (this.cacheMap.isCached(key) == false) {
			return false;
		}

		// final, so the asynchronous callback below can use it.
		final String filePath = this.cacheMap.getPath(key);
		// only if there is a file though
		if (filePath != null && filePath.length() > 0) {
			// construct new File from filePath
			File file = new File(filePath);

			// don't bother deleting if file doesn't exist
			if (file.exists()) {
				// delete the file and handle callback
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onComplete(boolean success) {
						if (success) {
							// update flag in the map to false
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
							// broadcast
							broadcastDeleted(key, filePath);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
				return true;
			}
			// update flag in the map to false
			this.cacheMap.setDownloaded(key, false);
			this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
		}

		// true even if the file didn't exist
		return true;
	}

	/**
	 * Retrieve the object by key
	 *
	 * @param key the key for the item to be retrieved
	 * @return the corresponding CacheItem, or an empty CacheItem if
	 * there is no cache map
	 */
	@Override
	public CacheItem getCacheItem(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Check if there is a record for that item in the cache map
	 *
	 * @param key the key of the item
	 * @return <code>true</code> if there is an item in the map,
	 * <code>false</code> otherwise
	 */
	@Override
	public boolean containsItem(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public boolean isCached(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public String getCachePath(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.getPath(key);
		}
		return "";
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// put filename
		intent.putExtra("com.prisaria.app.extra.FILENAME", fileName);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.prisaria.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// put filename
		intent.putExtra("com.prisaria.app.extra.FILENAME", fileName);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned on every bind, wrapping this service as its AudioCacheApi.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind rather than onBind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any receiver is registered or any broadcast is sent below.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; this low-importance channel has no
		// lights, no vibration, no badge and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// Create cacheMap if needed (only if it doesn't exist, or is the default map)
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.DEFAULT) {
			this.cacheMap = new AudioCacheMap(deleteListener);
		}
		this.cacheMap.statusListener = statusListener;

		// Each receiver is created and registered only when its field is null, so a receiver is
		// never registered twice; onDestroy nulls each field after unregistering it.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisaria.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.prisaria.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.prisaria.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.prisaria.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.prisaria.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisaria.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.prisaria.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.prisaria.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisaria.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.prisaria.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.prisaria.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.prisaria.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}

		}
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisaria.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.prisaria.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.prisaria.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no loader, saver or downloader result touches the
		// service while it is being torn down.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Saving starts AudioCacheSaver, a separate service, so the write can go on after this
		// instance is gone.
		saveCurrentCache();
		// The map may stay in the static registry, so its listeners are cleared so they no longer
		// call into this destroyed service; the null cacheMap then turns the API methods into
		// no-ops.
		if (this.cacheMap != null) {
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		//TODO clear caches where necessary, releasing associated objects, not only maps
	}

	public static AudioCacheMap getAudioCacheMap(String fileName) {
		// Returns null for a null or empty name or an uncreated registry.
		if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
			return audioCacheMaps.get(fileName);
		}
		return null;
	}

	public static void putAudioCacheMap(String fileName, AudioCacheMap audioCacheMap) {
		// An empty name is ignored. A null map removes the entry instead of putting it, because
		// ConcurrentHashMap rejects null values.
		if (fileName != null && fileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (audioCacheMap != null) {
					audioCacheMaps.put(fileName, audioCacheMap);
				} else {
					audioCacheMaps.remove(fileName);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only keeps the service started. SAVE_CACHE and LOAD_CACHE fall back to the current
		// file when FILENAME is empty. ONLY_IF_CHANGED skips a save that has nothing new. SET_ITEM
		// does nothing. Every branch returns START_NOT_STICKY, so Android does not restart the
		// service after killing it.
		String action = intent.getAction();
		if (action.equals("com.prisaria.app.AudioCache.action.START")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.prisaria.app.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& this.currentFileName != null && this.currentFileName.length() > 0) {
				filename = this.currentFileName;
			}
			boolean ifChanged = intent.getBooleanExtra("com.prisaria.app.extra.ONLY_IF_CHANGED", false);
			if (ifChanged == false || hasUnsavedChanges()) {
				saveCacheFile(filename);
			}
		} else if (action.equals("com.prisaria.app.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& this.currentFileName != null && this.currentFileName.length() > 0) {
				fileName = this.currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.prisaria.app.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.prisaria.app.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.prisaria.app.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.prisaria.app.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.prisaria.app.extra.AUTOPLAY_INTENT");
			this.startDownload(fromURI, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.prisaria.app.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
			this.deleteFile(fromURI);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Every broadcast here goes through this manager, so only receivers inside the app process see
	 * them.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Accepts a result when it is tagged with the current file or its key is in the current map. A
	 * DOWNLOADED result tagged with another file is also passed to AudioCacheUpdater, so it can
	 * both update the current map and be recorded for the other file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.prisaria.app.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME extra counts as not current.
			boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if ("com.prisaria.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.prisaria.app.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Marks the key pending so that its later DOWNLOADED, CANCELLED or ERROR
					// releases the foreground counter.
					addPendingDownload(fromUri);
					Intent broadcast = new Intent();
					broadcast.setAction("com.prisaria.app.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.prisaria.app.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.prisaria.app.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.prisaria.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.prisaria.app.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						// Autoplay fires before the DOWNLOADED broadcast; a cancelled
						// PendingIntent is ignored and the download still counts as done.
						if (intent.getBooleanExtra("com.prisaria.app.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.prisaria.app.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									//silent fail to autoplay
								}
							}
						}
						// Read before removePendingDownload clears the key. A result for the
						// current file always counts, even if its key was never in the set.
						boolean wasPending = isCurrentFile || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							finishDownload();
						}
					}
					if (!isCurrentFile) {
						// downloaded for another audio cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.prisaria.app.extra.TO_PATH");
						startCacheUpdate(audioCacheFileName, fromUri, toPath, intent);
					}
				}
				return;
			}
			if ("com.prisaria.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri))) {
					long progressBytes = intent.getLongExtra("com.prisaria.app.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.prisaria.app.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.prisaria.app.extra.TO_PATH");
					// Only the last path segment is shown, for example "song.mp3". The bar has
					// totalBytes as its maximum: 250000 of 1000000 fills a quarter.
					String name = toPath != null ? fileNameFromPath(toPath) : "";
					Notification notification = getNotificationBuilder().setContentText(name)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.prisaria.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri))) {
					// A cancelled download is marked CANCELLED, and its foreground count is
					// released the same way as a finished one.
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					if (isCurrentFile || isPending(fromUri)) {
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
				return;
			}
			if ("com.prisaria.app.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cacheMap.contains(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.prisaria.app.extra.ERROR_MESSAGE");
					// The downloader's own message is passed on when present; otherwise the
					// generic error is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.prisaria.app.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.prisaria.app.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.prisaria.app.extra.FILE", "");
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					if (isCurrentFile || isPending(fromUri)) {
						removePendingDownload(fromUri);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results. A merge-and-delete load folds the current map into the loaded
	 * one; a normal load is applied only if its file is still current. Both a cancel and a failure
	 * clear loadingFileName so the file can be loaded again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prisaria.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.prisaria.app.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean success = false;
						// Merge and delete does nothing unless a map for fileName is in the
						// registry and differs from the current file; with no map, no LOADED is
						// rebroadcast. For example, with current "b" and merged "a", the entries
						// of b are merged into a's map, which becomes current and is stored as
						// "b", while file "a" is deleted and flagged not found.
						if (fileName.length() > 0 && fileName.equals(currentFileName) == false) {
							AudioCacheMap targetAudioCacheMap = getAudioCacheMap(fileName);
							if (targetAudioCacheMap != null) {
								// merge the current cacheMap into the loaded one, which becomes current
								targetAudioCacheMap.deleteListener = deleteListener;
								targetAudioCacheMap.statusListener = statusListener;
								if (targetAudioCacheMap != cacheMap && cacheMap != null) {
									targetAudioCacheMap.merge(cacheMap);
								}
								cacheMap = targetAudioCacheMap;

								putAudioCacheMap(currentFileName, cacheMap);
								// delete the merged file
								File fileStreamPath = getFileStreamPath(fileName);
								final String fileStreamPathStr = fileStreamPath.getAbsolutePath();
								if (fileStreamPath.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(fileStreamPathStr);
								}
								markNotFound(AudioCacheService.this, fileName);
								// and remove it from the list
								if (audioCacheMaps != null) {
									audioCacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Setting lastActivityTime marks the merged map as unsaved, so the
							// next save writes it under the current name.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						return;
					}
					// A load that finishes after the user opened another file is not applied to
					// the current map.
					if (fileName.equals(currentFileName)) {
						// set the current cache map
						setCurrentFile(fileName, true);

						// if we set the current file to the pending file name,
						if (fileName.equals(pendingFileName)) {
							// remove it
							pendingFileName = "";
						}

						// broadcast that the file loaded
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only the current load can be cancelled
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.prisaria.app.extra.MERGE_AND_DELETE", false);
				// For merge and delete the file is flagged so mergeAndDelete never asks for it
				// again. For a normal load an error is broadcast, but only when it matches
				// loadingFileName.
				if (mergeAndDelete) {
					// save load failed to not check/keep trying for it
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						// remove the loading file name so we can load again
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.prisaria.app.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete errors are dropped silently and not flagged, so a later
				// mergeAndDelete may try again.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();

						// remove the loading file name so we can load again
						loadingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Results count only when FILENAME matches savingFileName. Each of the three outcomes clears
	 * it and then starts the load deferred in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prisaria.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Setting lastSaveTime makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					// Broadcast that it saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.prisaria.app.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.prisaria.app.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFileName = "";

					// Load pending file name if exists
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					savingFileName = "";

					// Load pending file name if exists
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.prisaria.app.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					// Load pending file name if exists
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);

						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads tagged with another cache file. A pending
	 * key gets the same release as finishDownload: it is removed from the set and the counter
	 * drops, saving and leaving the foreground at zero. A key that is not pending only gets its
	 * DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prisaria.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.prisaria.app.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.prisaria.app.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.prisaria.app.extra.AUTOPLAY", false);

					// Autoplay is attempted before the pending check, so it fires even for keys
					// this instance never tracked.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.prisaria.app.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//silent fail to autoplay
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						// if no more active downloads left
						if (activeDownloads <= 0) {
							// reset to 0 (just in case)
							activeDownloads = 0;

							saveCurrentCache();

							// and cancel the notification
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.prisaria.app.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						// if no more active downloads left
						if (activeDownloads <= 0) {
							// reset to 0 (just in case)
							activeDownloads = 0;
							saveCurrentCache();

							// and cancel the notification
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.prisaria.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.prisaria.app.extra.KEY");
				// An updater error only releases the foreground count; no error broadcast is sent.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);
					finishDownload();
				}
			}
		}
	}
}
