/*
 * Background tag reader for assets. It opens the first descriptor passed to execute and hands its
 * stream to the inherited readTags, whose result goes to the callback.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // try-with-resources closes the stream whether or not readTags succeeds. Only files[0] is
        // used.
        try (InputStream in = files[0].createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            // A read failure produces a null result rather than an exception.
            return null;
        }
    }
}
