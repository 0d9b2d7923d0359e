/*
 * Keeps an in-memory map from audio uris to cached files for one current cache file and hands the
 * heavy work to other started services: a loader, a saver, a downloader and an updater. Their
 * results come back as local broadcasts, caught by four inner receivers registered in onCreate.
 * The receivers update the map's status and re-broadcast the results under this service's own
 * action names. A static table from filename to map lets the saver and loader exchange maps with
 * this service by filename. A counter and a queued-uri set track pending downloads; while any is
 * pending the service stays in the foreground, and when the count reaches zero it saves the map if
 * it changed and leaves the foreground.
 */
package id.quavaza.takbiran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding returns a ServiceBinder that wraps this instance, so bound clients call the public
 * methods directly. Started intents go through onStartCommand instead.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Name of the cache file whose map is cacheMap; empty until switchFile sets it. Each receiver
     * compares incoming filenames against it to decide whether a result concerns the active map.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is in flight. startSave ignores a second request for this same
     * name until a SAVED, CANCELLED or ERROR broadcast for it resets the field to empty. It is
     * null until onCreate sets it to empty.
     */
    private String savingFilename;
    /**
     * File to load once the pending save finishes. The saver receiver loads it on any outcome and
     * clears it; loadFile and the loader receiver also clear it when they handle the same name.
     */
    private String nextFilename = "";
    /**
     * Name of the file whose load is in flight. loadFile ignores a repeat request for it, and the
     * loader's result broadcasts reset it to empty.
     */
    private String loadingFilename;
    /**
     * Together with lastUpdateTime, this defines unsaved changes as lastUpdateTime > lastSaveTime.
     * For example, an update at 1000 and a save started at 1200 give lastSaveTime 1200 on SAVED,
     * so nothing is unsaved.
     */
    private long lastSaveTime;
    /**
     * Time at which the pending save started. It is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingTime;
    /**
     * Stamped on each status change and after each load or merge, so that hasUnsavedChanges
     * reports the map as changed.
     */
    private long lastUpdateTime;
    /**
     * Optional client listener set through setStatusListener. statusListener forwards to it after
     * sending the STATUS_CHANGE broadcast.
     */
    private AudioCacheListener.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once for each download handed to FileDownloader. It is decremented on each
     * DOWNLOADED, CANCELLED or ERROR result for a counted uri and clamped at zero.
     */
    private int activeDownloads;
    /**
     * Created lazily and set back to null when it becomes empty, so null means nothing is queued.
     * isQueued treats null as an empty set.
     */
    private Set<String> queuedUris;

    /**
     * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
     * with a formatted message on failure. setCurrentFile, the loader receiver and onCreate attach
     * it to the map that becomes current.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. The field initializer builds one before onCreate, and onCreate replaces it
     * if it is null or EMPTY. onDestroy detaches its listeners and nulls it, which is why the
     * public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * Static, so it outlives a single service instance within the process. It is keyed by cache
     * filename and created lazily as a ConcurrentHashMap, which allows concurrent reads and
     * writes.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name; for
     * example, putCache("a", null) drops "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any put, or when nothing is stored under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Each status change stamps lastUpdateTime, which marks the map as unsaved. It then broadcasts
     * STATUS_CHANGE with the status's enum name and the uri, and forwards the change to the client
     * listener if one is set.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.DownloadStatus status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("id.quavaza.takbiran.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("id.quavaza.takbiran.extra.STATUS", status.name());
            statusIntent.putExtra("id.quavaza.takbiran.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Called when the download count reaches zero and from onDestroy. The save starts only if
     * lastUpdateTime is newer than lastSaveTime.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" + filename into this service's private preferences.
     * mergeAndDeleteFile reads that flag to skip the file afterwards. apply writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putBoolean("notfound_" + filename, true);
                    prefsEd.apply();
                }
            }
        }
    }

    /**
     * Stores the map in the static table under the filename before starting AudioCacheSaver, so
     * the saver can find the map by the FILENAME extra. A repeat request for the name already
     * saving is dropped. A different name replaces savingFilename, so results from the earlier
     * save no longer match and are ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                saveIntent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
                savingFilename = filename;
                // Captured at the start of the save, so any update stamped after this instant
                // stays newer than lastSaveTime.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * If the table has no map under this name, creates a fresh map, registers it and starts a
     * load. The load's LOADED result calls back here with reload set. Otherwise it adopts the
     * stored map and attaches both listeners. When reload is set and the stored map differs from
     * the current one, it passes the current map to the stored map's merge, so entries recorded
     * while the load ran are not lost.
     */
    private void setCurrentFile(String filename, boolean reload) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;
            if (reload && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set last, so that when the load result arrives its filename equals currentFilename and
        // passes the loader receiver's check.
        currentFilename = filename;
    }

    /**
     * Returns true if the cache was modified after it was last saved
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Built once, on the "audio_cache" channel that onCreate creates on Android O and later.
     * Progress updates reuse it and change only the text and the bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename when
     * onStartCommand passes an explicit FILENAME.
     */
    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Because the set ignores duplicates, adding a uri twice still leaves a single entry.
     */
    private void addQueued(String uri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(uri);
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFilename, so results from a replaced
     * save are dropped. Each of the three outcomes clears savingFilename and then loads
     * nextFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.quavaza.takbiran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the time the save was started, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("id.quavaza.takbiran.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared so that a later startSave for this same file is not mistaken for the
                    // one that just finished.
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Like the other helpers below, this adds CATEGORY_DEFAULT, which lets the broadcast match
     * filters that list that category, as this service's own filters do.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a uri and a readable message are known. The message goes in ERROR_MESSAGE and the
     * uri in FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.quavaza.takbiran.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source uri and the local path the file was written to.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
        intent.putExtra("id.quavaza.takbiran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same two extras as DOWNLOADED; it is sent after a file is removed.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
        intent.putExtra("id.quavaza.takbiran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge-and-delete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("id.quavaza.takbiran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader with plain startService. A repeat request for the name already
     * loading is ignored. If the name equals nextFilename, that field is cleared so the file is
     * not loaded again after a save.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra selects between two modes. A normal load reports to clients; a
     * merge folds another file's map into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.quavaza.takbiran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode succeeds only when the file is not the current one and the loader
                    // left a map for it in the table. In that case the current map is passed to
                    // that map's merge, the result becomes cacheMap, the source file is deleted
                    // and flagged, and its table entry is dropped.
                    if (intent.getBooleanExtra("id.quavaza.takbiran.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                newMap.deleteListener = cacheDeleteListener;
                                newMap.statusListener = statusListener;
                                if (newMap != cacheMap) {
                                    if (cacheMap != null) {
                                        newMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = newMap;
                                // Re-registers the merged map under the current name, so the next
                                // save of currentFilename finds it.
                                putCache(currentFilename,cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // The file is flagged even when it is already absent, so
                                // mergeAndDeleteFile will not request it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping marks the merged map as unsaved, so the next idle point
                            // saves it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With reload set, setCurrentFile adopts the map the loader stored and
                        // merges into it the in-memory map, which may hold entries added while the
                        // load ran.
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        // Stamped so the merged map counts as unsaved and is written back later.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (intent.getBooleanExtra("id.quavaza.takbiran.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if (!intent.getBooleanExtra("id.quavaza.takbiran.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * A downloader broadcast concerns this service when its AUDIO_CACHE_FILENAME is the current
     * file, or when the uri is already in cacheMap. The PROGRESS, CANCELLED and ERROR branches
     * check both conditions before touching the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME");
            // Computed once from the filename that startDownload stamped on the request when it
            // was made.
            boolean current = (filename != null && filename.equals(currentFilename));
            if ("id.quavaza.takbiran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
                // Marks the uri as downloading and queued. Re-adding a uri that startDownload
                // already queued changes nothing, because queuedUris is a set.
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    String path = intent.getStringExtra("id.quavaza.takbiran.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
                    addQueued(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("id.quavaza.takbiran.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("id.quavaza.takbiran.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("id.quavaza.takbiran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("id.quavaza.takbiran.extra.TO_PATH");
                        // The map records the file as cached before its status becomes DOWNLOADED,
                        // which fires statusListener and so stamps lastUpdateTime.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
                        //noinspection ConstantConditions
                        if (intent.getBooleanExtra("id.quavaza.takbiran.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("id.quavaza.takbiran.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                //noinspection EmptyCatchBlock
                                try {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Evaluated before the uri leaves the set, because removing it first would
                        // make isQueued return false.
                        boolean queued = current || isQueued(uri);
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only a counted result decrements the counter. At zero the service saves
                        // if the map changed, and stopForeground(true) removes the download
                        // notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a different cache file is recorded in that file by
                    // AudioCacheUpdater. This happens even if the uri is also in cacheMap and was
                    // updated above.
                    if (!current) {
                        // Downloads belonging to another cache file are recorded through AudioCacheUpdater

                        String path = intent.getStringExtra("id.quavaza.takbiran.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            // The updater gets all of the original extras, including any autoplay
                            // ones, plus the target filename, the uri as KEY, and the PATH.
                            Intent updateIntent = new Intent("id.quavaza.takbiran.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("id.quavaza.takbiran.extra.KEY", uri);
                            updateIntent.putExtra("id.quavaza.takbiran.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("id.quavaza.takbiran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    long progress = intent.getLongExtra("id.quavaza.takbiran.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("id.quavaza.takbiran.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("id.quavaza.takbiran.extra.TO_PATH");

                    String fileTitle = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileTitle = path.substring(pos + 1);
                        }
                        else {
                            fileTitle = path;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("id.quavaza.takbiran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.CANCELLED);
                    if (current || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("id.quavaza.takbiran.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (current || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.ERROR);
                    String message = intent.getStringExtra("id.quavaza.takbiran.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader goes out as ERROR_MESSAGE with the uri
                    // as FILE; otherwise broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(uri, message);
                    }
                    else {
                        broadcastError();
                    }
                    if (current || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that were recorded in a cache file other than
     * the current one. The uri arrives as KEY, and only queued uris are counted down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.quavaza.takbiran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("id.quavaza.takbiran.extra.PATH");
                    //noinspection ConstantConditions
                    if (intent.getBooleanExtra("id.quavaza.takbiran.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("id.quavaza.takbiran.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            //noinspection EmptyCatchBlock
                            try {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A download started before switchFile arrives with a filename that is no
                    // longer current, and its uri may be missing from the new map. The downloader
                    // receiver then skips the countdown, so it happens here once the updater has
                    // saved.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("id.quavaza.takbiran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("id.quavaza.takbiran.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A bound client hands in the listener that hears of every status change.
     */
    public final void setStatusListener(AudioCacheListener.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each bind creates a new ServiceBinder around this same instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because the receivers and every broadcast helper use it. The
     * notification channel is created before any notification is posted. Each receiver is
     * registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. This one has low importance, is hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is missing or equal to the shared EMPTY instance is replaced, so that
        // listeners are attached to a map of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.quavaza.takbiran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.quavaza.takbiran.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.quavaza.takbiran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.quavaza.takbiran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.quavaza.takbiran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.quavaza.takbiran.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.quavaza.takbiran.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.quavaza.takbiran.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Until this point savingFilename is null, and startSave's equals check against
                // null returns false, so a save would still start.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.quavaza.takbiran.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.quavaza.takbiran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.quavaza.takbiran.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.quavaza.takbiran.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.quavaza.takbiran.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.quavaza.takbiran.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.quavaza.takbiran.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no result arrives during teardown. A changed map is
     * then handed to the saver while cacheMap still exists. Finally its listeners are detached so
     * that a map kept in the static table cannot call back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This call must come before cacheMap is nulled, because startSave needs the map to put it
        // in the table.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it. START only ensures the service is running, and SET_ITEM is accepted but
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("id.quavaza.takbiran.AudioCache.action.START")) {
            if (action.equals("id.quavaza.takbiran.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Without ONLY_IF_CHANGED the file is always saved. With it, the save happens only
                // when lastUpdateTime is newer than lastSaveTime.
                if (!intent.getBooleanExtra("id.quavaza.takbiran.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveFile(filename);
                }
            }
            else if (action.equals("id.quavaza.takbiran.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("id.quavaza.takbiran.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // An empty FILENAME falls back to the current file, the same way the save branch
                // does.
                loadFile(filename);
            }
            else if (action.equals("id.quavaza.takbiran.AudioCache.action.SET_ITEM")) {
                // No handling for this action
            }
            else if (action.equals("id.quavaza.takbiran.AudioCache.action.DOWNLOAD")) {
                startDownload(intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI"), intent.getBooleanExtra("id.quavaza.takbiran.extra.OVERWRITE", false), intent.getBooleanExtra("id.quavaza.takbiran.extra.AUTOPLAY", false), intent.getParcelableExtra("id.quavaza.takbiran.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("id.quavaza.takbiran.AudioCache.action.DELETE")) {
                deleteFile(intent.getStringExtra("id.quavaza.takbiran.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * An empty name or the current name does nothing. If no file is current yet, the map is
     * adopted with reload, so entries recorded earlier are merged into the loaded map. Otherwise
     * the old map is stored and saved under the old name, and the new file is set without reload,
     * so old entries do not carry over.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            putCache(currentFilename, cacheMap);
            // The save runs whether or not the map changed, so the departing file is written out
            // in full.
            saveFile(currentFilename);
        }
        setCurrentFile(filename, false);
    }

    /**
     * Asks the loader to load a file in merge mode; the loader receiver's merge branch handles the
     * result. The request is skipped if the file is flagged as not found or is the current file.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (!notFound && !filename.equals(currentFilename)) {
            Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
            mergeIntent.putExtra("id.quavaza.takbiran.extra.FILENAME", filename);
            mergeIntent.putExtra("id.quavaza.takbiran.extra.MERGE_AND_DELETE", true);
            startService(mergeIntent);
        }
    }

    /**
     * Returns false for a null uri and when nothing is queued.
     */
    final boolean isQueued(String uri) {
        return (queuedUris != null && uri != null && queuedUris.contains(uri));
    }

    /**
     * Returns true when the uri is already queued, when a cached file already exists, or when the
     * download is handed off. Returns false for a null map, an empty uri, or no network. A uri
     * marked cached whose file is missing is downloaded again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set the cache check is skipped, and a new download starts even if the
            // file exists.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    // A cached hit is set to READY and announced as ALREADY_IN_CACHE, and no
                    // download is started.
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("id.quavaza.takbiran.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
                    cachedIntent.putExtra("id.quavaza.takbiran.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cachedIntent);
                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setStatus(uri, CacheItem.DownloadStatus.QUEUED);
                // mkdirs also returns false when the directory already exists, so its result is
                // not checked.
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // A fresh path is generated and stored in the map first, then read back for
                // TO_PATH.
                String newFile = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, newFile);
                Intent fileIntent = new Intent(this, FileDownloader.class);
                fileIntent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
                fileIntent.putExtra("id.quavaza.takbiran.extra.TO_PATH", cacheMap.getFilePath(uri));
                fileIntent.putExtra("id.quavaza.takbiran.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("id.quavaza.takbiran.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that is current now. The downloader receiver
                // later compares this tag with currentFilename to decide which map gets the
                // result.
                fileIntent.putExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileIntent.putExtra("id.quavaza.takbiran.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileIntent.putExtra("id.quavaza.takbiran.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileIntent.putExtra("id.quavaza.takbiran.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileIntent.putStringArrayListExtra("id.quavaza.takbiran.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(fileIntent);

                // Counted and put in the foreground only once a download is handed to
                // FileDownloader; each of its results counts down.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                //noinspection ConstantConditions
                startForeground(R.id.audio_download_notification, notification);

                // Queued last, so a repeat call for the same uri returns true at the top of this
                // method.
                addQueued(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Same as startDownload with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING uri is sent a cancel. The map is not changed here; the
     * downloader's CANCELLED broadcast updates the status and the counter.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.DownloadStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                Intent fileIntent = new Intent("id.quavaza.takbiran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                fileIntent.putExtra("id.quavaza.takbiran.extra.FROM_URI", uri);
                fileIntent.putExtra("id.quavaza.takbiran.extra.TIMESTAMP", System.currentTimeMillis());
                fileIntent.putExtra("id.quavaza.takbiran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(fileIntent);
            }
        }
    }

    /**
     * Returns false for a null map, an empty uri, or a uri not marked cached; any
     * cached uri returns true. An existing file is deleted asynchronously, with the result
     * broadcast from the callback. A missing file is unmarked at once.
     */
    public final boolean deleteFile(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                else {
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.DownloadStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, when there is no map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Like the accessors below, this falls back to a fixed value when cacheMap is null.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Without a map the call is ignored. With a map, setStatus calls go through statusListener,
     * which stamps lastUpdateTime.
     */
    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    /**
     * Passes the progress value to the map; nothing happens without a map.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets the status on the map; when no map exists the call is dropped.
     */
    public final void setStatus(String uri, CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }
}
