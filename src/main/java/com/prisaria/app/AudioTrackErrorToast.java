package com.prisaria.app;

import android.widget.Toast;

final class AudioTrackErrorToast implements Runnable {
    final Audio551936 owner;

    AudioTrackErrorToast(Audio551936 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first; owner also serves as the toast's Context.
        owner.removeDialog(Audio551936.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
