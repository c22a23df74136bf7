package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of one cache file: the {@link CacheItem}s keyed by source URI, in the order they
 * were added. Past its capacity the eldest items are dropped and their files deleted. The files
 * themselves live in the app's own folder on external storage, named after their URIs.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * The suffix of the file a download is written to before it is complete.
     */
    static final String TEMP_SUFFIX = ".part";
    private static final int FORMAT_VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheListener cacheListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > capacity) {
                deleteItemFile(eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, CacheListener cacheListener) {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    public String getCacheDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");

        return directory.getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the status of the item for {@code key}, or {@code null} if there is none.
     */
    public synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.status : null;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns {@code true} if the item for {@code key} has a complete file in the cache.
     */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);

        return item != null && item.saved;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);

        return item != null ? item.fileName : fileNameFor(key);
    }

    public String getFilePath(String key) {
        return getCacheDirectory() + File.separator + getItemFileName(key);
    }

    public String getTempFilePath(String key) {
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setItemSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = obtain(key);

            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;

        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the items of {@code other}. Where both hold a key, the item of {@code other} is taken,
     * unless only this map's item has a complete file.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;

        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);

                if (own == null || item.saved || !own.saved) {
                    items.put(item.key, item);
                }
            }
        }
    }

    public synchronized void writeTo(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);

        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeUTF(item.tempPath != null ? item.tempPath : "");
        }
        out.flush();
    }

    public synchronized void readFrom(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);

        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF(), in.readUTF());

            item.size = in.readInt();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.tempPath = in.readUTF();
            items.put(item.key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key, fileNameFor(key));
            items.put(key, item);
        }
        return item;
    }

    private void deleteItemFile(final CacheItem item) {
        final String path = getCacheDirectory() + File.separator + item.fileName;

        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean succeeded) {
                    CacheListener listener = cacheListener;

                    if (listener != null) {
                        listener.onFileDeleted(item.key, path, succeeded);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The name of the cached file for a URI: its last segment, made safe, after the URI's hash.
     */
    private static String fileNameFor(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        return Integer.toHexString(key.hashCode()) + "_" + name;
    }
}
