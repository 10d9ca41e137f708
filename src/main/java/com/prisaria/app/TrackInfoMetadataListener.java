/*
 * When a tag read finishes, it closes the progress dialog and clears the pending task and item. It
 * fills the track info fields from the item and the tag, then shows the info dialog.
 */
package com.prisaria.app;

/**
 * Listener for track metadata updates.
 */
final class TrackInfoMetadataListener implements Id3TagListener {
    final Audio551936 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio551936 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onId3TagRead(Id3Tag trackInfo) {
        audio.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.infoTitle = item.title;
        // A null tag still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The scroll position goes back to zero, so the dialog opens at the top of the text.
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio551936.DIALOG_TRACK_INFO);
    }
}
