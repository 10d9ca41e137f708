/*
 * Closes the progress dialog, clears the pending task and item, and fills the track info fields
 * from the item alone. Then it shows the info dialog.
 */
package com.prisaria.app;

/**
 * Shows the track info dialog without any metadata.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio551936 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio551936 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.infoTitle = item.title;
        // Artist, album, year and stream fields are set to empty strings, so no values from an
        // earlier track are left behind.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.infoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio551936.DIALOG_TRACK_INFO);
    }
}
