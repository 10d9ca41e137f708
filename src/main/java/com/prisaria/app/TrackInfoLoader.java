/*
 * Runs as a TrackLoadTask. doInBackground opens an HTTP stream or a file stream and passes it with
 * its length to Id3Tag.read, and onPostExecute forwards the result, null included, to the
 * listener.
 */
package com.prisaria.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads the ID3 tag of a track given by its URI (a local file path, a file: URI, or an http(s)
 * URL), off the main thread, and reports it to its listener on the main thread (null when the file
 * has no tag or cannot be read).
 */
final class TrackInfoLoader extends TrackLoadTask<String, Id3Tag> {
    private final Id3TagListener listener;

    TrackInfoLoader(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Tag doInBackground(String... params) {
        String uri = params[0];
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    // getContentLength, passed below, is -1 when the server sends no length.
                    InputStream in = connection.getInputStream();
                    try {
                        // read only as far as the tag: the ID3v2 tag at the start, else to the end
                        return Id3Tag.read(in, connection.getContentLength());
                    } finally {
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }
            // A file: URI must be absolute and hierarchical, or new File(URI) throws
            // IllegalArgumentException; any other string is used as a path.
            File file = uri.startsWith("file:") ? new File(new URI(uri)) : new File(uri);
            InputStream in = new FileInputStream(file);
            try {
                return Id3Tag.read(in, file.length());
            } finally {
                in.close();
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            // Any read, URI or path failure ends as a null tag, the same as a file with no tag.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Id3Tag id3) {
        // AsyncTask skips this for a cancelled task, so a cancelled loader never reaches the
        // listener.
        listener.onId3TagRead(id3);
    }
}
