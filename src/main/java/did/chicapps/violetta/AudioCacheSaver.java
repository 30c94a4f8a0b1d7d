/*
 * Saves a registered audio cache map to the app's private files on the worker thread while running
 * as a foreground service. It then broadcasts an action ending in SAVED or ERROR, with the
 * filename. AudioCacheUpdater reuses the static save and showNotification. The map's own lock is
 * held for the whole write, so the map cannot change partway through.
 */
package did.chicapps.violetta;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.getCache) to the app's file
 * of that name. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService goes to the foreground as it starts.
	 */
	static void showNotification(Service service) {
		// Both services use the same notification id, so they share one notification rather than
		// adding another.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces any earlier file, and try-with-resources closes it even when save
		// throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			cache.save(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every start before the intent is queued, so
		// each startForegroundService call is answered at once, not after earlier work.
		showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// If no map is registered under the name, the result is ERROR and the file is left
		// untouched.
		if (cache != null) {
			try {
				save(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("did.chicapps.violetta.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
