package com.mivorio.dev230101.app279725;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key (the URI) to CacheItem, least recently used first. Past its capacity the least recently used
 * item is dropped and its file deleted. The methods are synchronized because AudioCacheSaver
 * writes a map on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    /**
     * Holds nothing: with a capacity of 0 every item put in is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile FileDeleteListener deleteListener;
    volatile CacheService.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        if (path == null || path.length() == 0)
            return;
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            FileDeleteListener listener = deleteListener;
            if (listener != null)
                listener.onFileDeleted(key, path, deleted);
        }
    }

    /**
     * The setters create the item for a key the map does not hold yet.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    public synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // Called outside the lock: the listener broadcasts and may read the map again.
        CacheService.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setSize(String key, int sizeKb) {
        itemFor(key).sizeKb = sizeKb;
    }

    public void setSizeAndStatus(String key, int sizeKb, CacheItem.CacheStatus status) {
        setSize(key, sizeKb);
        setStatus(key, status);
    }

    /**
     * The folder for cached audio files. Android points java.io.tmpdir at the app's cache folder,
     * so no Context is needed: the service's first map is made before one reaches it.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named by the SHA-1 of the URI, so distinct URIs get distinct files,
     * with the URI's own extension kept.
     */
    public String makeFilePath(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8)))
                name.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0)
            name.append('.').append(extension);
        return new File(getDirectory(), name.toString()).getPath();
    }

    /**
     * Puts the other map's items into this one; for a key in both, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads a file that save wrote, one item a line, from the app's private files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or is not a cache map
     */
    public void load(Context context, String fileName, CancelHandle cancelHandle) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(fileName), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (cancelHandle != null && cancelHandle.isCancelled())
                    return;
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Not a cache map line in " + fileName + ": " + line);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.sizeKb = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                synchronized (this) {
                    items.put(fields[0], item);
                }
            }
        } catch (IllegalArgumentException e) {
            // An unknown status or a size that is not a number.
            throw new IOException("Not a cache map: " + fileName, e);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the items, least recently used first, to a file in the app's private files. The
     * text goes to a temporary file first, so a cancelled or failed save leaves the old file.
     */
    public void save(Context context, String fileName, CancelHandle cancelHandle) throws IOException {
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                lines.add(entry.getKey() + "\t" + item.status.name() + "\t" + item.cached + "\t"
                        + item.sizeKb + "\t" + item.filePath);
            }
        }
        String tempName = fileName + ".tmp";
        File tempFile = context.getFileStreamPath(tempName);
        Writer writer = new OutputStreamWriter(context.openFileOutput(tempName, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8);
        try {
            for (String line : lines) {
                if (cancelHandle != null && cancelHandle.isCancelled())
                    break;
                writer.write(line);
                writer.write('\n');
            }
        } finally {
            writer.close();
        }
        if (cancelHandle != null && cancelHandle.isCancelled()) {
            tempFile.delete();
            return;
        }
        if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
            tempFile.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }
}
