/*
 * Tests AudioCacheService downloads end to end. Each test gets a fresh local HTTP server and a
 * Host, asks the service for something, then steps the Host until the expected broadcast arrives.
 * It then checks the file on disk, the cache item status and whether the service left the
 * foreground. Host.await removes each matched broadcast from its record, so waiting for the same
 * event twice needs two broadcasts.
 */
package id.quavaza.takbiran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs 2, 3 and 4: downloads into the cache, cancels and deletes, through the real FileDownloader
 * against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    private String base;
    private Host host;

    @Before
    public void start() throws Exception {
        // Binding to port 0 lets the system pick a free port, which base then reads back.
        server = Host.serve();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // With print off, broadcasts are only recorded, not echoed to the console.
        host = new Host(false);
    }

    @After
    public void close() {
        host.close();
        // A delay of 0 stops the server without waiting for open exchanges, such as a slow
        // response still being written.
        server.stop(0);
    }

    private String download(String uri) {
        // Only an accepted request is awaited; the TO_PATH of the DOWNLOADED broadcast is the
        // cached file's path.
        assertTrue(host.service.requestDownload(uri));
        return host.await("AudioCache.DOWNLOADED").getStringExtra("id.quavaza.takbiran.extra.TO_PATH");
    }

    @Test
    public void downloadGoesIntoTheCacheAndIsSaved() throws Exception {
        host.service.switchFile("downloads");
        // An ERROR broadcast follows the switch to "downloads"; taking it from the record here
        // keeps it from matching the later awaits.
        host.await("AudioCache.ERROR");
        String uri = base + "/audio/a.mp3";
        // Its action "play" is what the check after the download looks for among the app's
        // broadcasts, which shows that autoplay fired.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("id.quavaza.takbiran.AudioCache.action.DOWNLOAD")
                .putExtra("id.quavaza.takbiran.extra.FROM_URI", uri)
                .putExtra("id.quavaza.takbiran.extra.AUTOPLAY", true)
                .putExtra("id.quavaza.takbiran.extra.AUTOPLAY_INTENT", play);
        // The DOWNLOAD intent goes straight to the controller, as startService would deliver it;
        // the service must be in the foreground right after.
        host.controller.withIntent(download).startCommand(0, 9);
        assertTrue(shadowOf(host.service).getLastForegroundNotification() != null);
        host.await("AudioCache.DOWNLOADING");
        Intent downloaded = host.await("AudioCache.DOWNLOADED");
        String path = downloaded.getStringExtra("id.quavaza.takbiran.extra.TO_PATH");
        assertTrue(path.endsWith("/a.mp3"));
        // The cached bytes must equal the 4096 bytes the server sent.
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(uri));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, host.service.getItem(uri).status);
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The SAVED broadcast names the file chosen by the switch at the start.
        assertEquals("downloads", host.await("AudioCache.SAVED").getStringExtra("id.quavaza.takbiran.extra.FILENAME"));

        assertTrue(host.service.requestDownload(uri));
        assertEquals(path, host.await("AudioCache.ALREADY_IN_CACHE").getStringExtra("id.quavaza.takbiran.extra.TO_PATH"));
        // A cache hit starts no download, so the service stays out of the foreground.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // Asked to overwrite, it downloads to a new path and deletes the old file.
        assertTrue(host.service.startDownload(uri, true, false, null));
        assertEquals(path, host.await("AudioCache.DELETED").getStringExtra("id.quavaza.takbiran.extra.TO_PATH"));
        // a.mp3 still existed when the new download was named, so it gets the -1 suffix.
        assertTrue(host.await("AudioCache.DOWNLOADED").getStringExtra("id.quavaza.takbiran.extra.TO_PATH").endsWith("/a-1.mp3"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFile() {
        String uri = base + "/slow.mp3";
        assertTrue(host.service.requestDownload(uri));
        // Waiting for one PROGRESS means the cancel lands mid-transfer; the slow response takes
        // about 64 × 50 ms = 3.2 s.
        host.await("FileDownloader.PROGRESS");
        host.service.cancelDownload(uri);
        String path = host.await("FileDownloader.CANCELLED").getStringExtra("id.quavaza.takbiran.extra.TO_PATH");
        // One more step runs what the cancellation queued before the status is read.
        host.step();
        assertEquals(CacheItem.DownloadStatus.CANCELLED, host.service.getItem(uri).status);
        assertFalse(new File(path).exists());
        // Neither the final file nor its partial download may remain.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/b.mp3";
        String path = download(uri);
        // Deleting is local: it needs no network.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Sends the DELETE action with the extra FROM_URI set to the URI.
        host.start("DELETE", "FROM_URI", uri);
        assertEquals(path, host.await("AudioCache.DELETED").getStringExtra("id.quavaza.takbiran.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isCached(uri));
        // Deleting returns the item to READY instead of removing it.
        assertEquals(CacheItem.DownloadStatus.READY, host.service.getItem(uri).status);
    }

    @Test
    public void failuresGiveErrors() throws Exception {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the request is refused at once and no foreground notification is posted.
        assertFalse(host.service.requestDownload(base + "/c.mp3"));
        assertNull(shadowOf(host.service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            assertTrue(host.service.requestDownload(base + name));
            Intent error = host.await("AudioCache.ERROR");
            assertEquals(base + name, error.getStringExtra("id.quavaza.takbiran.extra.FILE"));
            // /missing.mp3 should give an "HTTP 404" message and /page.mp3 one naming text/html;
            // the message itself is the assertion text on failure.
            assertTrue(error.getStringExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE"), error.getStringExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE").matches("HTTP 404.*|.*text/html.*"));
            assertEquals(CacheItem.DownloadStatus.ERROR, host.service.getItem(base + name).status);
        }
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // A cached file that can't be deleted: a folder that is not empty stands at its path.
        String uri = base + "/d.mp3";
        String path = download(uri);
        new File(path).delete();
        assertTrue(new File(path, "inside").mkdirs());
        // deleteFile still reports true; the failure comes only as an ERROR broadcast.
        assertTrue(host.service.deleteFile(uri));
        assertEquals("Unable to delete file " + path, host.await("AudioCache.ERROR").getStringExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE"));
    }
}
