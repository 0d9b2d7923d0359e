/*
 * Declares the callback that a bound client registers to hear each uri's download status changes,
 * one call per change.
 */
package id.quavaza.takbiran;

/**
 * Implemented by AudioCacheService. A bound client hands in a StatusListener to hear of every
 * status change of the current cache map.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.DownloadStatus status);
    }
}
