/*
 * Download-cache index keyed by track url, each key holding a mutable CacheItem with state, saved
 * flag, path, size and playback position. The setters create entries on demand, while the getters
 * never add entries and return CacheItem.empty() for unknown keys. write and read define one
 * binary layout that serves both the index file and the Parcel form, so a change to one must be
 * mirrored in the other. A single optional listener hears state changes.
 */
package com.pritetix.aghaniafra7islamiya;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index in memory. It travels between the cache services as a Parcelable and is
 * stored in a file by AudioCacheSaver, both in the form write() gives.
 */
public class AudioCacheMap implements CacheHelper, Parcelable {

    /**
     * A shared empty index. Writing to it would change it for every user.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are track urls, as held in AudioItem.url.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener, and it is not written by write() or carried through a Parcel.
     */
    private Listener listener;

    /**
     * Get-or-create lookup used by every setter, so setting any field of an unknown key creates
     * the entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        // An unknown key does not create an entry here, unlike entry().
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        // A fixed folder on shared external storage, built from
        // Environment.getExternalStorageDirectory() rather than the app's private files.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pritetix.aghaniafra7islamiya/cache/audio").getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String key, int size) {
        entry(key).size = size;
    }

    @Override
    public void setSizeAndState(String key, int size, CacheItem.CacheState newState) {
        setSize(key, size);
        setState(key, newState);
    }

    /**
     * A change of state is reported to the listener.
     */
    @Override
    public void setState(String key, CacheItem.CacheState newState) {
        // The entry is created even when the state then turns out to be unchanged.
        CacheItem item = entry(key);
        // Setting the same state again is ignored, so listeners hear only real transitions.
        if (item.state != newState) {
            item.state = newState;
            if (listener != null)
                listener.onStateChanged(key, newState);
        }
    }

    @Override
    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public void setSaved(String key, boolean saved) {
        entry(key).downloaded = saved;
    }

    @Override
    public void setPosition(String key, int positionMs) {
        entry(key).position = positionMs;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // An entry needs both the saved flag and a non-empty path. A path of "" counts as no file.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getTempPath(String key) {
        // For example, a file path of ".../ab12.mp3" gives ".../ab12.mp3.tmp".
        return getFilePath(key) + ".tmp";
    }

    /**
     * A file in the cache directory named after the url's hash, keeping its extension.
     */
    @Override
    public String generatePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + extension).getPath();
    }

    /**
     * Layout: an int entry count, then for each entry its key, state name, downloaded flag, path,
     * size and position. Entries are written in HashMap order, and read() does not depend on that
     * order.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeInt(item.position);
        }
    }

    /**
     * Fields must be read in exactly the order write() uses. A count of 0 or less gives an empty
     * map. A short stream raises an IOException, and an unknown state name raises
     * IllegalArgumentException from valueOf.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            // entry() is used so repeated keys fold into one item, with the later record winning.
            // The fresh map has no listener, so loading notifies no one.
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map is serialised into a byte array in the same layout as the file, so the parcel
        // and file forms share one reader.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so an IOException is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The byte array written by writeToParcel is read back with the same read() used
                // for the index file.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
