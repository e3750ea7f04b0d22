/*
 * Takes a stream url and rebuilds it with the same protocol, host and port but the path /7.html.
 * It requests that page with a browser user agent and 10-second timeouts, reads the whole body and
 * parses it with TrackMetadata.fromHttpResponse. An IOException, a non-200 answer or a page that
 * fails isValid() all give null, so the callback cannot tell these cases apart.
 */
package com.pritetix.aghaniafra7islamiya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page, /7.html on the stream's server. Null when the
 * server does not answer 200 or the page is not a status line.
 */
public class MetadataTask extends TrackInfoTask<String> {

    /**
     * A stream lookup's status, or the stream's URL with an error code.
     */
    public interface ResultListener {
        void onResult(TrackMetadata result);

        void onError(String url, int code);
    }

    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Example: a stream on port 8000 with path /live keeps port 8000 and gets the path
            // /7.html. A url with no port gives -1, which the URL constructor takes as the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast answers the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails, whatever the
            // page's real encoding.
            TrackMetadata metadata = TrackMetadata.fromHttpResponse(page.toString("ISO-8859-1"));
            return metadata.isValid() ? metadata : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
