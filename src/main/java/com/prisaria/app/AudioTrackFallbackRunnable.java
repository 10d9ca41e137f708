/*
 * Closes the progress dialog, clears the owner's pending task and item, and fills the owner's info
 * fields from the item alone, with empty tag fields, before showing the track info dialog.
 */
package com.prisaria.app;

final class AudioTrackFallbackRunnable implements Runnable {
    final Audio551936 owner;
    final AudioItem item;

    AudioTrackFallbackRunnable(Audio551936 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Scrolling resets to the top for the new track.
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio551936.DIALOG_TRACK_INFO);
    }
}
