/*
 * Robolectric tests of cache files on disk, driven through AudioCacheService and the real loader,
 * saver and updater. They cover saving and reloading in a new service, switching files, merging
 * another file in, a download that ends after a switch, and missing files and maps.
 * AudioCacheService's registry outlives a Host, so tests clear an entry with putCache(name, null)
 * to force a read from disk.
 */
package id.quavaza.takbiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 5 to 9: the cache files, through the real AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private static final String URI = "http://127.0.0.1/a.mp3";
    private Host host;

    @Before
    public void start() {
        host = new Host(false);
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Switches to a cache file that does not exist yet.
     */
    private void switchToNew(String filename) {
        host.service.switchFile(filename);
        // A file never written ends in ERROR, whose FILE extra is empty.
        assertEquals("", host.await("AudioCache.ERROR").getStringExtra("id.quavaza.takbiran.extra.FILE"));
        // Cleared so later awaits do not match this switch's broadcasts.
        host.broadcasts.clear();
    }

    @Test
    public void savedCacheLoadsInANewService() {
        switchToNew("saved");
        host.service.setCached(URI, true);
        host.service.setStatus(URI, CacheItem.DownloadStatus.DOWNLOADED);
        host.start("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", host.await("AudioCache.SAVED").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));
        // Written to the app's private files directory, which is where getFileStreamPath looks.
        assertTrue(host.app.getFileStreamPath("saved").exists());
        // Nothing changed since: no save is started.
        Intent onlyIfChanged = new Intent("id.quavaza.takbiran.AudioCache.action.SAVE_CACHE").putExtra("id.quavaza.takbiran.extra.ONLY_IF_CHANGED", true);
        host.controller.withIntent(onlyIfChanged).startCommand(0, 9);
        // No service start was queued by that command.
        assertNull(shadowOf(host.app).peekNextStartedService());

        host.close();
        // Drops the registered map, so the new Host must read "saved" from disk rather than reuse
        // the in-memory map.
        AudioCacheService.putCache("saved", null);
        host = new Host(false);
        host.service.switchFile("saved");
        assertEquals("saved", host.await("AudioCache.LOADED").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));
        assertTrue(host.service.isCached(URI));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, host.service.getItem(URI).status);
    }

    @Test
    public void switchSavesTheOldMapAndKeepsItRegistered() {
        switchToNew("first");
        // Setting READY is enough to make URI tracked in "first".
        host.service.setStatus(URI, CacheItem.DownloadStatus.READY);
        host.service.switchFile("second");
        // Switching away starts a save of the old map under its own name.
        assertEquals("first", host.await("AudioCache.SAVED").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("first").exists());
        assertFalse(host.service.isTracked(URI));
        host.service.switchFile("first");
        // Switching back reuses the map still registered under "first", so URI is tracked without
        // waiting for a load.
        assertTrue(host.service.isTracked(URI));
    }

    @Test
    public void mergeTakesTheOtherFileInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached(URI, true);
        // Writes "other" directly through AudioCacheMap.save, outside the service.
        other.save(host.app, "other");
        switchToNew("main");
        host.service.setStatus("http://127.0.0.1/b.mp3", CacheItem.DownloadStatus.READY);
        host.service.mergeAndDeleteFile("other");
        // The merge's load reports LOADED under the source file name.
        assertEquals("other", host.await("AudioCache.LOADED").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));
        assertTrue(host.service.isCached(URI));
        // Both the merged item and the one already in the current map are present.
        assertTrue(host.service.isTracked("http://127.0.0.1/b.mp3"));
        // The source map is not left registered after the merge.
        assertNull(AudioCacheService.getCache("other"));
        // The file is deleted in the background, so the test calls host.step until it is gone.
        while (host.app.getFileStreamPath("other").exists()) {
            host.step();
        }
        // Merging the now-missing file a second time starts no service.
        host.service.mergeAndDeleteFile("other");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadEndedAfterASwitchLandsInItsOwnFile() throws Exception {
        HttpServer server = Host.serve();
        // The port is read from the address the local server is bound to.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/c.mp3";
        try {
            switchToNew("started");
            assertTrue(host.service.requestDownload(uri));
            // Switching before the download ends: the result must reach "started" through
            // AudioCacheUpdater, not "later".
            host.service.switchFile("later");
            assertNotNull(host.await("AudioCacheUpdater.SAVED"));
            assertEquals(uri, host.await("AudioCache.DOWNLOADED").getStringExtra("id.quavaza.takbiran.extra.FROM_URI"));
        }
        finally {
            server.stop(0);
        }
        // The uri never entered "later".
        assertFalse(host.service.isTracked(uri));
        // Dropping the registered "started" map forces a load from disk, which shows the updater
        // wrote the item as cached and DOWNLOADED.
        AudioCacheService.putCache("started", null);
        host.service.switchFile("started");
        host.await("AudioCache.LOADED");
        assertTrue(host.service.isCached(uri));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, host.service.getItem(uri).status);
    }

    @Test
    public void missingFilesAndMapsGiveErrors() {
        // A missing current file gives ERROR (switchToNew); a missing merge source is only flagged.
        switchToNew("current");
        host.service.mergeAndDeleteFile("absent");
        host.await("AudioCacheLoader.FILE_NOT_FOUND");
        // The loader reported the missing source, but the service broadcast no ERROR of its own.
        assertFalse(host.received("AudioCache.ERROR"));
        host.service.mergeAndDeleteFile("absent");
        // Merging the same absent name again starts nothing.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Started directly with a name no map is registered under, so run finds null and answers
        // ERROR carrying that FILENAME.
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra("id.quavaza.takbiran.extra.FILENAME", "unregistered"));
        assertEquals("unregistered", host.await("AudioCacheSaver.ERROR").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));
    }
}
