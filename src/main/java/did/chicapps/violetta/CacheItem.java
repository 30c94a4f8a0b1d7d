/*
 * A mutable record of one cached download with no locking of its own; AudioCacheMap changes it
 * under the map's lock.
 */
package did.chicapps.violetta;

/**
 * One cached audio item: the name of its file in the cache directory, its size and downloaded
 * bytes, its status, and whether its file is there (flagged).
 */
public class CacheItem {
	/**
	 * AudioCacheMap.save writes these constant names to disk, so renaming one makes older files
	 * fail to load.
	 */
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String filename = "";
	public int size;
	public int downloaded;
	public CacheStatus status = CacheStatus.READY;
	public boolean flagged;

	/**
	 * The item answered for a key that the map does not hold.
	 */
	public static CacheItem empty() {
		// A new object on every call, so a caller that changes it affects neither the map nor
		// other callers.
		return new CacheItem();
	}
}
