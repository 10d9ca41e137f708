package com.prisaria.app;

/**
 * Same result as AudioTrackLoadedHandler with no ID3 tag: title and description come from item,
 * and the other fields are empty.
 */
final class AudioTrackFallbackRunnable implements Runnable {
    final Audio551936 owner;
    final AudioItem item;

    AudioTrackFallbackRunnable(Audio551936 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearFetchTimeOutExpiration();
        owner.clearTrackInfoExpiration();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showTrackDescription();
        owner.trackLoaded = true;
        owner.showDialog(2);
    }
}
