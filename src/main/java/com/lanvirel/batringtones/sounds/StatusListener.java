/*
 * Callback for a URL's new cache status, fired from AudioCacheMap.setStatus.
 */
package com.lanvirel.batringtones.sounds;

import com.lanvirel.batringtones.sounds.CacheItem.Status;

public interface StatusListener {
	void onStatusChanged(String url, Status status);
}
