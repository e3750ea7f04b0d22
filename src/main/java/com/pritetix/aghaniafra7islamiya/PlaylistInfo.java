/*
 * A set of public descriptive and source fields that Playlist and Playlist.PlaylistExpander both
 * extend. An expander collects a feed's channel fields while it builds and then passes them all to
 * the playlist with copyInfo.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * The descriptive fields a playlist shares with the expander that builds it. A feed fills
 * description, author, artworkUrl and genre; the screens' playlist managers copy the others
 * from the playlist they are handed.
 */
public class PlaylistInfo {
    public String description, author, artworkUrl, genre, artist, category, copyright, tag, version, options;
    public String sourceType, sourceName, sourceId, sourceUrl, sourceFile;
    public String timestamp, createdAt, modifiedAt, lastModified, lastUpdated;
    public boolean loadNextTracksAutomatically, autoPlay;
    public Playlist.PlaylistSource source;

    /**
     * Copies every field as it is, nulls and false included, so a field already set on this object
     * is overwritten even when from leaves it empty.
     */
    void copyInfo(PlaylistInfo from) {
        description = from.description;
        author = from.author;
        artworkUrl = from.artworkUrl;
        genre = from.genre;
        artist = from.artist;
        category = from.category;
        copyright = from.copyright;
        tag = from.tag;
        version = from.version;
        options = from.options;
        sourceType = from.sourceType;
        sourceName = from.sourceName;
        sourceId = from.sourceId;
        sourceUrl = from.sourceUrl;
        sourceFile = from.sourceFile;
        timestamp = from.timestamp;
        createdAt = from.createdAt;
        modifiedAt = from.modifiedAt;
        lastModified = from.lastModified;
        lastUpdated = from.lastUpdated;
        loadNextTracksAutomatically = from.loadNextTracksAutomatically;
        autoPlay = from.autoPlay;
        source = from.source;
    }
}
