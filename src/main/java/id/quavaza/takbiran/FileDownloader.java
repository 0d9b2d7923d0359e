/*
 * Each start other than CANCEL builds a Download, records it by uri on the main thread and queues
 * it on one worker thread. CANCEL looks the uri up and cancels that Download. A Download streams
 * the response into a .part file and broadcasts from the worker as it goes. It then posts finish
 * to the main thread, which drops it and stops the service once none is recorded. The started and
 * cancelled flags, under the Download's lock, decide whether cancel or run reports CANCELLED.
 */
package id.quavaza.takbiran;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time in the order started, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was started
 * with. CANCEL ends a waiting download of FROM_URI at once and a running one at its next read,
 * without waiting behind it.
 */
public class FileDownloader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Read and written on the main thread only.
    private final Map<String, Download> downloads = new HashMap<>();

    private class Download implements Runnable {
        private final Intent intent;
        private final String uri;
        /**
         * Set by run and read by cancel, both under this object's lock.
         */
        private boolean started;
        /**
         * Volatile because the worker polls it during the copy without taking the lock.
         */
        private volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
            this.uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
        }

        /**
         * A waiting download ends here; a running one stops at its next read.
         */
        synchronized void cancel() {
            cancelled = true;
            // Before start, cancel reports CANCELLED and finishes at once. After start, run
            // reports it, at its next read or at the rename check.
            if (!started) {
                send(result("CANCELLED"));
                finish(this);
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) {
                    // Sends nothing and skips finish, since cancel already did both.
                    return;
                }
                started = true;
            }
            File file = new File(intent.getStringExtra("id.quavaza.takbiran.extra.TO_PATH"));
            // Written beside the file and renamed when whole, so no partial file is left at TO_PATH.
            File part = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                // An existing file is an ERROR unless OVERWRITE is true.
                if (file.exists() && !intent.getBooleanExtra("id.quavaza.takbiran.extra.OVERWRITE", false)) {
                    throw new IOException("File already exists: " + file);
                }
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("id.quavaza.takbiran.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 is an error. For example, 206 / 100 = 2 passes,
                // while 404 gives "HTTP 404 Not Found".
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("id.quavaza.takbiran.extra.UNACCEPTABLE_MIME_TYPES");
                // The Content-Type is cut at ';', trimmed and lower-cased, so "Text/HTML;
                // charset=utf-8" matches a list entry "text/html". List entries must already be
                // lower case. A missing header or a missing list skips the check.
                if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type: " + type);
                }
                send(result("DOWNLOADING"));
                // An unknown length of -1 becomes 0, so receivers get TOTAL_BYTES 0 rather than a
                // negative number.
                long total = Math.max(connection.getContentLengthLong(), 0);
                long progress = 0;
                // FileOutputStream truncates any .part left from an earlier attempt.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked only after a read returns, so a cancel during a blocked read
                        // takes effect once data arrives or the stream ends.
                        if (cancelled) {
                            throw new IOException("Cancelled");
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        // One PROGRESS per read of at most 8192 bytes, with PROGRESS_BYTES
                        // cumulative. For example, a 20000-byte body gives at least 3 broadcasts,
                        // the last with 20000.
                        send(result("PROGRESS").putExtra("id.quavaza.takbiran.extra.PROGRESS_BYTES", progress).putExtra("id.quavaza.takbiran.extra.TOTAL_BYTES", total));
                    }
                }
                // A cancel that arrives after the last read is caught here, before the rename, so
                // no file appears at TO_PATH.
                if (cancelled || !part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                send(result("DOWNLOADED"));
            }
            catch (IOException ex) {
                // Runs on every failure; deleting a .part that was never written is harmless.
                part.delete();
                // Some IOExceptions have no message; toString gives at least the class name.
                String message = (ex.getMessage() != null ? ex.getMessage() : ex.toString());
                // The "Cancelled" exception from the copy loop, or the rename check, is reported
                // as CANCELLED, not ERROR.
                send(cancelled ? result("CANCELLED") : result("ERROR").putExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE", message));
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // finish touches downloads, so it is posted to the main thread after the final
                // broadcast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(Download.this);
                    }
                });
            }
        }

        /**
         * FileDownloader's broadcast of that action, with this download's extras.
         */
        private Intent result(String action) {
            // For example, "PROGRESS" gives
            // "id.quavaza.takbiran.FileDownloader.broadcast.PROGRESS", carrying FROM_URI and
            // TO_PATH from the start.
            Intent result = new Intent("id.quavaza.takbiran.FileDownloader.broadcast." + action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtras(intent);
            return result;
        }

        private void send(Intent result) {
            // Called from the worker thread, and from the main thread by cancel. Delivery happens
            // later, on the main thread.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(result);
        }
    }

    /**
     * On the main thread: drops the download and stops the service once none is left.
     */
    private void finish(Download download) {
        // A newer start for the same uri replaces the entry, so the older Download finishing must
        // not remove the newer one.
        if (downloads.get(download.uri) == download) {
            downloads.remove(download.uri);
        }
        // finish and onStartCommand both run on the main thread, so an empty map means no download
        // is queued or running.
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
        // A start without FROM_URI does nothing.
        if (uri != null) {
            if ("id.quavaza.takbiran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = downloads.get(uri);
                // CANCEL for an unknown or already finished uri does nothing.
                if (download != null) {
                    download.cancel();
                }
            }
            else {
                Download download = new Download(intent);
                // A second start for a recorded uri replaces its entry. Both downloads still run
                // in turn, but CANCEL reaches only the newer one.
                downloads.put(uri, download);
                executor.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
