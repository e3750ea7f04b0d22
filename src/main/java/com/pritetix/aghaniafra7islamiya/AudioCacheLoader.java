/*
 * Runs on the IntentService worker thread, so file reads never block the caller. The request names
 * the file in its FILENAME extra, and the answer is a DEFAULT-category broadcast that echoes that
 * name so receivers can match it to their request.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from a file in the app's files and answers LOADED with it, or ERROR. A
 * file not written yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");
        // The result is built before reading so that every outcome shares the category and
        // filename extra. On error only the action is changed.
        Intent result = new Intent("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName);
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            result.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            // A missing file is the normal first-run case, so it yields an empty index rather than
            // an error.
            result.putExtra("com.pritetix.aghaniafra7islamiya.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | IllegalArgumentException e) {
            // The ERROR broadcast carries the filename but no AUDIO_CACHE extra.
            result.setAction("com.pritetix.aghaniafra7islamiya.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
