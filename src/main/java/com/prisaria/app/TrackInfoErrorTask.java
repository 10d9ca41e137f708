/*
 * Closes the progress dialog on the given Audio551936, then shows a long toast; it sets none of
 * that object's track info fields.
 */
package com.prisaria.app;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio551936 audio;

    TrackInfoErrorTask(Audio551936 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
