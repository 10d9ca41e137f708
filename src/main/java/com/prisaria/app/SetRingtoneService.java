package com.prisaria.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies a track into the public folder for a ringtone type and makes it the device default.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
