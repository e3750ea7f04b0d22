/*
 * Opens an HTTP connection to the first url and hands the response body to the shared tag reader
 * of TrackInfoTask. Any I/O failure returns null, so the callback learns of it.
 */
package com.pritetix.aghaniafra7islamiya;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags at the start of a remote audio file.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Ten seconds each for connecting and for reading, so a silent server ends the task as
            // a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return readTags(in);
            }
        } catch (IOException e) {
            // An error status ends here too, because getInputStream throws for it; a 404, for
            // example, gives null.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
