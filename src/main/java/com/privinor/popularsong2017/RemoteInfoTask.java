package com.privinor.popularsong2017;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 station's /7.html, asked of the stream's own scheme, host and port. Its
 * body holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title" (the title may hold commas). A station that can't be reached, or a page that doesn't
 * parse, gives TrackMetadata.empty().
 */
public class RemoteInfoTask extends AsyncLoader<String> {

    public RemoteInfoTask(LoaderWrapper wrapper) {
        super(wrapper);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // A SHOUTcast v1 server answers a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }

                in.close();
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * The seven fields of a /7.html page, or TrackMetadata.empty() when it has no such body.
     */
    static TrackMetadata parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");

        if ((start == -1) || (end < start)) {
            return TrackMetadata.empty();
        }

        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);

        if (fields.length < 7) {
            return TrackMetadata.empty();
        }

        try {
            TrackMetadata metadata = new TrackMetadata();

            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
