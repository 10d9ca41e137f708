/*
 * Background task for one asset: doInBackground opens the descriptor's stream and hands it to
 * Id3Tag.read with the asset's length. It closes the stream and the descriptor whatever the
 * outcome, and onPostExecute passes the result to the listener.
 */
package com.prisaria.app;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of a track stored in the app's assets, off the main thread, and reports it to
 * its listener on the main thread (null when the asset has no tag or cannot be read).
 */
final class AssetTrackLoader extends TrackLoadTask<AssetFileDescriptor, Id3Tag> {
    private final Id3TagListener listener;

    AssetTrackLoader(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Id3Tag doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; the task owns it and closes it in the outer finally.
        AssetFileDescriptor afd = params[0];
        try {
            // the descriptor's stream starts at the asset's first byte
            InputStream in = afd.createInputStream();
            try {
                // The length tells the parser where the asset ends, since the stream itself may
                // run past it.
                return Id3Tag.read(in, afd.getLength());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read failure becomes a null tag for the listener instead of an exception.
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Id3Tag id3) {
        listener.onId3TagRead(id3);
    }
}
