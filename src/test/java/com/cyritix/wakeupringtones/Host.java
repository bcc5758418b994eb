package com.cyritix.wakeupringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for the app under Robolectric: it hands back the services the
 * soundboard binds, delivers started intents to their services, and registers every sound's media
 * info with the shadowed MediaPlayer.
 */
final class Host {
    final Application app;
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final List<Intent> bindIntents = new ArrayList<>();

    Host(Application app) {
        this.app = app;
        // A new process: the app's and the support library's singletons start empty
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio31687_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        // Each service is created once per Host and reused for every delivery, so its state
        // carries over between starts as a running service's would.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind is matched with filterEquals, which compares action, data, type, class and
        // categories but not extras, so this action and class must both equal the soundboard's
        // bind intent.
        bindable(new Intent("com.cyritix.wakeupringtones.soundboard.action.START", null, app, AudioService.class),
                audioService);
        bindable(new Intent(app, AudioCacheService.class), cacheService);
        // Every data source reports a 3000 ms length and no preparation delay; the tests'
        // elapse(3100) counts on that length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Launches the soundboard as the launcher does and delivers the services it starts.
     */
    ActivityController<Audio31687> launchSoundboard() {
        final ActivityController<Audio31687> controller = Robolectric.buildActivity(Audio31687.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio31687.class))
                .setup();
        // setup() runs create, start and resume; the intents those steps started are only handed
        // to their services here.
        runServices();
        return controller;
    }

    private void bindable(Intent intent, Service service) {
        bindIntents.add(intent);
        // onBind runs once here, so every bind of this intent gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Delivers every started intent, and those they start in turn, until none is left.
     */
    void runServices() {
        // Idle first, so work posted during setup has run before the started intents are read.
        idle();
        Intent intent;
        // getNextStartedService removes each intent it returns; the loop ends only when a delivery
        // starts nothing new.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    void deliver(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return; // Robolectric lists a bind among the started intents
            }
        }
        final String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Every start uses flags 0 and start id 1; the returned mode is ignored.
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            // Any other component is taken to be an IntentService; asSubclass throws
            // ClassCastException for one that isn't.
            runIntentService(intent);
        }
    }

    /**
     * Starts a new instance for the intent and waits until its worker thread has handled it.
     */
    IntentService runIntentService(Intent intent) {
        final Class<? extends IntentService> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final ServiceController<? extends IntentService> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // The worker is a real thread, so the wait is bounded by wall time (10 s), idling the main
        // looper and sleeping 5 ms between checks.
        final long deadline = System.currentTimeMillis() + 10000;
        // An IntentService stops itself once onHandleIntent returns and its queue is empty.
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer from " + type.getSimpleName());
            }
            idle();
            sleep();
        }
        // One more idle delivers what the worker posted to the main looper after the last check,
        // such as local broadcasts.
        idle();
        // Destroyed as the system would after stopSelf; the instance is still returned for
        // inspection.
        controller.destroy();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
