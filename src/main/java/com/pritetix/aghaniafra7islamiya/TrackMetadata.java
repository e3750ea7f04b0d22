/*
 * Two factories fill one class. fromHttpResponse sets the listener counts, the online flag, the
 * bitrate and the song title. fromTags sets the song title and the text tags. Values not set stay
 * 0 or the empty string, and isValid reports whether parsing succeeded.
 */
package com.pritetix.aghaniafra7islamiya;

/**
 * What a track-info task found: a live stream's SHOUTcast status, or a file's tags.
 */
public class TrackMetadata {
    /**
     * Never valid and holds only defaults; readTags returns it for a file without a tag.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "", artist = "", album = "", year = "", comment = "";
    private boolean valid;

    /**
     * The one "no data" result, compared by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * A SHOUTcast v1 /7.html page, whose body is one line: current listeners, stream status,
     * peak, max, unique listeners, bitrate and song title. Anything else is not valid.
     */
    public static TrackMetadata fromHttpResponse(String html) {
        TrackMetadata metadata = new TrackMetadata();
        // Markup is stripped first. The limit of 7 keeps commas inside the title:
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.online = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                metadata.songTitle = fields[6].trim();
                metadata.valid = true;
            } catch (NumberFormatException e) {
                // Counts parsed before the bad field keep their values, but the result is not
                // valid.
                metadata.valid = false;
            }
        }
        return metadata;
    }

    static TrackMetadata fromTags(String title, String artist, String album, String year, String comment) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.songTitle = title;
        metadata.artist = artist;
        metadata.album = album;
        metadata.year = year;
        metadata.comment = comment;
        // Tag results are always valid, even when every string is empty.
        metadata.valid = true;
        return metadata;
    }

    public boolean isValid() {
        return valid;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYearString() {
        return year;
    }

    public String getComment() {
        return comment;
    }
}
