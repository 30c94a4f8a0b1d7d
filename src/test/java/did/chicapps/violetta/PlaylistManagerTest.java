/*
 * Drives PlaylistManager's intent handling on the test thread and checks the broadcasts, the
 * shared loaded playlist and the persisted status for saving, loading, expanding and cancelling.
 * Each request is built by a helper and passed straight to onHandleIntent, then the result
 * broadcast is awaited by action and the collected intents cleared. Failures report their
 * PlaylistStatus by name in EXTRA_STATUS, on NOT_LOADED for a file that cannot be used or on ERROR
 * otherwise.
 */
package did.chicapps.violetta;

import static did.chicapps.violetta.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Rule
    public ResetSingletonsRule resetSingletons = new ResetSingletonsRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every field of the item and playlist is set so a save and load round trip can compare each
     * one.
     */
    private final Playlist playlist = new Playlist("pl-1",
            Collections.singletonList(new Playlist.Item("a.mp3", "A", "the first", "music")),
            "info", "meta", "/music", Collections.singletonMap("key", "value"));
    private ReceivedBroadcasts broadcasts;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        broadcasts = new ReceivedBroadcasts(context,
                BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED,
                BROADCAST_ERROR);
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // Clears the loaded playlist so each test starts with nothing loaded.
        setLoadedPlaylist(null);
    }

    /**
     * What the IntentService's worker thread does with each intent.
     */
    private Intent handle(Intent intent, String broadcast) throws InterruptedException {
        manager.onHandleIntent(intent);
        Intent result = broadcasts.await(broadcast);
        broadcasts.intents.clear();
        return result;
    }

    private Intent save(String filename) {
        return new Intent(ACTION_SAVE)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Max age 1 rejects a file saved 5 ms before as STALE, while 0 still lets a freshly saved file
     * load.
     */
    private Intent load(String filename, long maxAgeMillisecs) {
        return createLoadIntent(context, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
    }

    /**
     * All four resource ids point at the same framework array, so expanding adds one item per
     * entry in it; saving happens only when a filename is given.
     */
    private Intent expand(String saveFilename) {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveFilename != null)
                .putExtra(EXTRA_FILENAME, saveFilename);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        setLoadedPlaylist(playlist);
        handle(save("saved.json"), BROADCAST_PLAYLIST_SAVED);
        setLoadedPlaylist(null);

        Intent loaded = handle(load("saved.json", DEFAULT_MAX_AGE_MILLISECS),
                BROADCAST_PLAYLIST_LOADED);
        assertEquals("pl-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist result = getLoadedPlaylist();
        Playlist.Item item = result.items.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "the first", "music"), Arrays.asList(item.file, item.title, item.description, item.trackType));
        assertEquals(Arrays.asList("info", "meta", "/music", playlist.extras),
                Arrays.asList(result.info, result.meta, result.sourcePath, result.extras));
        // The loaded playlist is the very instance AudioService plays from, and FRESH is persisted
        // as the status.
        assertSame(result, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
    }

    @Test
    public void aPlaylistThatCannotBeUsedIsNotLoaded() throws Exception {
        setLoadedPlaylist(playlist);
        handle(save("old.json"), BROADCAST_PLAYLIST_SAVED);
        Thread.sleep(5);
        // Saved 5 ms earlier, the file is older than the 1 ms allowed.
        assertEquals("STALE", status(handle(load("old.json", 1), BROADCAST_PLAYLIST_NOT_LOADED)));
        assertEquals("NOT_FOUND", status(handle(load("none.json", 0), BROADCAST_PLAYLIST_NOT_LOADED)));
        // A truncated JSON object makes the file unreadable as a playlist.
        try (FileOutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals("ERROR_LOADING", status(handle(load("broken.json", 0), BROADCAST_PLAYLIST_NOT_LOADED)));
        // With no filename the failure comes as ERROR, not NOT_LOADED.
        assertEquals("ERROR_LOADING", status(handle(load(null, 0), BROADCAST_ERROR)));
        // None of these failures replaces the playlist already loaded.
        assertSame(playlist, getLoadedPlaylist());
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() throws Exception {
        setLoadedPlaylist(playlist);
        int entries = context.getResources().getStringArray(android.R.array.emailAddressTypes).length;
        manager.onHandleIntent(expand("expanded.json"));
        Intent expanded = broadcasts.await(BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("pl-1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist result = getLoadedPlaylist();
        // Expansion builds a new playlist: the first item is kept, one item per array entry
        // follows, and the original object keeps its single item.
        assertEquals(1 + entries, result.items.size());
        assertEquals("a.mp3", result.items.get(0).file);
        assertEquals(1, playlist.items.size());
        assertSame(result, AudioService.playlist);
        // SAVED follows EXPANDED because the request asked to save after expanding.
        broadcasts.await(BROADCAST_PLAYLIST_SAVED);

        handle(load("expanded.json", 0), BROADCAST_PLAYLIST_LOADED);
        assertEquals(1 + entries, getLoadedPlaylist().items.size());
    }

    @Test
    public void withNothingLoadedSavingAndExpandingFail() throws Exception {
        assertEquals("ERROR_SAVING", status(handle(save("nothing.json"), BROADCAST_ERROR)));
        // A failed save writes no file.
        assertFalse(context.getFileStreamPath("nothing.json").exists());
        assertEquals("ERROR_EXPANDING", status(handle(expand(null), BROADCAST_ERROR)));
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void cancelEndsTheLoadOrExpansion() throws Exception {
        setLoadedPlaylist(playlist);
        handle(save("cancel.json"), BROADCAST_PLAYLIST_SAVED);
        // One cancel, sent through onStartCommand before either request is handled, ends both the
        // load and the expansion that follow.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        assertEquals("CANCELLED_LOADING", status(handle(load("cancel.json", 0), BROADCAST_ERROR)));
        assertEquals("CANCELLED_EXPANDING", status(handle(expand(null), BROADCAST_ERROR)));
        // Cancelled requests leave the loaded playlist as it was.
        assertSame(playlist, getLoadedPlaylist());
    }

    @Test
    public void theStatusQueriesAnswerFromThePersistedStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Each status is written to the preferences file by name, as the manager reads it.
            context.getSharedPreferences(PREF_FILE, 0).edit()
                    .putString(PREF_STATUS, status.name()).commit();
            assertEquals(status, readStatus(context));
            // isExpanding holds only for EXPANDING; the two combined queries each hold for exactly
            // the pair of statuses named.
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(context));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    isLoadingOrExpanding(context));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    isSavingOrExpanding(context));
        }
    }
}
