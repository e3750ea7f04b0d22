/*
 * Runs on the IntentService worker thread. It takes the file name and index from the request's
 * extras, writes the index in AudioCacheMap's layout into the app's private files, then broadcasts
 * SAVED or ERROR with the filename so the sender can match the reply.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a cache index to a file in the app's files and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME");
        // The map arrives rebuilt through AudioCacheMap.CREATOR, which is a copy of the sender's
        // map.
        AudioCacheMap map = intent.getParcelableExtra("com.pritetix.aghaniafra7islamiya.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
            map.write(out);
        } catch (IOException e) {
            // If the write fails partway, the file may be left holding a partial index, and only
            // the ERROR action reports it.
            result = "ERROR";
        }
        // The action is the common prefix plus the result, so it is either ...broadcast.SAVED or
        // ...broadcast.ERROR.
        sendBroadcast(new Intent("com.pritetix.aghaniafra7islamiya.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.pritetix.aghaniafra7islamiya.extra.FILENAME", fileName));
    }
}
