/*
 * Used by the screen tests to launch the screen with its services in place. Each launch call
 * replaces both static fields with newly created services, so read player and cacheService only
 * after launch. The binders are registered before the activity is built, so that binds made while
 * setup runs the screen through its start find them. The player is kept as its controller so tests
 * can feed it start intents; the cache is kept as the service itself.
 */
package com.prisaria.app;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part that Robolectric leaves to the run: creates the services the screen binds
 * to and answers its binds with their binders, then launches the screen.
 */
final class AppHost {
    static ServiceController<AudioService> player;
    static AudioCacheService cacheService;

    private AppHost() {
    }

    static ActivityController<Audio551936> launch(Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        answerBind(new Intent("com.prisaria.app.audio.action.START", null, app, AudioService.class), player.get());
        answerBind(new Intent(app, AudioCacheService.class), cacheService);
        return Robolectric.buildActivity(Audio551936.class, intent).setup();
    }

    private static void answerBind(Intent intent, Service service) {
        // onBind is called directly with the same intent that is then registered, so the screen
        // receives whatever binder the service returns for that intent.
        final IBinder binder = service.onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), binder);
    }
}
