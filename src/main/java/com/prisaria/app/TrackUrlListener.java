package com.prisaria.app;

/**
 * Listener for TrackUrlResolver.
 */
final class TrackUrlListener implements TrackUrlResolver.Listener {
    final Audio551936 audio;
    final AudioItem item;

    TrackUrlListener(Audio551936 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata meta) {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onFailure(String html, int err) {
        // Only error codes -3 and -1 keep the returned page.
        switch (err) {
        case -3:
            // Fall through.
        case -1:
            // Codes -3 and -1 both store the page in lastErrorPage; any other code leaves the
            // earlier value in place.
            audio.lastErrorPage = html;
            break;
        }
    }
}
