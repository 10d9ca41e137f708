/*
 * Answers playback settings; the streaming mode is fixed, so the context argument is never read.
 */
package com.prisaria.app;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Remote tracks are always streamed; the app offers no other mode. */
    static StreamingMode getStreamingMode(Context context) {
        return StreamingMode.STREAM;
    }
}
