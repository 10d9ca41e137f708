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
        owner.removeDialog(3);
        owner.clearFetchTimeOutExpiration();
        owner.trackTitle = item.title;
        // A null tag clears artist, album and year so values from the previous track are not kept.
        if (id3 != null) {
            owner.trackArtist = id3.artist;
            owner.trackAlbum = id3.album;
            owner.trackYear = id3.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showTrackDescription();
        // trackLoaded is set only after every field and the description are filled.
        owner.trackLoaded = true;
        owner.clearTrackInfoExpiration();
        owner.showDialog(2);
    }
}
