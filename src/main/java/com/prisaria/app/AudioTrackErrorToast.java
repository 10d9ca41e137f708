package com.prisaria.app;

import android.widget.Toast;

final class AudioTrackErrorToast implements Runnable {
    final Audio551936 owner;

    AudioTrackErrorToast(Audio551936 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first; owner also serves as the toast's Context.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
