/*
 * Runs download requests one at a time on the IntentService worker thread, while onStartCommand
 * also notes each cancel at once on the main thread. The shared cancelledKeys set links the two:
 * download() removes the key before starting and after each read, so a cancel stops a queued or
 * running transfer. Every outcome is a local broadcast built by reply(), which copies the
 * request's extras so receivers can match it to their request.
 */
package com.prisaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports by local broadcast:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when unknown), then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE). Each broadcast carries back the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...). The file is written
 * beside TO_PATH and moved there when complete, so TO_PATH only ever holds a whole download.
 */
public class FileDownloader extends IntentService {

	/**
	 * A CANCEL intent names its download by the FROM_URI extra, the same key the download request
	 * carries.
	 */
	static final String ACTION_CANCEL = "com.prisaria.app.FileDownloader.action.CANCEL";

	/** Keys whose CANCEL arrived and that no download has taken up yet. */
	private final Set<String> cancelledKeys = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is noted here, on arrival, so the download running on the worker thread sees it.
	 * It is still queued: a key that no download takes up gets its CANCELLED when it is handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String key = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
			if (key != null) cancelledKeys.add(key);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fromUri = intent.getStringExtra("com.prisaria.app.extra.FROM_URI");
		if (fromUri == null || fromUri.length() <= 0) return;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// remove() succeeds only if no download consumed the key, so a cancelled download gets
			// one CANCELLED, not two.
			if (cancelledKeys.remove(fromUri)) send(reply("CANCELLED", intent));
			return;
		}
		download(fromUri, intent);
	}

	private void download(String fromUri, Intent request) {
		// A cancel that arrived while this request waited in the queue stops it before any network
		// work.
		if (cancelledKeys.remove(fromUri)) {
			send(reply("CANCELLED", request));
			return;
		}
		String toPath = request.getStringExtra("com.prisaria.app.extra.TO_PATH");
		if (toPath == null || toPath.length() <= 0) {
			sendError(request, fromUri, "no file to download to");
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE a file already at TO_PATH is kept as the download.
		if (!request.getBooleanExtra("com.prisaria.app.extra.OVERWRITE", false) && target.exists()) {
			send(reply("DOWNLOADED", request));
			return;
		}
		send(reply("DOWNLOADING", request));

		// Bytes go to TO_PATH plus ".part", e.g. song.mp3.part, and are renamed over TO_PATH only
		// after the whole body arrived.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra("com.prisaria.app.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 200 counts; any other code, such as 404, is sent as ERROR before the part file
			// is opened, so there is nothing to remove.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(request, fromUri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			// Keeps the media type without parameters: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg" for an exact match against UNACCEPTABLE_MIME_TYPES; with no
			// Content-Type it is the empty string.
			String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.prisaria.app.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(request, fromUri, mimeType);
				return;
			}
			// getContentLength() is -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 means the first chunk normally reports at once, since
			// elapsedRealtime() counts from boot.
			long lastReport = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before writing, so a cancel takes effect at the
					// next chunk and the chunk just read is not written.
					if (cancelledKeys.remove(fromUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// at most two progress reports a second
					long now = SystemClock.elapsedRealtime();
					if (now - lastReport >= 500) {
						lastReport = now;
						send(reply("PROGRESS", request)
								.putExtra("com.prisaria.app.extra.PROGRESS_BYTES", progressBytes)
								.putExtra("com.prisaria.app.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				//noinspection ResultOfMethodCallIgnored
				part.delete();
				send(reply("CANCELLED", request));
				return;
			}
			// renameTo can fail; throwing sends this into the same cleanup and ERROR path as a
			// read failure.
			if (!part.renameTo(target)) {
				throw new IOException("cannot move the download to " + toPath);
			}
			send(reply("DOWNLOADED", request));
		} catch (IOException e) {
			//noinspection ResultOfMethodCallIgnored
			part.delete();
			sendError(request, fromUri, e.toString());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** A broadcast of the given kind carrying the request's extras. */
	private static Intent reply(String kind, Intent request) {
		// The action ends in the kind, e.g. ...broadcast.PROGRESS, so receivers register one
		// action per outcome they follow.
		Intent intent = new Intent("com.prisaria.app.FileDownloader.broadcast." + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, including AUTOPLAY_INTENT and the cache file name, so a
		// receiver can tie the reply to its request without keeping state.
		intent.putExtras(request);
		return intent;
	}

	private void sendError(Intent request, String fromUri, String reason) {
		send(reply("ERROR", request).putExtra("com.prisaria.app.extra.ERROR_MESSAGE",
				getString(R.string.download_failed, fromUri, reason)));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
