/*
 * Derives the status page from the stream's host and port, fetches it with a browser User-Agent,
 * reads the whole body and parses the text between the body tags. On failure doInBackground
 * records the kind in status and returns null. onPostExecute then routes the result to onResult,
 * or to onFailure with the stored uri and status.
 */
package com.prisaria.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stream details of a Shoutcast stream from its server's status page
 * {@code http://host:port/7.html}, off the main thread, and reports them to its listener on the
 * main thread.
 */
final class TrackUrlResolver extends TrackLoadTask<String, TrackMetadata> {
    /** Status reported when the status page cannot be fetched. */
    private static final int ERROR_FETCH = -1;
    /** Status reported when the status page cannot be read or parsed. */
    private static final int ERROR_PARSE = -3;

    interface Listener {
        void onResult(TrackMetadata metadata);

        /**
         * @param uri    the stream's URI
         * @param status ERROR_FETCH or ERROR_PARSE
         */
        void onFailure(String uri, int status);
    }

    private final Listener listener;
    /**
     * uri and status are written only in doInBackground and read in onPostExecute, which AsyncTask
     * runs after it.
     */
    private String uri;
    private int status;

    TrackUrlResolver(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection;
        InputStream in;
        try {
            URL stream = new URL(uri);
            // Always plain http on the stream's port: a stream on port 8000 gives /7.html on port
            // 8000, and with no port getPort is -1, so the http default port is used.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer the status page only to a browser; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as a fetch failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                status = ERROR_FETCH;
                return null;
            }
            in = connection.getInputStream();
        } catch (IOException | ClassCastException e) {
            status = ERROR_FETCH;
            return null;
        }
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The whole page is buffered before parsing, since parse needs both body tags.
            while ((n = in.read(buf)) != -1) {
                page.write(buf, 0, n);
            }
            TrackMetadata metadata = parse(page.toString("UTF-8"));
            if (metadata == null) {
                status = ERROR_PARSE;
            }
            return metadata;
        } catch (IOException e) {
            status = ERROR_PARSE;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the body of a 7.html page: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may itself hold commas).
     */
    private static TrackMetadata parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Missing tags, or a closing tag before the opening one, give null.
        if ((start < 0) || (end < start)) {
            return null;
        }
        // Limit 7 keeps commas in the title: "12,1,40,100,30,128,A, B" gives values[6] "A, B".
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means a short or different page, reported as a parse failure.
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field among the first six, such as "n/a", also fails the parse.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResult(metadata);
        } else {
            listener.onFailure(uri, status);
        }
    }
}
