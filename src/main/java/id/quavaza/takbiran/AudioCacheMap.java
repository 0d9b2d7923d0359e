/*
 * Keeps per-uri download state for one cache file in a concurrent map and stores the whole map as
 * tab-separated UTF-8 text in app-private storage. Reads go through find and getItem, which never
 * add entries. Every setter goes through track, so setting any field of an unknown uri starts
 * tracking it. setStatus notifies statusListener synchronously on the caller's thread. setPath may
 * delete the replaced file on that same thread.
 */
package id.quavaza.takbiran;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheItem of each tracked uri, for one cache file. Every setStatus is told to statusListener;
 * an old file that setPath replaces is deleted and its result told to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * A single shared instance: anything a setter adds to it is seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusListener;
    /**
     * The map is concurrent, so background file threads and the main thread can read and change it
     * together. Its keys and values must not be null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Maps a null uri to "not tracked", because ConcurrentHashMap.get throws NullPointerException
     * on a null key.
     */
    private CacheItem find(String uri) {
        return (uri != null ? items.get(uri) : null);
    }

    /**
     * The item of uri, which is tracked from now on.
     */
    final CacheItem track(String uri) {
        // uri must not be null here. A second call for the same uri returns the same item, so
        // later fields are set on one object.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return (find(uri) != null);
    }

    /**
     * An untracked uri gives CacheItem.empty().
     */
    public CacheItem getItem(String uri) {
        // An untracked uri gets a fresh default item that is not stored, so changing it has no
        // effect on the map.
        CacheItem item = find(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public void setCached(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public CacheItem.DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.DownloadStatus status) {
        // The field is set before the listener runs, and the listener is told even when the new
        // status equals the old one.
        track(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        // Progress changes notify no listener.
        track(uri).progress = progress;
    }

    /**
     * Other's entries join this map; for a uri in both, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied. After a merge, a change made through
        // either map shows in the other.
        items.putAll(other.items);
    }

    /**
     * An old path whose file still stands is deleted, and the result goes to deleteListener.
     */
    public void setPath(String uri, String path) {
        // Paths start as "", so the first setPath for an item deletes nothing.
        CacheItem item = track(uri);
        String oldPath = item.path;
        item.path = path;
        // For example, old "/d/x.mp3" and new "/d/y.mp3" delete x.mp3 and report (uri, "/d/x.mp3",
        // result). Setting the same path again deletes nothing.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            // An old file that is already gone gives no callback at all.
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(uri, oldPath, success);
                }
            }
        }
    }

    /**
     * The app's own folder in external storage, where downloads go.
     */
    public String getDirectory() {
        // Computed on each call; this method does not create the directory.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/id.quavaza.takbiran/cache/audio").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the uri's last path segment, with "-1", "-2" and so on
     * before its extension where a file or a tracked item already holds that name.
     */
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot, or only a leading dot, counts as having no extension. So "track"
        // becomes "track-1", and ".mp3" becomes ".mp3-1".
        if (dot <= 0) {
            dot = name.length();
        }
        File file = new File(getDirectory(), name);
        // Checks both the disk and the tracked paths, so a download not yet written still reserves
        // its name. For example, if song.mp3 and song-1.mp3 are taken, the result is song-2.mp3. A
        // path only counts as taken once setPath stores it.
        for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        return file.getAbsolutePath();
    }

    private boolean holdsPath(String path) {
        // A linear scan over every tracked item.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the cache file of that name from the app's private files: a line for each item, with
     * its uri, cached flag, path and status split by tabs. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map starts with no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Needs at least four tab-separated fields per line. Extra fields are ignored. A
                // line with the same uri as an earlier one overwrites that item's fields. progress
                // is not in the file and stays 0.
                String[] fields = line.split("\t");
                CacheItem item = map.track(fields[0]);
                // parseBoolean never throws: any text other than "true", in any case, gives false.
                item.cached = Boolean.parseBoolean(fields[1]);
                item.path = fields[2];
                item.status = CacheItem.DownloadStatus.valueOf(fields[3]);
            }
        }
        catch (RuntimeException ex) {
            // Short lines (index out of bounds) and unknown status names (valueOf) become one
            // IOException for the whole file. FileNotFoundException from openFileInput is not a
            // RuntimeException and passes through unchanged.
            throw new IOException("Malformed cache file " + filename, ex);
        }
        return map;
    }

    /**
     * Writes the map to the cache file of that name, in the form load reads.
     */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file. The iteration order of ConcurrentHashMap is
        // unspecified, and the iterator tolerates changes made during the write.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.cached + "\t" + item.path + "\t" + item.status.name() + "\n");
            }
        }
    }
}
