/*
 * Keeps one CacheItem per track URI in insertion order and guards the records with the object's
 * lock. Reads of unknown URIs return defaults without adding records, while setters create records
 * on demand. The status listener is called outside the lock after each status change. The records
 * can be written to a DataOutputStream for the cache file or to a Parcel for intents; each has a
 * matching reader that rebuilds a fresh map in the same field order.
 */
package com.jaldevio.airport;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records in a map keyed by URI. It travels in intents as a Parcelable and is
 * written to and read from the cache file by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * One shared instance, created empty when the class loads.
     */
    static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so the file and the parcel list records in the order
     * they were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers must hold the lock, or own a map no other thread can see yet, as readFrom and
     * CREATOR do; a missing record is created empty and stored.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized @NonNull CacheItem getItem(@NonNull String uri) {
        CacheItem item = items.get(uri);
        // The empty record returned for an unknown URI is not stored, so lookups never grow the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public @NonNull String getCacheDirPath() {
        Context context = AndromoApplication.context;
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the folder falls
        // back to internal storage.
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(@NonNull String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(@NonNull String uri, int progress, @NonNull CacheItem.Status status) {
        // Progress is stored before the status, so a listener reacting to the new status reads the
        // new progress; each of the two steps takes the lock separately.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(@NonNull String uri, @NonNull CacheItem.Status status) {
        StatusListener notify;
        // The listener is read under the lock but called after the lock is released, so the
        // listener's own work does not run while other threads wait on the map.
        synchronized (this) {
            obtain(uri).status = status;
            notify = listener;
        }
        if (notify != null)
            notify.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setFile(@NonNull String uri, @NonNull String file) {
        obtain(uri).file = file;
    }

    @Override
    public synchronized void setDownloaded(@NonNull String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(@NonNull String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(@NonNull String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized @NonNull CacheItem.Status getStatus(@NonNull String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public synchronized @NonNull String getFilePath(@NonNull String uri) {
        CacheItem item = items.get(uri);
        // A record without a file, or no record at all, gives an empty path, and getFileName then
        // yields an empty name.
        return item != null && item.file != null ? item.file : "";
    }

    @Override
    public @NonNull String getFileName(@NonNull String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A path in the cache folder named by a digest of the URI, keeping the URI's file extension.
     */
    @Override
    public @NonNull String generatePath(@NonNull String uri) {
        // Example: a/b/Song.mp3?v=2 loses its query, giving the name Song.mp3 and the extension
        // .mp3. The name is then replaced by the 32 hex digits of the MD5 of the whole uri, query
        // included, so the result is the cache folder plus that digest plus .mp3. Characters other
        // than letters, digits and dots are stripped from the extension, and a last segment
        // without a dot gives no extension.
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so the digest always gives exactly 32 digits.
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(uri.hashCode());
        }
        return new File(getCacheDirPath(), name + ext).getPath();
    }

    /**
     * Each record is written as the uri, the file path (empty for none), the status name, the
     * downloaded flag and the progress, after a leading record count. readFrom reads in exactly
     * this order, and writeUTF throws for any string over 65535 encoded bytes.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.file != null ? item.file : "");
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /**
     * A status name not in CacheItem.Status loads as NONE rather than failing the whole file; a
     * repeated uri updates the record already read.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            item.file = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.file);
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(source.readString());
                item.file = source.readString();
                item.status = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
