/*
 * Contract for stores of per-URL cache state, keyed by the remote URL string. AudioCacheMap
 * implements it, and the tests call these methods on AudioCacheService.
 */
package com.lanvirel.batringtones.sounds;

import com.lanvirel.batringtones.sounds.CacheItem.Status;

public interface CacheStore {
	void setListener(StatusListener listener);
	void setProgress(String url, int percent);
	void setProgressStatus(String url, int percent, Status status);
	void setStatus(String url, Status status);
	void setFilePath(String url, String localPath);
	void setAvailable(String url, boolean available);
	boolean hasItem(String url);
	boolean isCached(String url);
	Status getStatus(String url);
	String getLocalPath(String url);
	/**
	 * The only lookup keyed by local path instead of URL.
	 */
	String getUrl(String localPath);
	String generatePath(String url);
	String getCachePath();
	CacheItem getItem(String url);
}
