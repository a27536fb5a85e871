package com.velviza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads one http URL to a file per request, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. Each broadcast
 * carries the request's extras so that the receiver can tell which download it is about.
 */
public class FileDownloader extends IntentService {

	/**
	 * Cancel time per URI. Written on the main thread by onStartCommand and read on the worker
	 * thread, hence the concurrent map.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader () {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the download in progress.
		if (intent != null && "com.velviza.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				cancelTimes.put(fromUri, intent.getLongExtra("com.velviza.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null || "com.velviza.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.velviza.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.velviza.extra.TO_PATH");
		if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
			broadcastError(intent, "Missing source URL or destination path");
			return;
		}
		broadcast(intent, "com.velviza.FileDownloader.broadcast.DOWNLOADING");
		File toFile = new File(toPath);
		if (!intent.getBooleanExtra("com.velviza.extra.OVERWRITE", false) && toFile.exists()) {
			// The file is already there, so nothing is fetched.
			broadcast(intent, "com.velviza.FileDownloader.broadcast.DOWNLOADED");
			return;
		}
		// Bytes go to this file first, so that TO_PATH never holds a partial download.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			if (isCancelled(intent)) {
				partFile.delete();
				broadcast(intent, "com.velviza.FileDownloader.broadcast.CANCELLED");
				return;
			}
			URLConnection urlConnection = new URL(fromUri).openConnection();
			// Checked instead of cast blindly, so that a non-http URL gives ERROR rather than a crash.
			if (!(urlConnection instanceof HttpURLConnection)) {
				broadcastError(intent, "Not an http URL: " + fromUri);
				return;
			}
			connection = (HttpURLConnection) urlConnection;
			String acceptHeader = intent.getStringExtra("com.velviza.extra.ACCEPT_HEADER");
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode >= 400) {
				broadcastError(intent, "HTTP response code " + responseCode);
				return;
			}
			String contentType = connection.getContentType();
			if (contentType != null && contentType.length() > 0) {
				// Parameters such as "; charset=utf-8" are not part of the MIME type.
				int p = contentType.indexOf(';');
				String mimeType = (p >= 0 ? contentType.substring(0, p) : contentType).trim();
				ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velviza.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptableMimeTypes != null) {
					for (String unacceptable : unacceptableMimeTypes) {
						if (unacceptable != null && mimeType.equalsIgnoreCase(unacceptable.trim())) {
							broadcastError(intent, "Unacceptable content type " + mimeType);
							return;
						}
					}
				}
			}
			// getContentLength is used because getContentLengthLong needs API 24. It is -1 when
			// the length is unknown.
			long totalBytes = connection.getContentLength();
			File parent = partFile.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			long progressBytes = 0, lastProgressTime = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progressBytes += count;
				if (isCancelled(intent)) {
					out.close();
					out = null;
					partFile.delete();
					broadcast(intent, "com.velviza.FileDownloader.broadcast.CANCELLED");
					return;
				}
				// At most about every 100 ms, so that receivers are not flooded with broadcasts.
				long now = System.currentTimeMillis();
				if (now - lastProgressTime >= 100) {
					lastProgressTime = now;
					broadcastProgress(intent, progressBytes, totalBytes);
				}
			}
			// A connection closed before the announced length ends the stream as if the body were
			// complete, so the count is checked to keep a cut download from reaching TO_PATH.
			if (totalBytes >= 0 && progressBytes < totalBytes) {
				throw new IOException("Connection closed after " + progressBytes + " of " + totalBytes + " bytes");
			}
			out.close();
			out = null;
			broadcastProgress(intent, progressBytes, totalBytes);
			if (!partFile.renameTo(toFile)) {
				partFile.delete();
				broadcastError(intent, "Unable to rename " + partFile.getPath() + " to " + toPath);
				return;
			}
			broadcast(intent, "com.velviza.FileDownloader.broadcast.DOWNLOADED");
		} catch (IOException e) {
			closeQuietly(out);
			out = null;
			partFile.delete();
			String message = e.getMessage();
			broadcastError(intent, message != null && message.length() > 0 ? message : e.getClass().getName());
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A download is cancelled when a cancel for its URI was recorded at or after the time the
	 * download was requested. A URI without a recorded cancel is not cancelled.
	 */
	private boolean isCancelled (Intent request) {
		String fromUri = request.getStringExtra("com.velviza.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
			Long cancelTime = cancelTimes.get(fromUri);
			if (cancelTime != null) {
				return request.getLongExtra("com.velviza.extra.TIMESTAMP", 0) <= cancelTime;
			}
		}
		return false;
	}

	/**
	 * The request's extras are copied so that FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
	 * and AUTOPLAY_INTENT go back to the receiver.
	 */
	private Intent createBroadcast (Intent request, String action) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			i.putExtras(request.getExtras());
		}
		return i;
	}

	private void broadcast (Intent request, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
	}

	private void broadcastProgress (Intent request, long progressBytes, long totalBytes) {
		Intent i = createBroadcast(request, "com.velviza.FileDownloader.broadcast.PROGRESS");
		i.putExtra("com.velviza.extra.PROGRESS_BYTES", progressBytes);
		i.putExtra("com.velviza.extra.TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void broadcastError (Intent request, String message) {
		Intent i = createBroadcast(request, "com.velviza.FileDownloader.broadcast.ERROR");
		i.putExtra("com.velviza.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Used only where a failed close no longer matters: for the input, or for a .part file that
	 * is deleted anyway.
	 */
	private static void closeQuietly (Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
