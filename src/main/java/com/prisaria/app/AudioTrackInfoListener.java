package com.prisaria.app;

final class AudioTrackInfoListener implements TrackUrlResolver.Listener {
    final Audio551936 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio551936 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata traceInfo) {
        owner.onTrackInfo(item, traceInfo);
    }

    @Override
    public final void onFailure(String message, int status) {
        // Only statuses -1 and -3 keep the message in lastErrorPage; any other failure is ignored.
        switch (status) {
            case-1:
            case-3:
            owner.lastErrorPage = message;
        }
    }
}
