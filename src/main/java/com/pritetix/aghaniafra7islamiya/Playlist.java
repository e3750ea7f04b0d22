/*
 * Holds one screen's tracks and which one is current. It steps forward or back through either list
 * order or a shuffled order array, and the repeat mode decides what happens at the ends. Three
 * nested classes create playlists: PlaylistBuilder from parallel resource arrays, PlaylistExpander
 * by fetching the RSS feeds named in those arrays, and PlaylistLoader from a JSON file that it can
 * also write. current is always a list index, never a play position; step and positionOf translate
 * between the two. After switching to SHUFFLE, shuffle() must be called, because shuffled()
 * ignores a missing or stale order.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the one being played and the play modes. The tracks keep the order
 * they are listed in; shuffling changes only the order they are played in.
 */
public class Playlist extends PlaylistInfo {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /**
     * MANUAL: the listener asked for the next track. AUTOMATIC: a track ended, so the repeat mode
     * decides what follows.
     */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public String id;
    public String name;
    /**
     * The asset folder that asset tracks are relative to: the part of the id before its last '/'.
     */
    public String folder;
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The tracks in listed order; the constructor keeps the list it is given rather than copying
     * it.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of list indexes in which order[position] is the track played at that position;
     * it stays null until shuffle() runs.
     */
    private int[] order;
    /**
     * A list index into items, or -1 when no track is selected.
     */
    private int current = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Example: the id music/sets/main gives the folder music/sets; an id that is null or has
        // no slash gives an empty folder.
        folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    /**
     * Debug hook run before playlists are compared; this build keeps no state to report.
     */
    static void logState() {
    }

    /**
     * True when some entry is a feed, which must be fetched and expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The two arrays are walked in parallel up to the shorter one. An unknown type name makes
        // valueOf throw IllegalArgumentException, and a feed entry with an empty file does not
        // count.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PodcastFeed && files[i].length() > 0)
                return true;
        }
        return false;
    }

    static AudioItem itemFor(String file, String title, String description, String type) {
        // type must be the exact name of a TrackType constant, because valueOf throws otherwise.
        AudioItem item = new AudioItem(file, title, AudioItem.TrackType.valueOf(type));
        item.description = description;
        return item;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        // The first match wins. Entries with a null url never match, and a null argument returns
        // -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    public void setCurrentIndex(int index) {
        // Input out of range clears the selection: with 5 tracks, setCurrentIndex(7) leaves
        // current at -1 rather than keeping the old track.
        current = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == current;
    }

    /**
     * Draws a new play order.
     */
    public void shuffle() {
        // Shuffles the list 0..n-1, so every track appears exactly once in the new order. current
        // is left as it is, since it is a list index.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    public boolean previous() {
        // Going back wraps from the first track to the last only under repeat-all; repeat-one does
        // not hold previous on the current track.
        return step(-1, repeatMode == RepeatMode.ALL_TRACKS);
    }

    /**
     * Moves to the track that plays next; false when there is none. Past the last track only
     * repeat-all goes round to the first, and at the end of a track repeat-one stays on it.
     */
    public boolean advance(AdvanceMode mode) {
        // Repeat-one replays by leaving current unchanged and returning true. This happens only
        // for AUTOMATIC advances with a track already selected; MANUAL advances still move on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1)
            return true;
        return step(1, repeatMode == RepeatMode.ALL_TRACKS);
    }

    private boolean step(int delta, boolean wrap) {
        int n = items.size();
        if (n == 0)
            return false;
        // Turns the list index into a play position and moves by delta; the position is mapped
        // back below. With nothing selected, forward starts at position 0 and back starts at
        // position n-1.
        int position = current == -1 ? (delta > 0 ? 0 : n - 1) : positionOf(current) + delta;
        if (position < 0 || position >= n) {
            if (!wrap)
                return false;
            // Wrap example with 5 tracks: forward from position 4 gives 5, and (5 + 5) % 5 = 0;
            // back from position 0 gives -1, and (-1 + 5) % 5 = 4.
            position = (position + n) % n;
        }
        // Shuffled example: with order {2, 0, 4, 1, 3}, current 4 sits at position 2, so forward
        // goes to position 3 and current becomes order[3] = 1.
        current = shuffled() ? order[position] : position;
        return true;
    }

    private boolean shuffled() {
        // The order is used only when it covers exactly the current number of tracks. Switching to
        // SHUFFLE without calling shuffle(), or changing the track count, falls back to list
        // order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int positionOf(int index) {
        if (shuffled()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index)
                    return i;
            }
        }
        return index;
    }

    /**
     * Whether p is this playlist, though perhaps loaded again: the same id.
     */
    public boolean isSamePlaylist(Playlist p) {
        // Two playlists with null ids count as the same only when they are the same object.
        return p != null && (p == this || (id != null && id.equals(p.id)));
    }

    /**
     * Whether o is this very list in the same play order; a list loaded again is not.
     */
    public boolean matches(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o))
            return false;
        Playlist p = (Playlist) o;
        // List.equals compares the tracks pairwise with AudioItem.equals, and Arrays.equals counts
        // two null orders as equal.
        return items.equals(p.items) && Arrays.equals(order, p.order);
    }

    /**
     * Builds a screen's playlist from its four track arrays.
     */
    public static class PlaylistBuilder {
        public String name;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Appends one track per file name. The title, description and type arrays must be at least
         * as long as the files array, and each type must name a TrackType constant. A second call
         * adds its tracks after the first set.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++)
                items.add(itemFor(fileNames[i], trackTitles[i], trackDescriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            // name is used as both id and name, so the folder comes from the name and
            // isSamePlaylist compares names.
            Playlist playlist = new Playlist(name, name, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, fetching each feed entry and turning its
     * episodes into tracks. build() blocks; cancel() may be called from another thread.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        private final String id;
        private final String name;
        /**
         * Parallel track arrays set by addTracks, which must be called before build().
         */
        private String[] files, titles, descriptions, types;
        /**
         * Written by the building thread and read by other threads through isPending, isRunning
         * and isCancelled, which is why they are volatile.
         */
        private volatile boolean started, running, cancelled;
        /**
         * The feed connection in use, kept so cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Null when a feed can't be fetched or read, or when cancelled.
         */
        public Playlist build() {
            started = true;
            running = true;
            List<AudioItem> items = new ArrayList<>();
            try {
                // The cancel flag is checked between entries. A feed entry adds all its episodes
                // in feed order and any other entry adds one track, so track order follows the
                // arrays.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PodcastFeed)
                        readFeed(files[i], items);
                    else
                        items.add(itemFor(files[i], titles[i], descriptions[i], types[i]));
                }
            } catch (IOException | XmlPullParserException e) {
                // A failure in any one feed makes the whole build return null, including the
                // tracks already read.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
            // A cancel that stopped a feed read without an exception still ends here, returning
            // null.
            if (cancelled)
                return null;
            Playlist playlist = new Playlist(id, name, items);
            // Passes on the channel fields that readFeed filled in on this expander, along with
            // any other PlaylistInfo fields set on it.
            playlist.copyInfo(this);
            return playlist;
        }

        /**
         * An RSS feed: each item with an enclosure becomes a remote track; the channel fills
         * the fields not already set.
         */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the pull parser detect the encoding from the document
                // itself.
                parser.setInput(in, null);
                AudioItem item = null;
                String text = null;
                // cancelled is checked at every parser event, so cancel() stops parsing without
                // waiting for the end of the feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // text is reset at each start tag, so at an end tag it holds the trimmed
                        // text seen since the most recent start tag.
                        text = null;
                        if ("item".equals(tag)) {
                            // A track starts with no url; the enclosure supplies one, and an item
                            // without one is dropped at its end tag.
                            item = new AudioItem(null, null, AudioItem.TrackType.RemoteFile);
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && item == null && artworkUrl == null) {
                            // Only an itunes:image outside any item sets the channel artwork, and
                            // the first one wins.
                            artworkUrl = parser.getAttributeValue(null, "href");
                        } else if ("itunes:category".equals(tag) && genre == null) {
                            // The first itunes:category anywhere in the feed sets genre, whether
                            // it is inside an item or not.
                            genre = parser.getAttributeValue(null, "text");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        // Example: an item whose title element holds Ep 1 and whose enclosure has
                        // a url becomes a track titled Ep 1 with that url.
                        if ("title".equals(tag))
                            item.title = text;
                        else if ("description".equals(tag))
                            item.description = text;
                        else if ("itunes:author".equals(tag) || "author".equals(tag))
                            item.artist = text;
                        else if ("item".equals(tag)) {
                            if (item.url != null)
                                items.add(item);
                            item = null;
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Outside items, the first channel description and itunes:author fill the
                        // expander's own fields, and later ones are ignored.
                        if ("description".equals(tag) && description == null)
                            description = text;
                        else if ("itunes:author".equals(tag) && author == null)
                            author = text;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        public void cancel() {
            // The flag is set before disconnecting, so once the connection breaks the worker sees
            // the flag and build returns null.
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null)
                open.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum CancelReason {CANCELLED}

        /**
         * Set from another thread to stop load(); any non-null value counts as cancelled.
         */
        public volatile CancelReason cancelReason;
        /**
         * The save time read from the file by load(); save() does not update it.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file, held between load() and toPlaylist().
         */
        private JSONObject json;
        private volatile boolean started, running;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a saved
         * playlist leaves isFailed() true.
         */
        public void load(Context context, String file) throws IOException {
            started = true;
            running = true;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancelling is checked before each 8 KiB read. When cancelled, nothing is parsed,
                // and json and timestamp keep their old values.
                for (int n; cancelReason == null && (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                if (cancelReason == null) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file whose timestamp is missing or cannot be read as a long throws
                    // JSONException here and marks the load as failed, just as text that is not
                    // JSON does.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Needs json from a load() that finished with no cancel and no failure. Each track must
         * have a source naming a TrackType, while other fields missing from the file come back
         * null. JSON errors are rethrown as IOException.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = itemFor(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.getString("source"));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // Only these fields are restored; the shuffle and repeat modes, the current track
                // and the other PlaylistInfo fields start at their defaults.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.genre = json.optString("genre", null);
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String file) throws IOException {
            started = true;
            running = true;
            // MODE_PRIVATE replaces any earlier file of the same name. The loader must have been
            // made with a playlist for this to work.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null track fields are
                    // left out of the file and toPlaylist reads them back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("artworkUrl", playlist.artworkUrl)
                        .put("genre", playlist.genre).put("tracks", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
