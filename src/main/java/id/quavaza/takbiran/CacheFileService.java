/*
 * Gives the loader, saver and updater one shape. onStartCommand may go to the foreground, then
 * queues run on a private single-thread executor. The outcome is posted back to the main looper,
 * where the broadcast, stopForeground and stopSelf(startId) happen in that order.
 */
package id.quavaza.takbiran;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The file work of AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater: each start runs on one
 * background thread, in the order started, and its outcome is broadcast from the main thread on
 * LocalBroadcastManager with the extras it was started with. A service started with
 * startForegroundService has a notification id of its own and is in the foreground while it works.
 */
abstract class CacheFileService extends Service {
    private final int notificationId;
    /**
     * One thread per service instance, so jobs of one subclass never overlap. Jobs of different
     * subclasses may run at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * notificationId is 0 for a service that does not go to the foreground.
     */
    CacheFileService(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Does the file work of one start, off the main thread, and returns the action to broadcast.
     */
    abstract String run(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called on every start, before the job is queued, so the service is already in the
        // foreground while its jobs wait.
        if (notificationId != 0) {
            // The channel is made by AudioCacheService, which starts these services.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent(CacheFileService.this.run(intent));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Copies every start extra, such as FILENAME, so receivers can match the result to
                // its request.
                result.putExtras(intent);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(CacheFileService.this).sendBroadcast(result);
                        // Removes the notification after each job, even while later jobs of the
                        // same service are still queued.
                        stopForeground(true);
                        // stopSelf(startId) stops the service only if this was its latest start.
                        // An earlier job finishing leaves it running for the later ones.
                        stopSelf(startId);
                    }
                });
            }
        });
        // Not sticky: if the process is killed, the service is not restarted and its queued jobs
        // are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new jobs but lets queued ones finish.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
