/*
 * Manages a cache of downloaded audio files for the app, with one cache map active at a time and
 * more kept in a static registry by cache filename. Work is handed off by intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their results
 * return as local broadcasts, which four inner receivers turn into cache status updates and this
 * service's own AudioCache broadcasts. Each download raises activeDownloads and keeps the service
 * in the foreground; when the count falls to zero, the cache is saved if it changed and the
 * foreground notification is removed. savingFile and loadingFile make repeat save or load requests
 * for the same file do nothing until the running one reports back.
 */
package did.chicapps.violetta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service that implements AudioCacheListener on top of the current
 * AudioCacheMap. Its item getters and setters fall back to empty values or do nothing while cache
 * is null, which it is after onDestroy.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Static, so the maps outlive any one service instance. It stays null until the first putCache
	 * call creates it, which is why getCache checks for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps; // filename => cacheMap

	/**
	 * The capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Handles AudioCacheSaver results. It acts only when the broadcast filename equals savingFile,
	 * so late results from an earlier save are ignored. Each outcome clears savingFile and then
	 * loads pendingFilename if that is set.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("did.chicapps.violetta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					// Together with lastChangeTime this drives hasChangedSinceSave(): a save
					// started after the last change means no further save is needed.
					lastSaveTime = saveStartTime;
					// The result is rebroadcast under this service's own action, so listeners need
					// to watch only the AudioCache actions.
					broadcastManager.sendBroadcast(new Intent()
								.setAction(ACTION_SAVED)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(EXTRA_FILENAME, filename));
					// Clearing savingFile lets startSaver accept this same filename again.
					savingFile = "";
					// A non-empty pendingFilename is loaded only after the save has ended. It is
					// cleared here because load() clears it only when the name matches.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("did.chicapps.violetta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("did.chicapps.violetta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						load(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in one of two modes. In MERGE_AND_DELETE mode, a map loaded
	 * for another file is folded into the current cache and that file is removed. In the normal
	 * mode, only results for the current file or the file being loaded are acted on.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("did.chicapps.violetta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Example: currentFilename is "a" and "b" loads with the merge flag. The map
					// for "b" gets the current map merged into it, becomes cache, and is stored
					// under "a". The "b" file is then deleted, "notfound_b" is set in preferences,
					// and "b" is dropped from cacheMaps.
					if (intent.getBooleanExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and delete its file
						boolean ok = false;
						// When the loaded file is the current one, nothing is merged, ok stays
						// false and nothing is broadcast.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap cache = getCache(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = cacheStatusListener;
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
									cache.merge(AudioCacheService.this.cache);
								}
								AudioCacheService.this.cache = cache;
								// Registering the combined map under currentFilename means the
								// next save of the current file writes the merged entries.
								putCache(currentFilename, AudioCacheService.this.cache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete runs asynchronously and its result is ignored;
									// the registry and preferences are updated whether or not it
									// succeeds.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override public void onComplete(boolean deleted) {}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								cacheMaps.remove(filename);
								ok = true;
							}
						}
						if (ok) {
							// Raising lastChangeTime makes hasChangedSinceSave() true, so the
							// merged map is written by the next saveIfChanged().
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrentFile(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						loadingFile = "";
					}
				}
			} else if ("did.chicapps.violetta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("did.chicapps.violetta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("did.chicapps.violetta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-mode loads are ignored and do not touch loadingFile.
				if (!intent.getBooleanExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, keyed by source URL in EXTRA_KEY. Only keys still in
	 * pendingDownloads lower activeDownloads. SAVED is rebroadcast as DOWNLOADED in every case.
	 */
	@SuppressWarnings("WeakerAccess")
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("did.chicapps.violetta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					// The PendingIntent given to download() travels through the downloader and
					// updater and is sent here. A cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("did.chicapps.violetta.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The key is removed from the pending set first, and the set is nulled when it
					// becomes empty. The counter then drops; at zero or below it is reset to 0, a
					// save runs if needed, and the notification is removed.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("did.chicapps.violetta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("did.chicapps.violetta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. cached is true when the download was started for the
	 * current cache file, because download() stamps currentFilename on the intent. Other downloads
	 * are acted on only if the current map already contains the URL. onDestroy unregisters this
	 * receiver before it nulls cache.
	 */
	@SuppressWarnings("WeakerAccess")
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("did.chicapps.violetta.extra.AUDIO_CACHE_FILENAME");
			boolean cached = (filename != null && filename.equals(currentFilename));
			if ("did.chicapps.violetta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
				// Marking the URL pending here means a download started elsewhere for this cache
				// is also counted when its result arrives. ArraySet ignores a URL that download()
				// has already added.
				if (sourceUrl != null && sourceUrl.length() > 0 && (cached || cache.contains(sourceUrl))) {
					String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(sourceUrl, CacheItem.CacheStatus.DOWNLOADING);
					addPending(sourceUrl);
					broadcastManager.sendBroadcast(new Intent()
							.setAction(ACTION_DOWNLOADING)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_FROM_URI, sourceUrl)
							.putExtra(EXTRA_TO_PATH, destinationPath));
				}
			}
			if ("did.chicapps.violetta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (sourceUrl != null && sourceUrl.length() > 0) {
					if (cached || cache.contains(sourceUrl)) {
						String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The flag is set before the status becomes DOWNLOADED, so anyone reacting
						// to the status change sees the file as present.
						cache.setFlag(sourceUrl, true);
						cache.setStatus(sourceUrl, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("did.chicapps.violetta.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// This must be read before the URL leaves pendingDownloads. Otherwise
						// isPending would already be false and the counter would never drop for a
						// download from another cache.
						boolean broadcastToActivity = (cached || isPending(sourceUrl));
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// DOWNLOADED is broadcast for every matching download, but the counter
						// moves only for current-cache or pending ones.
						broadcastDownloaded(sourceUrl, destinationPath);
						if (broadcastToActivity) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Both branches can run for one broadcast: the current map may contain the URL
					// while the download belongs to another cache file. In that case the updater
					// also records it in that file.
					if (!cached) {
						// the download belongs to another cache file: let the updater record it there
						String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && sourceUrl != null && sourceUrl.length() > 0 && destinationPath != null && destinationPath.length() > 0) {
							// AudioCacheUpdater is started as a foreground service with
							// SET_DOWNLOADED. It reports back through AudioCacheUpdaterReceiver.
							Intent updaterIntent = new Intent("did.chicapps.violetta.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// The downloader's extras are copied; the explicit puts after this
							// take precedence over them.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("did.chicapps.violetta.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra(EXTRA_KEY, sourceUrl);
							updaterIntent.putExtra(EXTRA_PATH, destinationPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("did.chicapps.violetta.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (sourceUrl != null && sourceUrl.length() > 0 && (cached || cache.contains(sourceUrl))) {
					// Both sizes default to 0 when missing and are narrowed to int for
					// setProgress.
					long progress = intent.getLongExtra("did.chicapps.violetta.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("did.chicapps.violetta.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					// Only the last path segment is shown. Example: "/data/files/song.mp3" becomes
					// "song.mp3". A backslash is tried only when there is no slash, and a path
					// with neither is shown whole.
					if (filePath != null) {
						fileName = filePath;
						int i = fileName.lastIndexOf('/');
						if (i < 0) {
							i = fileName.lastIndexOf('\\');
						}
						if (i >= 0) {
							fileName = fileName.substring(i + 1);
						}
					}
					// The shared builder is changed in place, so its text and progress carry over
					// into later notifications until download() resets the text.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
					// Uses the same id as startForeground, so the ongoing foreground notification
					// is updated instead of a new one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("did.chicapps.violetta.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (sourceUrl != null && sourceUrl.length() > 0 && (cached || cache.contains(sourceUrl))) {
					// The item is marked CANCELLED even when it is not counted. Like the other
					// results, only current-cache or pending downloads release the counter.
					cache.setStatus(sourceUrl, CacheItem.CacheStatus.CANCELLED);
					if (cached || isPending(sourceUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("did.chicapps.violetta.FileDownloader.broadcast.ERROR".equals(action)) {
				String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
				if (sourceUrl != null && sourceUrl.length() > 0 && (cached || cache.contains(sourceUrl))) {
					cache.setStatus(sourceUrl, CacheItem.CacheStatus.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// The downloader's message is sent in EXTRA_FILE. broadcastErrorMessage, by
					// contrast, puts the message in EXTRA_ERROR_MESSAGE and the name in
					// EXTRA_FILE.
					if (message != null && message.length() > 0) {
						broadcastManager.sendBroadcast(new Intent()
								.setAction(ACTION_ERROR)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(EXTRA_FILE, message));
					} else {
						broadcastError();
					}
					if (cached || isPending(sourceUrl)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(sourceUrl);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Also serves as the SharedPreferences file name used by markNotFound.
	 */
	private static final String PREF_PREFIX = "AudioCacheService";

	/**
	 * Empty or null filenames are ignored. A null cache removes the entry instead of storing null,
	 * which ConcurrentHashMap would reject.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before the first putCache call, or when no map is registered
	 * under that name.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}
	/**
	 * Writes "notfound_" plus the filename as true. apply() commits in the background, so a read
	 * made right after may not yet see it on disk.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private final static int DEFAULT_CACHE_SIZE = 1024;
	/**
	 * The AudioCache broadcast actions are sent by this service via LocalBroadcastManager with
	 * CATEGORY_DEFAULT. Receivers must add that category to their filters.
	 */
	static final String ACTION_SAVED = "did.chicapps.violetta.AudioCache.broadcast.SAVED";
	static final String ACTION_CANCELLED  = "did.chicapps.violetta.AudioCache.broadcast.CANCELLED";
	static final String ACTION_ERROR = "did.chicapps.violetta.AudioCache.broadcast.ERROR";
	static final String ACTION_LOADED = "did.chicapps.violetta.AudioCache.broadcast.LOADED";
	public static final String ACTION_DOWNLOADING  = "did.chicapps.violetta.AudioCache.broadcast.DOWNLOADING";
	static final String ACTION_DOWNLOADED  = "did.chicapps.violetta.AudioCache.broadcast.DOWNLOADED";
	static final String ACTION_ALREADY_IN_CACHE  = "did.chicapps.violetta.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DELETED  = "did.chicapps.violetta.AudioCache.broadcast.DELETED";
	static final String ACTION_STATUS_CHANGE  = "did.chicapps.violetta.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * The AudioCache.action values are commands read by onStartCommand. SET_ITEM is accepted but
	 * does nothing.
	 */
	static final String ACTION_START = "did.chicapps.violetta.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "did.chicapps.violetta.AudioCache.action.SET_ITEM";
	static final String ACTION_LOAD_CACHE = "did.chicapps.violetta.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SAVE_CACHE = "did.chicapps.violetta.AudioCache.action.SAVE_CACHE";
	static final String ACTION_DELETE = "did.chicapps.violetta.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD = "did.chicapps.violetta.AudioCache.action.DOWNLOAD";
	/**
	 * Extra keys shared with the downloader, loader, saver and updater services, as well as with
	 * broadcast listeners.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "did.chicapps.violetta.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "did.chicapps.violetta.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "did.chicapps.violetta.extra.TO_PATH";
	public static final String EXTRA_STATUS = "did.chicapps.violetta.extra.STATUS";
	public static final String EXTRA_FILE = "did.chicapps.violetta.extra.FILE";
	public static final String EXTRA_FILENAME = "did.chicapps.violetta.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "did.chicapps.violetta.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "did.chicapps.violetta.extra.OVERWRITE";
	public static final String EXTRA_KEY = "did.chicapps.violetta.extra.KEY";
	public static final String EXTRA_PATH = "did.chicapps.violetta.extra.PATH";

	/**
	 * Assigned in onCreate. Every broadcast helper and every receiver registration depends on it,
	 * so nothing may broadcast before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The cache file that cache belongs to. An empty string means none, in which case
	 * saveIfChanged does nothing because startSaver rejects empty names.
	 */
	String currentFilename = "";
	private String pendingFilename = "";
	/**
	 * Times in milliseconds. lastSaveTime takes saveStartTime, not the finish time, so a change
	 * made during a save still counts. Example: a save starts at 100, a change comes at 150 and
	 * the save finishes at 200; lastSaveTime becomes 100, which is less than 150, so the cache
	 * still counts as changed.
	 */
	private long lastSaveTime, lastChangeTime, saveStartTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheListener.StatusListener statusListener;
	/**
	 * Each is "" when idle; onCreate sets them so the equals checks never meet null.
	 */
	private String savingFile, loadingFile;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Never left below 0. Each decrement clamps at 0, so stray extra results cannot push it
	 * negative.
	 */
	private int activeDownloads;
	/**
	 * Null whenever empty. Every removal nulls it when the last URL leaves, and isPending treats
	 * null as empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each call counts one more active download, and the count falls as results arrive. It is
	 * called for every download() that is not already pending; one that returns early takes its
	 * count back.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and reused. Its title, icon and ongoing flag are shared by the foreground and
	 * progress notifications. The channel id "audio_cache" must match the channel created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPending(String sourceUrl) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(sourceUrl);
	}

	/**
	 * Strictly greater, so a change made in the same millisecond as the save start counts as
	 * saved.
	 */
	private boolean hasChangedSinceSave() {
		return  (lastChangeTime > lastSaveTime);
	}

	private void broadcastAlreadyInCache(String sourceUrl, String destinationPath) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_ALREADY_IN_CACHE)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, sourceUrl)
				.putExtra(EXTRA_TO_PATH, destinationPath));
	}

	final void broadcastDeleted(String sourceUrl, String destinationPath) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_DELETED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, sourceUrl)
				.putExtra(EXTRA_TO_PATH, destinationPath));

	}

	/**
	 * A save of a file already being saved is ignored. The map is registered under filename before
	 * the saver starts, and saveStartTime is taken just before the start.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Always saves the current map, even when filename differs from currentFilename, in which case
	 * that map is also registered under the other name.
	 */
	final void save(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Uses startService, unlike the saver, which is started as a foreground service. A second load
	 * of the file already loading is ignored until a loader result clears loadingFile.
	 */
	final void load(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	final void broadcastError() {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILE, ""));
	}

	final void broadcastErrorMessage(String filename, String message) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,message)
				.putExtra(EXTRA_FILE, filename));
	}

	final void broadcastLoaded(String filename) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
	}

	final void broadcastCancelled(String filename) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename));
	}

	final void broadcastDownloaded(String sourceUrl, String destinationPath) {
		broadcastManager.sendBroadcast(new Intent()
				.setAction(ACTION_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FROM_URI, sourceUrl)
				.putExtra(EXTRA_TO_PATH, destinationPath));
	}

	/**
	 * Writes the current map to currentFilename only when lastChangeTime is newer than
	 * lastSaveTime.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cache);
		}
	}

	public final String getCacheDirectory() {
		return (cache != null) ? cache.getDirectory() : "";
	}

	/**
	 * Returns true once the item has a file, network is available, and the delete has been started
	 * or the item reset. The delete itself finishes later in the callback. If the file is already
	 * gone, flag and status are reset without a DELETED broadcast.
	 */
	public final boolean deleteCached(final String filename) {
		if (cache != null && filename != null && filename.length() > 0 && ConnectivityUtil.isAvailable() && cache.hasFile(filename)) {
			final String path = cache.getPath(filename);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override public void onComplete(boolean success) {
							if (success) {
								cache.setFlag(filename, false);
								cache.setStatus(filename, CacheItem.CacheStatus.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					cache.setFlag(filename, false);
					cache.setStatus(filename, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Given to every map this service creates or adopts, so a deletion done by the map itself is
	 * reported like deleteCached's own.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@SuppressWarnings("Convert2Lambda")
		@Override
		public void onDeleted(final String filename, final String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in source order, so deleteListener above is already set when this map
	 * is built. Moving this line above it would pass null.
	 */
	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	@Override
	public final boolean queueDownload(String sourceUrl) {
		return download(sourceUrl, false, false, null);
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean download(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
		if (isPending(sourceUrl)) {
			return true;
		}
		showForeground(getNotificationBuilder().setContentText("").build());
		if (cache != null && sourceUrl != null && sourceUrl.length() > 0) {
			// Unless overwrite is set, an existing file ends the request as READY with an
			// ALREADY_IN_CACHE broadcast. If the map lists the file but it is missing on disk, the
			// download goes ahead.
			if (!overwrite && cache.hasFile(sourceUrl)) {
				String destinationPath = cache.getPath(sourceUrl);
				File file = new File(destinationPath);
				if (file.exists()) {
					cache.setStatus(sourceUrl, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(sourceUrl, destinationPath);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				// The filename is stored on the item before getPath is called below, so the
				// destination path includes it. The result of mkdirs is not checked.
				cache.setStatus(sourceUrl, CacheItem.CacheStatus.QUEUED);
				File dir = new File(cache.getDirectory());
				dir.mkdirs();
				String filename = cache.makeFilename(sourceUrl);
				cache.setFilename(sourceUrl, filename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, sourceUrl);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(sourceUrl));
				intent.putExtra("did.chicapps.violetta.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("did.chicapps.violetta.extra.AUTOPLAY", autoPlay);
				// Stamps the cache file this download belongs to. FileDownloaderReceiver compares
				// it with currentFilename to tell whether the result is for the active cache.
				intent.putExtra("did.chicapps.violetta.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("did.chicapps.violetta.extra.TIMESTAMP",System.currentTimeMillis());
				if (pendingIntent != null) {
					intent.putExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// The downloader always gets false here; the overwrite argument only decides
				// whether the existing-file shortcut above is skipped.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("did.chicapps.violetta.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				// Added after the service start. The later DOWNLOADING broadcast adds it again,
				// which the set ignores.
				addPending(sourceUrl);
				return true;
			}
		}
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	final boolean isPending(String sourceUrl) {
		return (pendingDownloads != null && sourceUrl != null && pendingDownloads.contains(sourceUrl));
	}

	/**
	 * Falls back to CacheItem.empty() when cache is null.
	 */
	@Override
	public final CacheItem getCacheItem(String sourceUrl) {
		return (cache != null) ? cache.getItem(sourceUrl) : CacheItem.empty();
	}

	@Override
	public final boolean isItemPresent(String sourceUrl) {
		return (cache != null) && cache.contains(sourceUrl);
	}

	@Override
	public final boolean hasItemFile(String sourceUrl) {
		return (cache != null) && cache.hasFile(sourceUrl);
	}

	@Override
	public final String getItemPath(String sourceUrl) {
		return (cache != null) ? cache.getPath(sourceUrl) : "";
	}


	@SuppressWarnings("WeakerAccess")
	@Override
	public final String getItemName(String sourceUrl) {
		return (cache != null) ? cache.getName(sourceUrl) : "";
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public final void setItemProgress(String sourceUrl, int downloaded, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setProgress(sourceUrl, downloaded, status);
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public final void setItemSize(String sourceUrl, int size) {
		if (cache != null)
			cache.setSize(sourceUrl, size);
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	public final void setItemStatus(String sourceUrl, CacheItem.CacheStatus status) {
		if (cache != null)
			cache.setStatus(sourceUrl, status);
	}

	@Override
	public final void setItemFlag(String sourceUrl, boolean flagged) {
		if (cache != null)
			cache.setFlag(sourceUrl,flagged);
	}

	@SuppressWarnings("WeakerAccess")
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			this.cache.statusListener = cacheStatusListener;
			putCache(filename, this.cache);
			load(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			if (merge && this.cache != null && cache != this.cache) {
				cache.merge(this.cache);
			}
			this.cache = cache;
		}
		currentFilename = filename;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// create the notification channel (required for Android Oreo and higher)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or shared EMPTY map, so the status listener below is never attached
		// to AudioCacheMap.EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("did.chicapps.violetta.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("did.chicapps.violetta.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("did.chicapps.violetta.FileDownloader.broadcast.PROGRESS");
			filter.addAction("did.chicapps.violetta.FileDownloader.broadcast.CANCELLED");
			filter.addAction("did.chicapps.violetta.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("did.chicapps.violetta.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("did.chicapps.violetta.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("did.chicapps.violetta.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("did.chicapps.violetta.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("did.chicapps.violetta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("did.chicapps.violetta.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("did.chicapps.violetta.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("did.chicapps.violetta.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("did.chicapps.violetta.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("did.chicapps.violetta.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				save(filename);
			}
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			load(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			download(intent.getStringExtra(EXTRA_FROM_URI),intent.getBooleanExtra(EXTRA_OVERWRITE,false),
					intent.getBooleanExtra("did.chicapps.violetta.extra.AUTOPLAY",false),intent.getParcelableExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT"));
		} else if (action.equals(ACTION_DELETE)) {
			deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each status change raises lastChangeTime, which makes the next saveIfChanged write the
	 * cache. It also rebroadcasts the change with the status enum's name and forwards it to
	 * statusListener when that is set.
	 */
	private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
		@SuppressWarnings("Convert2Lambda")
		@Override public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastManager.sendBroadcast(new Intent()
					.setAction(ACTION_STATUS_CHANGE)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_STATUS, status.name())
					.putExtra(EXTRA_FILE, filename));
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
}
