/*
 * Marks one item of a named cache file as downloaded and writes the file back. It uses the
 * registered map when there is one and loads the file otherwise. The item's filename becomes the
 * last component of EXTRA_PATH, and its flag and DOWNLOADED status are set before saving. The
 * outcome is broadcast with an action ending in SAVED or ERROR.
 */
package did.chicapps.violetta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the current one, and saves it. Started with startForegroundService and action
 * AudioCacheUpdater.action.SET_DOWNLOADED.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("did.chicapps.violetta.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				// A map loaded here is not registered with AudioCacheService, so the change exists
				// only in the file written below. A missing file throws FileNotFoundException and
				// the result is ERROR.
				cache = AudioCacheLoader.load(this, filename);
			}
			// Only the file's name is kept; AudioCacheMap.getPath rebuilds the full path from its
			// own directory.
			cache.setFilename(key, new File(path).getName());
			cache.setFlag(key, true);
			// The status is set last, so a status listener on the map sees the filename and flag
			// already in place.
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.save(this, filename, cache);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the request's extras carry the autoplay extras on
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("did.chicapps.violetta.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
