/*
 * Downloads one HTTP resource per queued intent to a local file, and reports by broadcasts that
 * carry the source uri, target path and autoplay flag. onStartCommand runs on the main thread and
 * onHandleIntent on one worker thread. The synchronized set of cancelled uris is the only state
 * the two share. A download learns of its cancel only through that set.
 */
package com.privinor.popularsong2017;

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
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * This is the only action treated apart; an intent with any other action is handled as a
     * download request.
     */
    static final String ACTION_CANCEL = "com.privinor.popularsong2017.FileDownloader.action.CANCEL";

    /**
     * The uris whose downloads are to stop, from a CANCEL until that CANCEL's turn in the queue.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL takes effect at once: the running or queued download of its uri stops before its
     * next read. It is queued too, and clears its flag when the downloads before it are done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelledUris.add(intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI"));
        }

        // Handing on to IntentService queues the intent, a CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.privinor.popularsong2017.extra.FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark here lets a download of the same uri that was queued after this
            // cancel run normally.
            this.cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.privinor.popularsong2017.extra.TO_PATH");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.privinor.popularsong2017.extra.UNACCEPTABLE_MIME_TYPES");
        // The reply starts as DOWNLOADED and is changed only on cancel or error, so a copy loop
        // that reaches the end of the stream leaves it as success.
        Intent reply = new Intent("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADED");
        File file = new File(toPath);
        HttpURLConnection connection = null;

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.privinor.popularsong2017.extra.FROM_URI", fromUri);
        reply.putExtra("com.privinor.popularsong2017.extra.TO_PATH", toPath);
        reply.putExtra("com.privinor.popularsong2017.extra.AUTOPLAY", intent.getBooleanExtra("com.privinor.popularsong2017.extra.AUTOPLAY", false));

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.privinor.popularsong2017.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // Keeps the media type before any parameters, e.g. "audio/mpeg; q=1" gives
            // "audio/mpeg"; a missing header becomes the text "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();

            // Any status but 200 becomes an error whose message is the code and reason phrase.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            if ((unacceptableTypes != null) && unacceptableTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }

            // DOWNLOADING goes out only after the status and type are accepted. It is sent as a
            // copy, so the reply keeps its own action.
            Intent downloading = new Intent(reply);
            downloading.setAction("com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADING");
            this.sendBroadcast(downloading);

            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // The check runs before each write, so a cancel seen mid-transfer stops
                    // writing at once; the partial file is removed below.
                    if (this.cancelledUris.contains(fromUri)) {
                        reply.setAction("com.privinor.popularsong2017.FileDownloader.broadcast.CANCELLED");
                        break;
                    }

                    out.write(buffer, 0, count);
                }
            }

        } catch (IOException e) {
            // ERROR replaces whatever action the reply had, and the exception's message travels
            // with it.
            reply.setAction("com.privinor.popularsong2017.FileDownloader.broadcast.ERROR");
            reply.putExtra("com.privinor.popularsong2017.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any outcome but DOWNLOADED deletes whatever is at the target path, whether the copy
        // began or not.
        if (!"com.privinor.popularsong2017.FileDownloader.broadcast.DOWNLOADED".equals(reply.getAction())) {
            file.delete();
        }

        // Exactly one final broadcast is sent per download intent, whatever the outcome.
        this.sendBroadcast(reply);
    }
}
