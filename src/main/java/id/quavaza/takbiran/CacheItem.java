/*
 * Mutable per-uri fields, read and written directly by AudioCacheMap, the loader and the updater.
 * Only cached, path and status are written to the cache file.
 */
package id.quavaza.takbiran;

/**
 * One tracked uri: whether its file is cached, where it is, the download's progress and status.
 */
public class CacheItem {
    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public boolean cached;
    public String path = "";
    /**
     * Kept in memory only; an item read from a cache file has 0 here.
     */
    public int progress;
    public DownloadStatus status = DownloadStatus.READY;

    /**
     * What an untracked uri answers: not cached, no path, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
