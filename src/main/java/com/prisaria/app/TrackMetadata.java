/*
 * Immutable holder that TrackUrlResolver.parse builds from the seven comma-separated fields of the
 * status page, in constructor order.
 */
package com.prisaria.app;

/**
 * A Shoutcast server's stream details, from its 7.html status page.
 */
final class TrackMetadata {
    /**
     * A shared sentinel, so a parsed page whose values are all zero is still not empty().
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private behind getSongTitle; it may hold commas, since it is the page's last field.
     */
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" instance; callers compare against it by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
