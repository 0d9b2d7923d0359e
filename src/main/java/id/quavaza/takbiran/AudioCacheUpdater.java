/*
 * Writes one finished download into a named cache file even when that file is not the one
 * AudioCacheService currently shows, then rewrites the file. Runs in the foreground under
 * notification id 2, in start order, on CacheFileService's single thread.
 */
package id.quavaza.takbiran;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH, with status DOWNLOADED, in the cache file
 * AUDIO_CACHE_FILENAME, through the map registered for it, else its file, else a new map. SAVED
 * or ERROR carries the extras it was started with.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super(2);
    }

    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME");
        try {
            // A registered map is changed in place, so memory and the file stay in step. Otherwise
            // the file is read fresh.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException ex) {
                    // A missing file starts an empty map, which the save below creates. A
                    // malformed file gives ERROR and writes nothing.
                    map = new AudioCacheMap(null);
                }
            }
            // Set on the item itself: the map is not the service's current one, so no status
            // change is told.
            CacheItem item = map.track(intent.getStringExtra("id.quavaza.takbiran.extra.KEY"));
            item.cached = true;
            item.path = intent.getStringExtra("id.quavaza.takbiran.extra.PATH");
            item.status = CacheItem.DownloadStatus.DOWNLOADED;
            // Rewrites the whole map, not only this item; progress is left as it was.
            map.save(this, filename);
            return "id.quavaza.takbiran.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException ex) {
            return "id.quavaza.takbiran.AudioCacheUpdater.broadcast.ERROR";
        }
    }
}
