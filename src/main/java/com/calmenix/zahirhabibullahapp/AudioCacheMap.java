/*
 * Holds cache items in a LinkedHashMap in insertion order, so the first entry is the oldest added,
 * and evict drops entries from the front until the size is back to maxSize. obtain creates items
 * lazily whenever a setter names a new URI. obtain and mergeFrom are the only places where
 * eviction happens. toJson and readJson turn the map into the cache file's text and back;
 * AudioCacheSaver and AudioCacheLoader write and read that text. setStatus calls statusCallback
 * after releasing the map's lock.
 */
package com.calmenix.zahirhabibullahapp;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the URI each is downloaded from. The files sit in
 * the cache directory (CacheSettings); an item keeps only its file name. Over maxSize items the
 * oldest item is dropped and its file deleted, which deleteCallback hears of. Every status change
 * goes to statusCallback. The worker services use a map too, so its methods are synchronized.
 */
public class AudioCacheMap {

    /**
     * Hears of each file deleted by eviction, with whether File.delete succeeded.
     */
    public interface FileDeleteCallback {
        void onFileDelete(String fromUri, String path, boolean success);
    }

    /** A map that stands for no cache file. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Public and unsynchronized; setStatus reads it outside the lock.
     */
    public CacheStatusCallback statusCallback;
    public FileDeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * Insertion order, not access order: reading or updating an item does not make it newer.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the item, adding it first if it is new (which drops the oldest one past maxSize).
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Runs after the put, so the new item counts toward the size; with maxSize 0 the new
            // item itself is removed, and the caller updates an item the map no longer holds.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // For example, with maxSize 2 and items a, b and c after a put, only a is removed.
        // Removing through the iterator keeps the walk valid.
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // String.valueOf turns a null name into "null"; the null check below keeps such a path
            // from being deleted.
            File file = new File(getDirectory(), String.valueOf(entry.getValue().fileName));
            // An item with no file name, or whose file is already gone, leaves with no callback.
            if (entry.getValue().fileName != null && file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onFileDelete(entry.getKey(), file.getPath(), success);
            }
        }
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other map's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // The CacheItem objects are shared, not copied, so later changes through either map
            // show in both. A URI already present keeps its place in the order; new URIs are
            // appended and count as newest.
            items.putAll(other.items);
        }
        evict();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            // Creates the item if needed, so setting a status can evict an older item.
            obtain(uri).state = status;
        }
        // Runs after the lock is released, and on every call, even when the status is unchanged.
        if (statusCallback != null)
            statusCallback.onStatusChanged(uri, status);
    }

    public synchronized void setFlag(String uri, boolean flag) {
        obtain(uri).flag = flag;
    }

    /** Whether the item's file is downloaded completely and kept. */
    public synchronized boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        // Both the flag, which AudioCacheUpdater sets together with DOWNLOADED, and a file name
        // are required; the state itself is not checked.
        return item != null && item.flag && item.fileName != null;
    }

    /**
     * The path of the item's file in the cache directory. A key that names no item is taken as
     * a file name in that directory. Empty when there is no file name.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // For example, an unknown key "a.mp3" gives "a.mp3" inside getDirectory().
        String name = item != null ? item.fileName : uri;
        return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /** Stores the file name of a path in the cache directory. */
    public synchronized void setFilePath(String uri, String path) {
        // Only the last name segment is kept; the file is later resolved against getDirectory(),
        // whatever directory the path named.
        obtain(uri).fileName = new File(path).getName();
    }

    /** The file name of the item, empty when there is none. */
    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public String getDirectory() {
        // Read on every call, so a change in CacheSettings changes where all stored names resolve.
        return CacheSettings.getDirectory();
    }

    /**
     * A path in the cache directory, named after the URI's last segment, that neither a file nor
     * another item uses; a number goes in front of the name where needed.
     */
    public synchronized String createDownloadPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore; a URI with no path segment gets the name audio.
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String candidate = name;
        // For example, if song.mp3 exists on disk and an item already uses 1_song.mp3, the result
        // is 2_song.mp3. The name is not reserved until setFilePath stores it.
        for (int i = 1; new File(getDirectory(), candidate).exists() || isFileNameUsed(candidate); i++)
            candidate = i + "_" + name;
        return new File(getDirectory(), candidate).getPath();
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    public synchronized void setProgress(String uri, int progress) {
        // No range check; the value is stored as given.
        obtain(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        // Progress is stored before the status, so a statusCallback already sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The items as JSON text, as the cache file holds them. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // A null fileName makes JSONObject.put drop the key, and readJson's optString turns
            // the missing key back into null.
            array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("flag", item.flag).put("progress", item.progress));
        }
        return array.toString();
    }

    /** Adds the items of JSON text written by toJson. */
    synchronized void readJson(String json) throws JSONException {
        // Adds to the map rather than replacing it: a URI already present is updated in place and
        // keeps its position.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // obtain may evict as items arrive, so a file longer than maxSize leaves only its last
            // maxSize items.
            CacheItem item = obtain(object.getString("uri"));
            item.fileName = object.optString("fileName", null);
            // An unknown state name throws IllegalArgumentException, and the items read before it
            // stay in the map.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.flag = object.getBoolean("flag");
            item.progress = object.getInt("progress");
        }
    }
}
