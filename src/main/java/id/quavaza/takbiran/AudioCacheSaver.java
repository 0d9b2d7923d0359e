/*
 * Saves AudioCacheService's registered map for a file name on CacheFileService's thread, in the
 * foreground under notification id 1.
 */
package id.quavaza.takbiran;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file; SAVED, or ERROR when no map is
 * registered or the write fails, carries FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super(1);
    }

    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
        // The registry is read when the job runs, not when it was started, so the saved map is
        // whatever is registered then.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                return "id.quavaza.takbiran.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ex) {
            }
        }
        return "id.quavaza.takbiran.AudioCacheSaver.broadcast.ERROR";
    }
}
