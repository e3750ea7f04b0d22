/*
 * Subclasses produce a TrackMetadata in doInBackground from their own input type P, and AsyncTask
 * passes it to onPostExecute, which hands it to the callback. readTags reads the ten-byte tag
 * header, then exactly the tag's body, and walks its frames. syncSafe decodes the sizes, and text
 * decodes frame strings by their encoding byte.
 */
package com.pritetix.aghaniafra7islamiya;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base of the track-info tasks: fetches in the background and hands the result to its callback
 * on the main thread, unless cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onComplete(metadata);
    }

    /**
     * The ID3v2 tags at the start of an audio file: title, artist, album, year and comment.
     * A file without a tag gives TrackMetadata.empty().
     */
    static TrackMetadata readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // A stream shorter than ten bytes throws EOFException here, which callers see as an
        // IOException.
        in.readFully(header);
        // Bytes 0 to 2 must read "ID3", and byte 3 is the major version; below 3 the tag is not
        // parsed.
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] < 3)
            return TrackMetadata.empty();
        int version = header[3];
        // Header bytes 6 to 9 hold the body's size in sync-safe form. Only the tag is read, and
        // the rest of the file stays unread in the stream.
        byte[] tag = new byte[syncSafe(header, 6)];
        in.readFully(tag);
        String title = "", artist = "", album = "", year = "", comment = "";
        // Each frame has a ten-byte header: a four-byte id, a four-byte size and two flag bytes. A
        // zero byte where an id should start means padding, and the walk ends there.
        for (int i = 0; i + 10 <= tag.length && tag[i] != 0; ) {
            String id = new String(tag, i, 4, "ISO-8859-1");
            // Version 4 frame sizes are sync-safe. Version 3 sizes are plain big-endian, so bytes
            // 00 00 01 00 give 256.
            int size = version >= 4 ? syncSafe(tag, i + 4)
                    : ((tag[i + 4] & 0xff) << 24) | ((tag[i + 5] & 0xff) << 16) | ((tag[i + 6] & 0xff) << 8) | (tag[i + 7] & 0xff);
            int start = i + 10;
            // A zero or overrunning size ends the walk, keeping whatever was already found.
            if (size <= 0 || start + size > tag.length)
                break;
            // TYER is the version 3 year frame and TDRC the version 4 one. If both are present,
            // the later one wins.
            if (id.equals("TIT2"))
                title = text(tag, start, size);
            else if (id.equals("TPE1"))
                artist = text(tag, start, size);
            else if (id.equals("TALB"))
                album = text(tag, start, size);
            else if (id.equals("TYER") || id.equals("TDRC"))
                year = text(tag, start, size);
            else if (id.equals("COMM") && size > 4) {
                // Encoding, language, then a description and the text, each ended by a NUL.
                String full = text(tag, start, size, 4);
                // Skipping the encoding and language bytes leaves the description, a NUL, then the
                // text; the part after the first NUL is the comment. A byte-order mark in the
                // middle survives decoding, so it is removed here.
                comment = full.substring(full.indexOf('\0') + 1).replace("\uFEFF", "");
            }
            i = start + size;
        }
        return TrackMetadata.fromTags(title, artist, album, year, comment);
    }

    private static int syncSafe(byte[] b, int at) {
        // Takes seven bits from each of four bytes: 00 00 02 01 gives 2 * 128 + 1 = 257.
        return ((b[at] & 0x7f) << 21) | ((b[at + 1] & 0x7f) << 14) | ((b[at + 2] & 0x7f) << 7) | (b[at + 3] & 0x7f);
    }

    private static String text(byte[] b, int start, int size) throws UnsupportedEncodingException {
        return text(b, start, size, 1);
    }

    /**
     * A text frame: its first byte names the encoding of the text that starts skip bytes in.
     */
    private static String text(byte[] b, int start, int size, int skip) throws UnsupportedEncodingException {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // Encoding bytes 0 to 3 select ISO-8859-1, UTF-16 with a byte-order mark, UTF-16BE or
        // UTF-8. Any other value is read as ISO-8859-1.
        int encoding = b[start] >= 0 && b[start] < 4 ? b[start] : 0;
        String value = new String(b, start + skip, size - skip, charsets[encoding]);
        // Ends the text at its terminating NUL, keeping a COMM frame's inner one.
        while (value.endsWith("\0"))
            value = value.substring(0, value.length() - 1);
        return value;
    }
}
