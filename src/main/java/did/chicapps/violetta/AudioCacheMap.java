/*
 * Holds audio cache items in an access-ordered LinkedHashMap, so every read or write of an entry
 * moves it to the most recently used end, and trimming to the capacity drops the least recent.
 * Setters create an item on first use through item(), so they never fail for an unknown key, while
 * getters return a fresh empty item without storing it. Methods lock on the map instance, and
 * status listeners are called after the lock is released. save and load use one binary record per
 * entry, preceded by a count.
 */
package did.chicapps.violetta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio items keyed by source URL, least recently used first. Past its capacity the
 * least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, any put evicts the new entry at once, so this map never holds anything.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheDeleteListener deleteListener;
	public AudioCacheListener.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// 16 and 0.75 are LinkedHashMap's usual sizing values; passing true selects access order,
		// so get and put count as use.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after each insertion. For example, with capacity 2,
				// putting a third key gives size 3 > 2, so the eldest entry is removed.
				if (size() <= capacity) {
					return false;
				}
				// The eldest item's file is deleted only when the item is flagged and has a
				// filename; a file that is already gone counts as deleted.
				String path = getPath(eldest.getValue());
				if (eldest.getValue().flagged && path.length() > 0) {
					File file = new File(path);
					boolean success = !file.exists() || file.delete();
					if (deleteListener != null) {
						deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * containsKey does not count as access, so it leaves the usage order alone.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		// A successful get moves the entry to the most recent end, so reading an item also
		// protects it from eviction.
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasFile(String key) {
		return getItem(key).flagged;
	}

	public synchronized String getPath(String key) {
		return getPath(getItem(key));
	}

	private String getPath(CacheItem item) {
		// An empty filename gives an empty path rather than the bare directory; callers test the
		// length to tell whether there is a file.
		return (item.filename.length() > 0) ? new File(getDirectory(), item.filename).getPath() : "";
	}

	public synchronized String getName(String key) {
		return getItem(key).filename;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	public String makeFilename(String key) {
		// nameUUIDFromBytes builds a name-based UUID, so the same key always maps to the same
		// filename; getBytes uses the platform charset.
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public synchronized void setFilename(String key, String filename) {
		item(key).filename = filename;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		// The listener is read once into a local, so a concurrent reassignment cannot make the
		// null check and the call see different values.
		AudioCacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setFlag(String key, boolean flagged) {
		item(key).flagged = flagged;
	}

	/**
	 * The count and the status are set in two separate steps, so a reader may briefly see the new
	 * count with the old status.
	 */
	public void setProgress(String key, int downloaded, CacheItem.CacheStatus status) {
		synchronized (this) {
			item(key).downloaded = downloaded;
		}
		setStatus(key, status);
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	/**
	 * Folds the other map's entries into this one; where both hold a key, the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		// The other map's entries are copied under its lock and inserted under this one, so the
		// two locks are never held together. putAll keeps the other map's order, so its entries
		// become the most recently used and any overflow evicts this map's older items first. The
		// CacheItem objects are shared between the two maps, not copied.
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	public synchronized void save(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Record layout: an int count, then for each entry its key, filename, size, downloaded,
		// status name and flag, from least to most recently used. load reads the same fields in
		// the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filename);
			out.writeInt(item.size);
			out.writeInt(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.flagged);
		}
		// The stream is flushed but not closed, because the caller owns it.
		out.flush();
	}

	public synchronized void load(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Each record goes through item(), so loading into a non-empty map overwrites items with
		// the same key, and inserting in file order restores the usage order. A count of zero or
		// less reads nothing.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.filename = in.readUTF();
			item.size = in.readInt();
			item.downloaded = in.readInt();
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.flagged = in.readBoolean();
		}
	}

	/**
	 * Callers hold the lock. The get moves an existing entry to the most recent end, and a new
	 * entry may evict the eldest.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
