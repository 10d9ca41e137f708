package com.prisaria.app;

/**
 * Receives the tag read by AssetTrackLoader or TrackInfoLoader, on the main thread.
 */
interface Id3TagListener {
    /**
     * @param id3 the file's tag, or null when the file has none or could not be read
     */
    void onId3TagRead(Id3Tag id3);
}
