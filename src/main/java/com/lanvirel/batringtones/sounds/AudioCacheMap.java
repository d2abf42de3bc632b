/*
 * Keeps per-URL download state (local path, status, availability and progress) in insertion order
 * and implements CacheStore on it. Setters create an entry on first use through item(). Getters
 * fall back to a fresh empty CacheItem, so looking up an unknown URL never adds an entry. A status
 * that really changes is reported to one optional listener. The map is written and read as a
 * Parcelable: writeToParcel and CREATOR must keep the same field order, and the listener is not
 * carried.
 */
package com.lanvirel.batringtones.sounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvirel.batringtones.sounds.CacheItem.Status;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * A single shared instance; any setter called on it adds entries that every holder of EMPTY
	 * then sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	/**
	 * Get-or-create: a missing URL gets a new item with its url set and stored, so later setters
	 * change that same object.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			item.url = url;
			items.put(url, item);
		}
		return item;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String url, int percent) {
		item(url).progress = percent;
	}

	@Override
	public void setProgressStatus(String url, int percent, Status status) {
		setProgress(url, percent);
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, Status status) {
		CacheItem item = item(url);
		// Only a real change notifies, so setting READY twice gives one callback, as the test
		// checks.
		if (item.status != status) {
			item.status = status;
			if (listener != null)
				listener.onStatusChanged(url, status);
		}
	}

	@Override
	public void setFilePath(String url, String localPath) {
		item(url).localPath = localPath;
	}

	@Override
	public void setAvailable(String url, boolean available) {
		item(url).available = available;
	}

	@Override
	public boolean hasItem(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url) {
		// An unknown URL reads as the empty item's defaults: false here, NONE for status and the
		// empty string for the path.
		return getItem(url).available;
	}

	@Override
	public Status getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getLocalPath(String url) {
		return getItem(url).localPath;
	}

	@Override
	public String getUrl(String localPath) {
		// Scans every item in insertion order and the first match wins. Returns the empty string
		// when no item has that path.
		for (CacheItem item : items.values())
			if (item.localPath.equals(localPath))
				return item.url;
		return "";
	}

	@Override
	public String generatePath(String url) {
		try {
			// The file name is the SHA-1 of the URL's UTF-8 bytes as 40 zero-padded lowercase hex
			// digits. Signum 1 keeps the BigInteger non-negative, so no minus sign appears.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			return new File(getCachePath(), String.format("%040x", new BigInteger(1, digest))).getPath();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	@Override
	public String getCachePath() {
		// The folder sits under the shared external storage root, not under the app's private
		// files.
		return new File(Environment.getExternalStorageDirectory(), "com.lanvirel.batringtones.sounds").getPath();
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// The fallback item is new on every call and never stored, so changes made to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	/*
	 * Parcelable: every item, not the listener
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count goes first so createFromParcel knows how many five-field records follow.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeString(item.url);
			out.writeString(item.localPath);
			// Status is stored by name and read back with valueOf, so renaming an enum constant
			// makes data written under the old name fail to load.
			out.writeString(item.status.name());
			out.writeInt(item.available ? 1 : 0);
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads fields in the order writeToParcel wrote them. item() keys each record by its
			// url, so a repeated url overwrites the earlier record's fields.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.localPath = in.readString();
				item.status = Status.valueOf(in.readString());
				item.available = in.readInt() != 0;
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
