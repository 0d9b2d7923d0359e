/*
 * Robolectric tests of AudioCacheService through the Host helper. They check that the started and
 * bound service are the same object, that the "audio_cache" channel exists and FileDownloader
 * broadcasts are heard, and that item setters keep state and report status changes.
 */
package id.quavaza.takbiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 1 and 10: the started and bound service, and an item's state.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Host host;

    @Before
    public void start() {
        // A fresh Host per test, closed after each one.
        host = new Host(false);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void startedAndBoundServiceListensAndHandsItselfToTheClient() {
        // The controller's service and the object handed over by binding must be one instance.
        assertSame(host.controller.get(), host.service);
        // The channel that CacheFileService's foreground notifications are built on.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // A downloader broadcast for the current file reaches the registered receiver.
        Intent downloading = new Intent("id.quavaza.takbiran.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("id.quavaza.takbiran.extra.FROM_URI", "http://127.0.0.1/a.mp3")
                .putExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloading);
        // The service answers with its own AudioCache.DOWNLOADING and keeps FROM_URI.
        assertEquals("http://127.0.0.1/a.mp3", host.await("AudioCache.DOWNLOADING").getStringExtra("id.quavaza.takbiran.extra.FROM_URI"));
        // It also records the status in the current map.
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, host.service.getItem("http://127.0.0.1/a.mp3").status);
    }

    @Test
    public void itemStateIsSetAndEachStatusChangeIsToldToBroadcastAndListener() {
        final List<String> heard = new ArrayList<>();
        host.service.setStatusListener(new AudioCacheListener.StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.DownloadStatus status) {
                heard.add(uri + " " + status);
            }
        });
        String uri = "http://127.0.0.1/b.mp3";
        assertFalse(host.service.isTracked(uri));
        // An untracked uri reads as not tracked, with the default empty path.
        assertEquals("", host.service.getFilePath(uri));
        // Each setter starts tracking the uri.
        host.service.setCached(uri, true);
        host.service.setProgress(uri, 40);
        host.service.setStatus(uri, CacheItem.DownloadStatus.QUEUED);
        assertTrue(host.service.isTracked(uri));
        assertTrue(host.service.isCached(uri));
        assertEquals(40, host.service.getItem(uri).progress);
        // Only setStatus reaches the listener; setCached and setProgress add nothing, so there is
        // exactly one entry.
        assertEquals(Collections.singletonList(uri + " QUEUED"), heard);
        // The same change is also broadcast, with the status name in STATUS and the uri in FILE.
        Intent change = host.await("AudioCache.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("id.quavaza.takbiran.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("id.quavaza.takbiran.extra.FILE"));
    }
}
