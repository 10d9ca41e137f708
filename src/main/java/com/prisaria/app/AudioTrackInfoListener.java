package com.prisaria.app;

final class AudioTrackInfoListener implements TrackUrlResolver.Listener {
    final Audio551936 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio551936 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String message, int status) {
        // Only statuses -1 and -3 keep the message in lastErrorPage; every failure still opens the
        // dialog, without stream details.
        switch (status) {
            case-1:
            case-3:
            owner.lastErrorPage = message;
        }
        owner.showTrackInfo(item, TrackMetadata.empty());
    }
}
