/*
 * Checks Playlist's rules for moving through tracks: shuffle rounds, the repeat modes and the ends
 * of the list. It also checks that saving and loading keeps a playlist's identity and items, and
 * that TrackInfoTask.readTags reads an ID3v2.4 tag. Playlists come from playlist(n) with asset
 * tracks. The tag is assembled in memory by frame and syncSafe.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritetix.aghaniafra7islamiya.Playlist.AdvanceMode;
import com.pritetix.aghaniafra7islamiya.Playlist.RepeatMode;
import com.pritetix.aghaniafra7islamiya.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist playlist(int tracks) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks; i++)
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, AudioItem.TrackType.AssetFile));
        // Both name arguments are Audio1/list, whose folder part the load test expects back as
        // Audio1.
        return new Playlist("Audio1/list", "Audio1/list", items);
    }

    @Test
    public void shufflePlaysEachTrackOnceARoundAndRepeatAllGoesRoundAgain() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // The five automatic advances that follow must land on five different indices, so one
        // shuffled round covers every track once.
        playlist.shuffle();
        Set<Integer> round = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
            round.add(playlist.currentIndex());
            order.add(playlist.currentIndex());
        }
        assertEquals(5, round.size());
        // A sixth advance wraps under ALL_TRACKS and must start the next round on the same first
        // track, so the shuffled order is kept; previous() from there steps back across the wrap
        // to the round's last track.
        assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
        assertEquals(order.get(0), (Integer) playlist.currentIndex());
        playlist.previous();
        assertEquals(order.get(4), (Integer) playlist.currentIndex());
    }

    @Test
    public void withoutRepeatThereIsNothingBeforeTheFirstOrAfterTheLast() {
        Playlist playlist = playlist(3);
        // With the default repeat mode both ends stop: previous() at index 0 and a manual advance
        // at index 2 return false.
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceMode.MANUAL));
        // ONE_TRACK makes an automatic advance replay index 2 and report true, while the manual
        // advance at the end still reports false.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.currentIndex());
        assertFalse("a listener's next is not held back by repeat one", playlist.advance(AdvanceMode.MANUAL));
    }

    @Test
    public void aPlaylistLoadedAgainIsTheSamePlaylistButNotThisList() throws Exception {
        Playlist saved = playlist(2);
        // One loader saves to rules.json and a fresh one loads it, so only the file links the two
        // playlists.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "rules.json");
        Playlist loaded = loader.toPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(saved.isSamePlaylist(loaded));
        // matches tells the loaded copy apart from the saved list, although isSamePlaylist counts
        // them as one playlist.
        assertFalse(saved.matches(loaded));
        assertTrue(saved.matches(saved));
        assertEquals("Audio1", loaded.folder);
        assertEquals("Track 1", loaded.itemAt(1).title);
        // The timestamp must lie within a minute before now, so it is taken from the clock during
        // save or load.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    /** An ID3v2.4 tag: sizes are sync-safe (the comment is longer than 127 bytes), texts in UTF-8. */
    @Test
    public void tagsOfAnId3v24FileAreRead() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The first byte of each text frame is its encoding: 3 is UTF-8, and 0 (the year below) is
        // ISO-8859-1.
        frame(frames, "TIT2", "\3Ağani");
        frame(frames, "TPE1", "\3Choir");
        frame(frames, "TDRC", "\0" + "2019");
        // The COMM body is 4 + 5 + 150 = 159 bytes, above 127, so its sync-safe size 0,0,1,31
        // differs from the plain 0,0,0,159, and only a sync-safe reader gets it right.
        String comment = new String(new char[150]).replace('\0', 'c');
        // COMM holds the encoding, the language eng, a description ended by a zero byte, then the
        // text, so the comment read back must leave out note.
        frame(frames, "COMM", "\3eng" + "note\0" + comment);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Header: the ID3 marker, version 4.0 and no flags, followed by the total size of the
        // frames in sync-safe form.
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        file.write(syncSafe(frames.size()));
        file.write(frames.toByteArray());
        // Zero bytes after the tag play the part of audio data, which the reader must not take as
        // frames.
        file.write(new byte[100]);
        TrackMetadata tags = TrackInfoTask.readTags(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("Ağani", tags.getSongTitle());
        assertEquals("Choir", tags.getArtist());
        // There is no TALB frame, so the album comes back empty, not null.
        assertEquals("", tags.getAlbum());
        assertEquals("2019", tags.getYearString());
        assertEquals(comment, tags.getComment());
        // 200 zero bytes lack the ID3 marker and must give the shared empty() instance itself,
        // hence the == comparison.
        assertTrue(TrackMetadata.empty() == TrackInfoTask.readTags(new ByteArrayInputStream(new byte[200])));
    }

    private static void frame(ByteArrayOutputStream out, String id, String content) throws Exception {
        byte[] body = content.getBytes("UTF-8");
        out.write(id.getBytes("ISO-8859-1"));
        out.write(syncSafe(body.length));
        // Every v2.4 frame header ends with two flag bytes after the size, zero here.
        out.write(new byte[2]);
        out.write(body);
    }

    private static byte[] syncSafe(int n) {
        // Keeps 7 bits per byte, high byte first, so no byte has its top bit set: 159 gives 0, 0,
        // 1, 31.
        return new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }
}
