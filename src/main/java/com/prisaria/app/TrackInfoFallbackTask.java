package com.prisaria.app;

/**
 * Shows the track info dialog without any metadata.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio551937 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio551937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.scrUpdateTrackInfoDialog();
        audio.scrDisableQueueButton();
        // Same fields as the metadata path, but artist, album, year and shoutcast are always
        // empty; only the title and description come from the item.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrUpdateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
