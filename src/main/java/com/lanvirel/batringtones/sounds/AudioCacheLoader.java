/*
 * Reads a private app file of raw parcel bytes, rebuilds an AudioCacheMap from them and broadcasts
 * the outcome. The reply always carries the file name. Its action is LOADED with the map attached,
 * or ERROR if any step throws, such as a missing file.
 */
package com.lanvirel.batringtones.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;

public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", file);
		Parcel parcel = Parcel.obtain();
		try (DataInputStream in = new DataInputStream(openFileInput(file))) {
			// The buffer is sized from the file length, cast to int, so readFully fails if the
			// stream ends before that many bytes.
			byte[] bytes = new byte[(int) getFileStreamPath(file).length()];
			in.readFully(bytes);
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end, so the parcel is rewound for
			// createFromParcel to read from the first byte.
			parcel.setDataPosition(0);
			reply.putExtra("com.lanvirel.batringtones.sounds.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			reply.setAction("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.LOADED");
		} catch (Exception e) {
			reply.setAction("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.ERROR");
		} finally {
			// Runs on both the success and error paths, after the map has been built from the
			// parcel.
			parcel.recycle();
		}
		sendBroadcast(reply);
	}
}
