/*
 * Downloads one URL per intent into a file with HttpURLConnection on the IntentService worker
 * thread and reports each stage by broadcast. When the file exists and overwrite is off, the
 * request is answered DOWNLOADED at once. Otherwise it checks the HTTP status and content type,
 * announces DOWNLOADING, streams the body, and ends with DOWNLOADED, CANCELLED or ERROR. The
 * cancelled flag is shared between onDestroy on the main thread and the copy loop on the worker.
 */
package com.lanvirel.batringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Stops the copy loop at its next check. The field is volatile so the worker thread sees
		// this main-thread write. Once set, it stays set for this instance.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from_uri = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH"));
		// With OVERWRITE absent or false, an existing file counts as done and no connection is
		// opened.
		if (!intent.getBooleanExtra("com.lanvirel.batringtones.sounds.extra.OVERWRITE", false) && file.exists()) {
			broadcast("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADED", intent, null);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + from_uri);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanvirel.batringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "text/html; charset=utf-8" becomes "text/html"
			// before the lookup. A missing header or list skips the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable type " + type + " for " + from_uri);
			broadcast("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADING", intent, null);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// cancelled is checked before each read, so after cancellation at most the buffer
				// already read is written.
				for (int count; !cancelled && (count = in.read(buffer)) != -1; )
					out.write(buffer, 0, count);
			}
			if (cancelled) {
				// A partial file is removed so a later existence check does not take it as
				// complete.
				file.delete();
				broadcast("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.CANCELLED", intent, null);
			} else {
				broadcast("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADED", intent, null);
			}
		} catch (IOException e) {
			// With OVERWRITE set, this also removes a file that was there before, even if the
			// error came before any write, such as a non-200 reply.
			file.delete();
			broadcast("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.ERROR", intent, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers get FROM_URI, TO_PATH and the other
		// request values back.
		reply.putExtras(request);
		if (errorMessage != null)
			reply.putExtra("com.lanvirel.batringtones.sounds.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(reply);
	}
}
