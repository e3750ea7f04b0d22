/*
 * An IntentService worker that handles one intent at a time. A download intent fetches FROM_URI
 * over HTTP into TO_PATH plus .tmp, checks the status and content type, and renames the temp file
 * onto TO_PATH only after a full read. Cancelling is split across threads: onStartCommand runs on
 * the main thread, records the url in the shared cancelled set and disconnects the matching live
 * connection. The worker checks that set before connecting, between buffer reads and on failure.
 * The CANCEL intent is then queued like any other and only clears its url from the set.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL to a path, one at a time, through a temporary file that is renamed when
 * complete. It broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. CANCEL is taken on
 * the main thread so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.pritetix.aghaniafra7islamiya.";

    /**
     * Holds urls that have been cancelled but not yet acted on. The set is written on the main
     * thread and read on the worker, which is why it is synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The open connection and its url are published so onStartCommand can disconnect the right
     * download; both are null between downloads.
     */
    private volatile HttpURLConnection connection;
    private volatile String downloading;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromURI = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            cancelled.add(fromURI);
            HttpURLConnection open = connection;
            // Only the url now downloading is disconnected; a queued one is caught by the set
            // check before it connects. Whichever path the worker then takes, the url is still in
            // the set, so it reports CANCELLED.
            if (open != null && fromURI.equals(downloading))
                open.disconnect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromURI = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // The download it was meant for has ended, so the request is spent.
            cancelled.remove(fromURI);
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        File file = new File(toPath);
        File temp = new File(toPath + ".tmp");
        // Example order: download A is queued behind another download, then CANCEL A arrives. A
        // reaches this check first and reports CANCELLED without connecting, and the later CANCEL
        // intent finds nothing left to remove.
        if (cancelled.remove(fromURI)) {
            sendBroadcast(broadcast("CANCELLED", fromURI));
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, so DOWNLOADED is sent without
        // any network use.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            sendBroadcast(downloaded(intent, fromURI, toPath));
            return;
        }
        downloading = fromURI;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseMessage());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Types are matched as prefixes, so an entry of text/html also rejects text/html;
            // charset=UTF-8. A response with no Content-Type passes.
            if (unacceptable != null && type != null) {
                for (String mime : unacceptable) {
                    if (type.startsWith(mime))
                        throw new IOException(type);
                }
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // response goes straight to ERROR.
            sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "extra.FROM_URI", fromURI).putExtra(PREFIX + "extra.TO_PATH", toPath));
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel stops writing within one 8
                // KiB buffer. The streams are closed before the result is judged.
                for (int n; !cancelled.contains(fromURI) && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Only a complete read is renamed onto TO_PATH, so the final file is never partial. A
            // cancelled read deletes the temp file and leaves any earlier file in place.
            if (cancelled.remove(fromURI)) {
                temp.delete();
                sendBroadcast(broadcast("CANCELLED", fromURI));
            } else if (temp.renameTo(file)) {
                sendBroadcast(downloaded(intent, fromURI, toPath));
            } else {
                // A failed rename is handled like a network error in the catch below.
                throw new IOException(toPath);
            }
        } catch (IOException e) {
            // Any failure, including one caused by a cancel's disconnect, removes the temp file;
            // the set then decides between CANCELLED and ERROR.
            temp.delete();
            if (cancelled.remove(fromURI))
                sendBroadcast(broadcast("CANCELLED", fromURI));
            else
                sendBroadcast(broadcast("ERROR", fromURI).putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromURI)));
        } finally {
            // Clearing both fields keeps a later CANCEL from disconnecting a finished connection
            // or matching a url that is no longer downloading.
            if (connection != null)
                connection.disconnect();
            connection = null;
            downloading = null;
        }
    }

    /**
     * AUTOPLAY is copied from the request, so whoever receives DOWNLOADED knows whether to start
     * playing.
     */
    private Intent downloaded(Intent request, String fromURI, String toPath) {
        return broadcast("DOWNLOADED", fromURI).putExtra(PREFIX + "extra.TO_PATH", toPath)
                .putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
    }

    private Intent broadcast(String result, String fromURI) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FROM_URI", fromURI);
    }
}
