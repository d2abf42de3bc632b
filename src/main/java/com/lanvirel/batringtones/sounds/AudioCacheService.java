/*
 * Keeps a map from audio URLs to local cache entries and coordinates three helper services:
 * FileDownloader, AudioCacheSaver and AudioCacheLoader. Requests arrive as startService intents in
 * onStartCommand or as direct calls, and each helper is launched with startService. Each helper's
 * result comes back as a broadcast to one of three inner receivers registered in onCreate, which
 * update the map and re-broadcast AudioCache.* intents. Status changes on the map go through a
 * listener that sends STATUS_CHANGE and also calls an optional external listener. onDestroy
 * unregisters the receivers, saves the map to the last loaded file and drops the map.
 */
package com.lanvirel.batringtones.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.lanvirel.batringtones.sounds.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the last file whose LOADED result was accepted; onDestroy saves back to it, and
	 * while it is still empty saveCache's length check skips that final save.
	 */
	String loadedFile = "";
	/**
	 * A load to start once the current save finishes; the save receivers start it, and loadCache
	 * clears it when it launches that same name.
	 */
	String pendingLoadFile = "";
	private boolean loading;
	/**
	 * File whose load is in flight; loader results for any other name are ignored, and loadCache
	 * will not relaunch this name until a result clears it.
	 */
	private String loadingFile;
	private boolean saving;
	/**
	 * File whose save is in flight; it plays the same matching and blocking role for saves as
	 * loadingFile does for loads.
	 */
	private String savingFile;
	/**
	 * Delegate for every CacheStore call; a LOADED broadcast replaces it and onDestroy sets it to
	 * null, which is why each wrapper checks it for null.
	 */
	CacheStore cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler = new Handler();
	
	/**
	 * External listener set through setListener; the map listeners installed in onCreate and after
	 * a load forward to it when it is non-null.
	 */
	private StatusListener listener;
	
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The CacheStore setters forward to the map and do nothing at all once onDestroy has nulled
	 * it.
	 */
	@Override
	public final void setProgress(String url, int percent) {
		if (cache != null)
			cache.setProgress(url, percent);
	}
	
	@Override
	public final void setProgressStatus(String url, int percent, Status status) {
		if (cache != null)
			cache.setProgressStatus(url, percent, status);
	}

	@Override
	public final void setStatus(String url, Status status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	@Override
	public final void setFilePath(String url, String localPath) {
		if (cache != null)
			cache.setFilePath(url, localPath);
	}

	@Override
	public final void setAvailable(String url, boolean available) {
		if (cache != null)
			cache.setAvailable(url, available);
	}

	/**
	 * With no map, the getters answer false, Status.NONE, an empty string or CacheItem.empty(), so
	 * callers read every URL as not cached.
	 */
	@Override
	public final boolean hasItem(String url) {
		return (cache != null) ? cache.hasItem(url) : false;
	}

	@Override
	public final boolean isCached(String url) {
		return (cache != null) ? cache.isCached(url) : false;
	}

	@Override
	public final Status getStatus(String url) {
		return (cache != null) ? cache.getStatus(url) : Status.NONE;
	}

	@Override
	public final String getLocalPath(String url) {
		return (cache != null) ? cache.getLocalPath(url) : "";
	}

	@Override
	public final String getUrl(String localPath) {
		return (cache != null) ? cache.getUrl(localPath) : "";
	}

	@Override
	public final String generatePath(String url) {
		return (cache != null) ? cache.generatePath(url) : "";
	}


	/*
	 * Broadcast Intents
	 */
	
	final void broadcastStatusChange(String url, Status status) {
		// The status travels as its enum name string, so a receiver gets it back with
		// Status.valueOf.
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.lanvirel.batringtones.sounds.extra.STATUS", status.name());
		statusIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILE", url);
		sendBroadcast(statusIntent);
	}
	
	final void broadcastError() {
		// Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no specific
		// message or file is at hand.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	final void broadcastCancelled(String file) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", file);
		sendBroadcast(cancelledIntent);
	}

	/*
	 * Cache Save / Load
	 */
	
	final void saveCache(String file) {
		// Skips null or empty names, a missing map and a name already being saved; e.g. two
		// SAVE_CACHE intents in a row for the default file start one AudioCacheSaver, and the next
		// is accepted only after SAVED, CANCELLED or ERROR clears savingFile.
		if (file != null && file.length() > 0
				&& cache != null && !file.equals(savingFile)) {
			Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
			// The map itself goes into the intent as a Parcelable extra, and the cast throws if
			// the delegate is not an AudioCacheMap.
			saveCacheIntent.putExtra("com.lanvirel.batringtones.sounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveCacheIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", file);
			saving = true;
			// Recorded so the saver receiver can match its result by file name and ignore results
			// for other files.
			savingFile = file;
			startService(saveCacheIntent);
		}
	}

	final void loadCache(String file) {
		if (file != null && file.length() > 0
				&& cache != null && !file.equals(loadingFile)) {
			Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
			loadCacheIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", file);
			loading = true;
			loadingFile = file;
			startService(loadCacheIntent);
			// Clearing the pending name once it is launched stops the save receivers from starting
			// the same load a second time.
			if (file.equals(pendingLoadFile))
				pendingLoadFile = "";
		}
	}

	/*
	 * Download
	 */
	
	public final boolean download(String url, boolean overwrite, boolean play) {
		boolean result = false;
		if (cache != null && url != null && url.length() > 0) {
			// A cached entry whose file is gone falls through to a new download
			if (!overwrite && cache.isCached(url)) {
				String localPath = cache.getLocalPath(url);
				File check = new File(localPath);
				// If the file still exists, the entry is marked READY and ALREADY_IN_CACHE is
				// broadcast with the same extras a finished download carries; the method returns
				// true without using the network.
				if (check.exists()) {
					cache.setStatus(url, Status.READY);

					Intent confirmIntent = new Intent();
					confirmIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
					confirmIntent.addCategory(Intent.CATEGORY_DEFAULT);
					confirmIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI", url);
					confirmIntent.putExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH", localPath);
					confirmIntent.putExtra("com.lanvirel.batringtones.sounds.extra.AUTOPLAY", play);
					sendBroadcast(confirmIntent);
					return true;
				}
			}
			// Without connectivity nothing is queued, the status is left unchanged and the method
			// returns false.
			if (Connectivity.isAvailable()) {
				cache.setStatus(url, Status.QUEUED);
				// The cache directory is created before a path inside it is generated; the mkdirs
				// result is not checked.
				File cacheLocation = new File(cache.getCachePath());
				cacheLocation.mkdirs();
				// A fresh path is generated for each request and stored in the map; TO_PATH then
				// reads it back from the map.
				String localPath = cache.generatePath(url);
				cache.setFilePath(url, localPath);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI", url);
				downloaderIntent.putExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH", cache.getLocalPath(url));
				downloaderIntent.putExtra("com.lanvirel.batringtones.sounds.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.lanvirel.batringtones.sounds.extra.AUTOPLAY", play);
				downloaderIntent.putExtra("com.lanvirel.batringtones.sounds.extra.OVERWRITE", overwrite);
				ArrayList<String> invalid_mime_types = new ArrayList<String>();
				invalid_mime_types.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.lanvirel.batringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES", invalid_mime_types);
				startService(downloaderIntent);
				// True only means the download was handed to FileDownloader; the outcome arrives
				// later through FileDownloaderReceiver.
				result = true;
			}
		}
		return result;
	}

	/*
	 * Delete cache files
	 */
	
	public final boolean deleteCachedFile(final String url) {
		// Returns true as soon as the entry counts as cached, before the deletion outcome is
		// known; a null or empty URL, a missing map or an uncached entry gives false.
		boolean result = false;
		if (cache != null && url != null && url.length() > 0) {
			if (cache.isCached(url)) {
				result = true;
				final String localPath = cache.getLocalPath(url);
				if (localPath != null && localPath.length() > 0) {
					File check = new File(localPath);
					if (check.exists()) {
						// Deletion runs through AsyncDeleter; on success onComplete marks the
						// entry unavailable and READY and broadcasts DELETED, otherwise it
						// broadcasts ERROR with a localized message naming the path.
						final AsyncDeleter asyncDeleter = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean status) {
								if (status) {
									cache.setAvailable(url, false);
									cache.setStatus(url, Status.READY);
									
									Intent deletedIntent = new Intent();
									deletedIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.DELETED");
									deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deletedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI", url);
									deletedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH", localPath);
									sendBroadcast(deletedIntent);
								} else {
									Intent deleteErrorIntent = new Intent();
									deleteErrorIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR");
									deleteErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deleteErrorIntent.putExtra("com.lanvirel.batringtones.sounds.extra.ERROR_MESSAGE",
											getString(R.string.unable_to_delete_file, localPath));
									deleteErrorIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILE", url);
									sendBroadcast(deleteErrorIntent);
								}
							}
						});
						asyncDeleter.execute(localPath);
					} else {
						cache.setAvailable(url, false);
						cache.setStatus(url, Status.READY);
					}
				}
			}
		}
		return result;
	}

	/*
	 * Cache
	 */
	
	@Override
	public final String getCachePath() {
		return (cache != null) ? cache.getCachePath() : "";
	}

	@Override
	public final CacheItem getItem(String url) {
		return (cache != null) ? cache.getItem(url) : CacheItem.empty();
	}

	/*
	 * Service lifecycle
	 */

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a ServiceBinder wrapping this instance, so they can call its
		// public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Connectivity gets the application context here, before any download calls
		// Connectivity.isAvailable.
		Connectivity.context = getApplicationContext();
		// A missing map, or the shared EMPTY one, is replaced with a new map so that writes have
		// somewhere to go.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		// The same listener is installed again after a load, because the loaded map replaces this
		// one and does not carry this listener.
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String url, Status status) {
				broadcastStatusChange(url, status);
				if (listener != null)
					listener.onStatusChanged(url, status);
			}
		});
		
		// Each receiver is registered only while its field is null and is not exported, so
		// broadcasts from other apps do not reach it; registering the saver and loader receivers
		// also resets their in-flight state.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerReceiver(downloaderReceiver, filter, RECEIVER_NOT_EXPORTED);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerReceiver(saverReceiver, filter, RECEIVER_NOT_EXPORTED);
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerReceiver(loaderReceiver, filter, RECEIVER_NOT_EXPORTED);
			loading = false;
			loadingFile = "";
		}
	}

	@Override
	public void onDestroy() {
		// The fields are nulled after unregistering so a later onCreate registers fresh receivers.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// savingFile was just reset to empty, so the in-flight check cannot block this save of the
		// loaded file.
		saveCache(loadedFile);

		// The listener is detached before the map is dropped, so the map no longer calls back into
		// this service.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM fall into empty branches, and any other action is ignored.
		final String action = intent.getAction();
		if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.START")) {
		} else if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.SAVE_CACHE")) {
			String requestedFile = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
			// A missing or empty filename falls back to the default cache file name; the load
			// branch does the same.
			if (requestedFile == null || requestedFile.length() == 0)
				requestedFile = "com.lanvirel.batringtones.sounds_cache.dat";
			saveCache(requestedFile);
		} else if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.LOAD_CACHE")) {
			String requestedFile = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
			if (requestedFile == null || requestedFile.length() == 0)
				requestedFile = "com.lanvirel.batringtones.sounds_cache.dat";
			loadCache(requestedFile);
		} else if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lanvirel.batringtones.sounds.extra.OVERWRITE", false);
			boolean play = intent.getBooleanExtra("com.lanvirel.batringtones.sounds.extra.AUTOPLAY", false);
			download(url, overwrite, play);
		} else if (action.equals("com.lanvirel.batringtones.sounds.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
			deleteCachedFile(url);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed while
		// no start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts; every branch
	 * ignores URLs that have no entry in the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			/*
			 * Downloading Progress Percentage
			 */
			if ("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from_uri = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri)) {
					final String to_path = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH");
					// Each progress broadcast sets DOWNLOADING again; no percent is read here.
					cache.setStatus(from_uri, Status.DOWNLOADING);
					Intent progressIntent = new Intent();
					progressIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.DOWNLOADING");
					progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
					progressIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI", from_uri);
					progressIntent.putExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH", to_path);
					sendBroadcast(progressIntent);
				}
			}

			/*
			 * Download Complete
			 */
			if ("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from_uri = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri)) {
					final String to_path = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH");
					// AUTOPLAY is read back from the downloader's broadcast and forwarded,
					// defaulting to false when absent.
					cache.setAvailable(from_uri, true);
					cache.setStatus(from_uri, Status.DOWNLOADED);
					final boolean play = intent.getBooleanExtra("com.lanvirel.batringtones.sounds.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI", from_uri);
					downloadedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.TO_PATH", to_path);
					downloadedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.AUTOPLAY", play);
					sendBroadcast(downloadedIntent);
				}
			}

			/*
			 * Download Cancelled
			 */
			else if ("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from_uri = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri)) {
					// A cancel only updates the status; any outside notice comes from the
					// STATUS_CHANGE the map listener sends.
					cache.setStatus(from_uri, Status.CANCELLED);
				}
			}

			/*
			 * Download Error
			 */
			else if ("com.lanvirel.batringtones.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from_uri = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && cache.hasItem(from_uri)) {
					cache.setStatus(from_uri, Status.ERROR);
					final String errormsg = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded with the URL when present; otherwise
					// broadcastError sends the generic form with an empty FILE.
					if (errormsg != null && errormsg.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.lanvirel.batringtones.sounds.extra.ERROR_MESSAGE", errormsg);
						errorIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILE", from_uri);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Accepts saver results only for the name held in savingFile; each of the three outcomes
	 * clears the save state and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			/*
			 * Saved
			 */
			if ("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", f);
					sendBroadcast(savedIntent);
					saving = false;
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						// The reset after loadCache also covers the case where loadCache refused,
						// e.g. the same name already loading, so the pending name is dropped
						// rather than retried.
						pendingLoadFile = "";
					}
				}
			}

			/*
			 * Cancelled
			 */
			else if ("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					broadcastCancelled(f);
					saving = false;
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}

			/*
			 * Error
			 */
			else if ("com.lanvirel.batringtones.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Accepts loader results only for the name held in loadingFile; each of the three outcomes
	 * clears the load state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			/*
			 * Loaded
			 */
			if ("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(loadingFile)) {
					// Recorded so onDestroy saves back to the file the map came from.
					loadedFile = f;
					// The loaded map replaces the current one entirely, so its listener has to be
					// installed again just below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.lanvirel.batringtones.sounds.extra.AUDIO_CACHE");
					if (f.equals(pendingLoadFile))
						pendingLoadFile = "";
					cache.setListener(new StatusListener() {
						@Override public void onStatusChanged(String url, Status status) {
							broadcastStatusChange(url, status);
							if (listener != null)
								listener.onStatusChanged(url, status);
						}
					});
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.lanvirel.batringtones.sounds.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.lanvirel.batringtones.sounds.extra.FILENAME", f);
					sendBroadcast(loadedIntent);
					loading = false;
					loadingFile = "";
				}
			}

			/*
			 * Cancelled
			 */
			else if ("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(loadingFile)) {
					broadcastCancelled(f);
					loading = false;
					loadingFile = "";
				}
			}

			/*
			 * Error
			 */
			else if ("com.lanvirel.batringtones.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String f = intent.getStringExtra("com.lanvirel.batringtones.sounds.extra.FILENAME");
				if (f != null && f.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
}
