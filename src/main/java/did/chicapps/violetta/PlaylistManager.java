/*
 * Handles playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND appends entries from string-array resources to the loaded
 * playlist and may save it, and SAVE writes the loaded playlist back. The current playlist lives
 * in a static field that outlives each service instance. Every status change goes both into a
 * field and into shared preferences, and the static query methods read the preferences copy.
 * CANCEL is handled on the main thread by flagging the running loader or expander.
 */
package did.chicapps.violetta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use ACTION_PREFIX while extras and the preferences file use PREFIX,
     * so the two sets of names differ.
     */
    private static final String PREFIX = "did.chicapps.violetta.";
    private static final String ACTION_PREFIX = "did.chicapps.violetta.Audioplayer_1591620955_3ef1b37764.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Every result broadcast carries CATEGORY_DEFAULT along with one of these actions.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * ERROR broadcasts carry EXTRA_STATUS with the failing status, plus the filename or playlist
     * id when known.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = PREFIX + "PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Read with getLongExtra, so a value stored as an int under this name is not found and the
     * default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * These four int extras name the string-array resources read during EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * A single preference entry holds the last status for all service instances and callers.
     */
    public static final String PREF_FILE = PREFIX + "Audioplayer_1591620955_3ef1b37764.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is int arithmetic, and it fits well below
     * Integer.MAX_VALUE.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours


    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN in each new instance, even if a different value is persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is static, so the playlist outlives the service instance, which stops itself once its
     * queue is empty. EXPAND and SAVE read it from here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by CANCEL and never reset within this instance.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; null until then.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The intent names both the action and this service class, so only this service receives
        // it.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // result stays null on every path except a valid load that is not stale.
        Playlist result = null;
        // A new loader for each request, kept in the volatile field so onStartCommand and
        // onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before reading, so the age runs from the file's savedAt to the
            // start of the load.
            long time = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader was cancelled during load, no playlist and no status come from here;
            // onHandleIntent then reports CANCELLED_LOADING.
            if (loader.isValid() && loader.state != Playlist.PlaylistLoader.State.DIRTY) {
                long age = time - loader.loadedAt;
                // A negative age means loadedAt lies after the current time, and that counts
                // as stale. With the default max age, an age of 90,000,000 ms exceeds
                // 86,400,000 and gives STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The new playlist is returned and also handed to AudioService.
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gives NOT_FOUND and a null result.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // Unreadable or malformed files, including JSON errors that load rethrows as
            // IOException, end as ERROR_LOADING.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * valueOf throws if the stored string is not a PlaylistStatus name. saveStatus only ever
     * writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status has ever been saved.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING
        // through the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a DIRTY loader and kept in the field; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves the extra out.
        broadcastError(filename, null);
    }

    /**
     * Every status change must go through here. The static is...() queries read only the persisted
     * copy, not the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is written before the preference, so a broadcastError right after this call
        // reports the new status.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Sent only after the file was written and closed without error, with the filename that
        // was written.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers set the error status before broadcasting.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The playlist from the latest load, expansion or setLoadedPlaylist; null before any of them.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These report the last persisted status. That value can come from a service instance that has
     * already stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // This must happen before any intent is handled, because every broadcast goes through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while status is SAVING. Only LOADING or WAITING loaders are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.State.LOADING
                    || loader.state == Playlist.PlaylistLoader.State.WAITING) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // An expander that has finished or was already cancelled is left alone.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.State.EXPANDING
                    || expander.state == Playlist.PlaylistExpander.State.WAITING) {
                expander.cancel();
            }
        }
        // IntentService's onDestroy quits its worker looper, so requests still in the queue are
        // not handled.
        super.onDestroy();
    }

    /**
     * @param intent the intent that contains the work to be done in a background thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A missing or empty filename is reported as ERROR_LOADING without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancelled flag is set on the main thread by onStartCommand while loading
                    // runs here. It is checked only after loadPlaylist returns.
                    if (cancelled || (loader != null && !loader.isValid())
                            || (expander != null && expander.isCancelled())) {
                        // The condition above counts three signals: the cancelled flag, a loader
                        // marked CANCELLED, or an expander still cancelled from an earlier EXPAND
                        // in this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING, and the NOT_LOADED
                // broadcast carries that status.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is assigned before broadcasting, so receivers
                    // calling getLoadedPlaylist already see it.
                    loadedPlaylist = playlist;
                    // Receivers get the filename and playlist id and fetch the playlist itself
                    // from getLoadedPlaylist.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding reports true for the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier successful load or from
                // setLoadedPlaylist. Otherwise it reports ERROR_EXPANDING with no id.
                Playlist currentPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                if (currentPlaylist != null) {
                    // Kept so that the error broadcasts below can name the playlist even when
                    // expansion fails.
                    String playlistId = currentPlaylist.id;
                    // A missing id defaults to 0, which is not a valid resource id, so
                    // getStringArray would throw. Callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean save = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the work starts, so
                            // CANCEL on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.meta);
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's items, info,
                            // sourcePath and extras. The resource arrays are then added
                            // through withEntries.
                            expander.items = currentPlaylist.items;
                            expander.info = currentPlaylist.info;
                            expander.sourcePath = currentPlaylist.sourcePath;
                            expander.extras = currentPlaylist.extras;
                            // withEntries copies the seeded list before appending, so the current
                            // playlist's items are untouched, and build keeps the old id and meta.
                            newPlaylist = expander.withEntries(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // build does not check for cancellation, so it is checked here; a cancelled
                    // result is dropped and the static playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast
                        // goes out.
                        loadedPlaylist = newPlaylist;
                        // The expanded playlist keeps the id of the playlist it was built from.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Saving runs after the EXPANDED broadcast. Status then moves to
                        // SAVING and ends at SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, saveFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The static playlist is saved as it now stands, that is, as the latest load,
                // expansion or setLoadedPlaylist left it.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here on the main thread. onHandleIntent would only receive
        // CANCEL after the running request had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // These writes happen on the main thread while onHandleIntent may be in the middle of
            // a request; the worker notices them at its next check.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels an expander that is expanding or waiting.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
