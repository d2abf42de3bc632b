/*
 * Mutable record of one URL's cache state, defaulting to empty strings, NONE, false and zero.
 */
package com.lanvirel.batringtones.sounds;

public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	String url = "";
	String localPath = "";
	Status status = Status.NONE;
	boolean available;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
