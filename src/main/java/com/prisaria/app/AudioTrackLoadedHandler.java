/*
 * Takes the result of an ID3 tag read for an item and shows it in the owner's track info dialog,
 * after closing the progress dialog and clearing the pending task.
 */
package com.prisaria.app;

final class AudioTrackLoadedHandler implements Id3TagListener {
    final Audio551936 owner;
    final AudioItem item;

    AudioTrackLoadedHandler(Audio551936 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onId3TagRead(final Id3Tag id3) {
        owner.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTask = null;
        owner.infoTitle = item.title;
        // A null tag gives empty artist, album and year strings; title and description always come
        // from the item.
        if (id3 != null) {
            owner.infoArtist = id3.artist;
            owner.infoAlbum = id3.album;
            owner.trackYear = id3.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.infoScrollY = 0;
        // showingTrackInfo is set only after every field and the description are filled.
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio551936.DIALOG_TRACK_INFO);
    }
}
