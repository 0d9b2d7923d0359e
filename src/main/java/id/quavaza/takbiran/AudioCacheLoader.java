/*
 * Loads a named cache file on CacheFileService's background thread and never goes to the
 * foreground. The returned action tells a missing file apart from an unreadable or malformed one.
 * Only a successful read reaches putCache.
 */
package id.quavaza.takbiran;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.putCache. LOADED,
 * FILE_NOT_FOUND or ERROR carries FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        // Notification id 0 means onStartCommand never calls startForeground for the loader.
        super(0);
    }

    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            return "id.quavaza.takbiran.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException ex) {
            // A missing file is caught before the general IOException, because
            // FileNotFoundException is a subtype and would otherwise be reported as ERROR.
            return "id.quavaza.takbiran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException ex) {
            return "id.quavaza.takbiran.AudioCacheLoader.broadcast.ERROR";
        }
    }
}
