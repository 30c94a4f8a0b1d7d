/*
 * Declares what a client of the audio cache can do, with every item keyed by its source URL: queue
 * a download, read an item's state, path and name, and update its progress, size, status and flag;
 * StatusListener is told of status changes.
 */
package did.chicapps.violetta;

/**
 * What a client bound to {@link AudioCacheService} may ask of the audio cache.
 */
public interface AudioCacheListener {
	interface StatusListener {
		/**
		 * AudioCacheMap.setStatus passes the item's key here as filename, and calls it after
		 * releasing the map's lock.
		 */
		void onStatusChanged(String filename, CacheItem.CacheStatus status);
	}

	boolean queueDownload(String sourceUrl);

	CacheItem getCacheItem(String sourceUrl);

	boolean isItemPresent(String sourceUrl);

	boolean hasItemFile(String sourceUrl);

	String getItemPath(String sourceUrl);

	String getItemName(String sourceUrl);

	void setItemProgress(String sourceUrl, int downloaded, CacheItem.CacheStatus status);

	void setItemSize(String sourceUrl, int size);

	void setItemStatus(String sourceUrl, CacheItem.CacheStatus status);

	void setItemFlag(String sourceUrl, boolean flagged);
}
