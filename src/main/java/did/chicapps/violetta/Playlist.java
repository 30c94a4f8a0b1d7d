/*
 * An immutable playlist of items, id and details, with two helpers that produce one.
 * PlaylistLoader reads and writes a playlist as JSON in the app's private files. PlaylistExpander
 * starts from a loaded playlist's items and details and appends more. Each helper has a volatile
 * state that PlaylistManager can set to cancelled from another thread; the helpers check it only
 * at fixed points, so cancelling never interrupts I/O.
 */
package did.chicapps.violetta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its tracks and details. It is stored in the app's files as JSON.
 */
public class Playlist {

    /**
     * An immutable track entry; all four fields are required strings in the JSON file.
     */
    public static class Item {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Item(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final List<Item> items;
    public final String info;
    public final String meta;
    public final String sourcePath;
    public final Map<String, String> extras;

    Playlist(String id, List<Item> items, String info, String meta, String sourcePath, Map<String, String> extras) {
        this.id = id;
        // Copying first keeps later changes to the caller's list or map from showing through, and
        // the wrappers make the playlist's own views read-only.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.info = info;
        this.meta = meta;
        this.sourcePath = sourcePath;
        this.extras = Collections.unmodifiableMap(new HashMap<>(extras));
    }

    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the loader's playlist; if the loader holds none, this throws
        // NullPointerException, so call it only after a successful load.
        this(loader.playlist.id, loader.playlist.items, loader.playlist.info, loader.playlist.meta,
                loader.playlist.sourcePath, loader.playlist.extras);
    }

    /**
     * Reads and writes a playlist file of the app.
     */
    public static class PlaylistLoader {
        public enum State { DIRTY, WAITING, LOADING, LOADED, CANCELLED }

        /**
         * volatile so that a CANCELLED written on another thread is seen by the thread running
         * load.
         */
        public volatile State state;
        /** When the loaded playlist was written. */
        public long loadedAt;
        /**
         * Set by load or by the constructor that takes a playlist; save reads it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
            // WAITING until load runs.
            state = State.WAITING;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            // DIRTY marks a loader created to save a playlist it already holds.
            state = State.DIRTY;
        }

        /**
         * False once the loader has been cancelled: what it loaded is not to be used.
         */
        public boolean isValid() {
            return state != State.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            // The whole file is read into one array sized from its length. For a missing file,
            // FileInputStream throws FileNotFoundException, which callers handle apart from other
            // errors.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                // Required keys are id, items, extras and savedAt, plus the four strings of each
                // item; a missing one throws JSONException, which is rethrown as IOException.
                // info, meta and sourcePath may be absent and then load as null.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                List<Item> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new Item(item.getString("file"), item.getString("title"),
                            item.getString("description"), item.getString("trackType")));
                }
                Map<String, String> extras = new HashMap<>();
                // Every extras value is read as a string.
                JSONObject extrasJson = json.getJSONObject("extras");
                for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, extrasJson.getString(key));
                }
                playlist = new Playlist(json.getString("id"), items, json.optString("info", null),
                        json.optString("meta", null), json.optString("sourcePath", null), extras);
                // savedAt is the time save wrote the file; PlaylistManager compares it with the
                // current time to judge whether the playlist is stale.
                loadedAt = json.getLong("savedAt");
            } catch (JSONException e) {
                throw new IOException(filename + " is not a playlist", e);
            }
            // LOADED is set only if the state is still LOADING, so a CANCELLED set by another
            // thread during the read is kept.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any earlier file, and try-with-resources closes the stream
            // whatever happens.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (Item item : playlist.items) {
                    items.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // savedAt is taken at write time; load reads it back into loadedAt.
                JSONObject json = new JSONObject().put("id", playlist.id).put("items", items)
                        .put("info", playlist.info).put("meta", playlist.meta)
                        .put("sourcePath", playlist.sourcePath).put("extras", new JSONObject(playlist.extras))
                        .put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist from a loaded one's items and details, with entries added.
     */
    public static class PlaylistExpander {
        public enum State { WAITING, EXPANDING, EXPANDED, CANCELLED }

        public volatile State state = State.WAITING;
        /**
         * These fields are public so the caller can seed the expander with an existing playlist's
         * items, info, sourcePath and extras before calling withEntries.
         */
        public List<Item> items = new ArrayList<>();
        public String info;
        public String sourcePath;
        public Map<String, String> extras = new HashMap<>();
        private final String id;
        private final String meta;

        public PlaylistExpander(String id, String meta) {
            this.id = id;
            this.meta = meta;
        }

        /**
         * Adds one item per file; the arrays are parallel.
         */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a WAITING expander moves to EXPANDING; a cancelled one stays cancelled, and a
            // second call leaves EXPANDING as it is.
            if (state == State.WAITING) {
                state = State.EXPANDING;
            }
            // The list is copied before adding because the seeded list may be a playlist's
            // unmodifiable list, and adding to that directly would throw.
            items = new ArrayList<>(items);
            // Cancellation is checked before each item, so a cancel from another thread stops
            // adding partway and keeps the items already added. The other three arrays must be at
            // least as long as files; for example, 3 files with 2 titles throws
            // ArrayIndexOutOfBoundsException at index 2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new Item(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still builds a playlist; the caller checks isCancelled to
            // discard it.
            if (state == State.EXPANDING) {
                state = State.EXPANDED;
            }
            // id and meta come from the constructor and everything else from the public fields.
            return new Playlist(id, items, info, meta, sourcePath, extras);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
