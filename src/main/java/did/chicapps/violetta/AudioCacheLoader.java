/*
 * Loads a saved audio cache map from the app's private files on the IntentService worker thread
 * and registers it with AudioCacheService. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater also uses the static load, to
 * read a cache file directly when no map is registered under that name.
 */
package did.chicapps.violetta;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named by EXTRA_FILENAME into a new map and registers it under that name
 * (AudioCacheService.putCache).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		// The map gets the default capacity and no delete listener, so anything evicted while
		// loading is reported to no one.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			cache.load(in);
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown status in " + filename, e);
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCache(filename, load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// MERGE_AND_DELETE is passed back unchanged, or as false when absent, so the receiver
		// knows what to do with the loaded map.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("did.chicapps.violetta.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename)
				.putExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", intent.getBooleanExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", false)));
	}
}
