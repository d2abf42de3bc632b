/*
 * Writes the AudioCacheMap passed in the intent to a private app file as raw parcel bytes, the
 * format AudioCacheLoader reads back. It broadcasts SAVED or ERROR, with the file name attached
 * either way.
 */
package com.lanvirel.batringtones.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.lanvirel.batringtones.sounds.extra.AUDIO_CACHE");
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", file);
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE replaces earlier contents. A null map throws inside the try and ends as
		// ERROR.
		try (OutputStream out = openFileOutput(file, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			// marshall copies everything written to the parcel as one byte array.
			out.write(parcel.marshall());
			reply.setAction("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.SAVED");
		} catch (Exception e) {
			reply.setAction("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(reply);
	}
}
