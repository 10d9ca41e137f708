package com.prisaria.app;

/**
 * Listener for track metadata updates.
 */
final class TrackInfoMetadataListener implements TrackInfoCallback {
    final Audio551937 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio551937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.scrUpdateTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty strings for artist, album and year
        // instead of nulls.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call, so a value from an earlier track never carries over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrUpdateTrackInfoView();
        audio.showingTrackInfo = true;
        audio.scrDisableQueueButton();
        audio.showDialog(2);
    }
}
