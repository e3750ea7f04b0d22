/*
 * A playlist entry: its url, display tags and source kind. The source decides how it is played and
 * whether it can be cached. Items travel between the player and the screens as Parcelables, and
 * tracks are compared by url alone.
 */
package com.pritetix.aghaniafra7islamiya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset path under the playlist's folder, a file URL or a
 * stream URL, and is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry the track-type arrays name. A feed is expanded into its episodes, which
     * are remote files.
     */
    public enum TrackType {
        /**
         * The order of these constants does not matter to the parcel form, which stores them by
         * name.
         */
        AssetFile, RemoteFile, LiveStream, PodcastFeed;

        /**
         * Only LiveStream is live.
         */
        public boolean isLive() {
            return this == LiveStream;
        }
    }

    /**
     * Shared instance returned by empty(). Its url is null, so isSameTrack never matches it, and
     * callers should not change its fields.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, TrackType.AssetFile);

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType source;

    /**
     * artist, album, year and description stay null until set.
     */
    public AudioItem(String url, String title, TrackType source) {
        this.url = url;
        this.title = title;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.AssetFile;
    }

    /**
     * Remote files can be downloaded into the cache; assets and live streams can't.
     */
    public boolean isCacheable() {
        return source == TrackType.RemoteFile;
    }

    /**
     * Whether the url belongs in the track's share text, as it does for a radio stream.
     */
    public boolean hasUrl() {
        // True only for LiveStream, because live items have no tags to share in place of the url.
        return source.isLive();
    }

    /**
     * Two items are the same track when they have the same url; the empty item matches none.
     */
    public boolean isSameTrack(AudioItem other) {
        // For example, two items with url "a.mp3" match whatever their titles are, and an item
        // whose url is null matches nothing, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    /**
     * Null-safe form: a null first argument gives false.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The seven strings must be written in the same order that createFromParcel reads them.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // source must be non-null here because its name() is written.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is read last, as it is written last, so it is set after construction.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // A name with no matching TrackType constant throws IllegalArgumentException.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
