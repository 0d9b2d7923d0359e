/*
 * A manual end-to-end run against real URLs. It switches to a cache file, requests each download
 * and waits for one ending broadcast per request. It then saves the file and prints each item's
 * cached flag, status and path.
 */
package id.quavaza.takbiran;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric hosts AudioCacheService as Android would, the service switches to the
 * cache file -Dfile, downloads each of -Duris (comma-separated) and saves, and each broadcast is
 * printed. Not part of the plain test run:
 * mvn test -Dtest=AudioCacheExample -Dfile=NAME -Duris=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() {
        Host host = new Host(true);
        // 300000 ms is five minutes, to leave room for real network downloads.
        host.timeoutMillis = 300000;
        String filename = System.getProperty("file", "example");
        host.service.switchFile(filename);
        // A file that does not exist yet ends in ERROR, not LOADED, so both are awaited.
        host.await("AudioCache.LOADED", "AudioCache.ERROR");
        List<String> requested = new ArrayList<>();
        for (String uri : System.getProperty("uris", "").split(",")) {
            // An empty -Duris splits into one empty string, which lands in the else branch and is
            // printed as not requested.
            if (uri.length() > 0 && host.service.requestDownload(uri)) {
                requested.add(uri);
            }
            else {
                System.out.println("not requested (no network?): " + uri);
            }
        }
        for (int i = 0; i < requested.size(); i++) {
            // One ending broadcast is awaited per accepted uri, whichever uri it names.
            host.await("AudioCache.DOWNLOADED", "AudioCache.ALREADY_IN_CACHE", "AudioCache.ERROR");
        }
        // Saves explicitly and waits for SAVED before reading the items back.
        host.start("SAVE_CACHE", "FILENAME", filename);
        host.await("AudioCache.SAVED");
        for (String uri : requested) {
            CacheItem item = host.service.getItem(uri);
            System.out.println(uri + ": cached=" + item.cached + " status=" + item.status + " path=" + item.path);
        }
        host.close();
    }
}
