/*
 * The single playback mode, returned by PodcastPreferences for every context.
 */
package com.prisaria.app;

/** How remote tracks are played: streamed from their URI. */
public enum StreamingMode {
    STREAM
}
