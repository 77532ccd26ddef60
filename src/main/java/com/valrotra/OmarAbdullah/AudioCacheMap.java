package com.valrotra.OmarAbdullah;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. The methods are synchronized because
 * the saver and updater services write a map out on their worker threads while the cache service
 * keeps changing it on the main thread.
 */
public class AudioCacheMap {

    /**
     * A marker for "no cache", compared by identity only.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    /**
     * With 0, as for EMPTY, every new entry is dropped as soon as it is added.
     */
    private final int maxSize;

    /**
     * Kept in access order, so when the map grows past its size the entry used least recently is
     * dropped, and its downloaded file with it, since nothing else would know the file is there.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put that adds a key. Being one entry over the limit drops just the
            // eldest.
            if (size() <= maxSize) return false;
            CacheItem item = eldest.getValue();
            if (item.downloaded && (item.filePath.length() > 0)) {
                File file = new File(item.filePath);
                // A file that is already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest.getKey(), item.filePath, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Adding an entry can evict the least recently used one and delete its file. In access order
     * even get() moves a key to the recent end.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileKey = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // A track with no entry reads 0, the start of the track.
        return (item != null) ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Only a real change is reported, so screens that set the same state on every refresh do not
     * make the cache look unsaved.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An unknown track gives "" rather than null.
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The hash keeps two tracks with the same file name on different servers apart.
     */
    public String generateFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return getCacheDirectory() + File.separator + Integer.toHexString(key.hashCode())
                + "_" + ((name != null) ? name : "audio");
    }

    /**
     * Downloads go to external storage, which the screens check for before they start one.
     */
    public String getCacheDirectory() {
        return AndromoApplication.getAppContext().getExternalCacheDir().getAbsolutePath();
    }

    public synchronized void setCacheFlag(String key, boolean flag) {
        // Clearing the flag never creates an entry; setting it does.
        CacheItem item = flag ? obtain(key) : items.get(key);
        if (item != null)
            item.downloaded = flag;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Never null: a track with no entry gets CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True for any track this cache has an entry for, whatever its state.
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    public synchronized String getFileKey(String localPath) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(localPath))
                return item.fileKey;
        }
        // "" when no entry has that path.
        return "";
    }

    /**
     * Entries of the other cache replace entries under the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so both maps then hold the same entries.
        // Each put can evict past maxSize and delete that entry's file.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The format is the count, then key, path, state name, downloaded flag and progress for
        // each entry, oldest use first. readFrom must keep this order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileKey);
            out.writeUTF(item.filePath);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries are merged into the map's contents, and a key read twice keeps its last values.
        // A count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.filePath = in.readUTF();
            // An unknown state name throws IllegalArgumentException and leaves the entries read so
            // far in the map.
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
    }
}
