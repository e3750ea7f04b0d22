/*
 * Stands in for Android's service lifecycle in Robolectric tests. The constructor registers each
 * bind intent with a service's binder, pump feeds started intents to cached service controllers
 * and runs the main looper, and waitFor repeats pump until a test condition holds. All three share
 * one class-name-keyed cache, so destroy must re-register the binds to point them at the new
 * instance. Intents for the held class queue until release.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app's services, which Robolectric leaves to the test: it creates
 * each service once, hands it the intents the app starts it with, answers the app's binds with
 * the service's binder, gives every media source a length so MediaPlayer can play it, and has
 * its external storage mounted.
 */
class Host {
    /**
     * Duration in milliseconds reported for every data source, so each track plays for 3 seconds.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, because pump only learns the component's class name from an intent.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are binds only. */
    private final List<Intent> bindsOnly = new ArrayList<>();

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets TRACK_MS length and a zero preparation delay, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bindsOnly.add(new Intent(app, AudioCacheService.class));
        bindsOnly.add(new Intent("com.pritetix.aghaniafra7islamiya.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, bindsOnly.get(0));
        // Indices 0 and 1 follow the order of the adds above.
        AudioService player = bindable(AudioService.class, bindsOnly.get(1));
        // This play-action intent is not in bindsOnly, so when it is started, pump still delivers
        // it as a start command.
        bindable(AudioService.class, new Intent(player.getPlayAction(), null, app, AudioService.class));
    }

    private final Map<Intent, Class<? extends Service>> binds = new HashMap<>();

    /**
     * Records the intent's class for destroy, creates or reuses the service, and has the shadow
     * application answer binds on this intent with that instance's onBind result.
     */
    private <T extends Service> T bindable(Class<T> type, Intent bind) {
        binds.put(bind, type);
        T service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One controller per class, created on first use and reused until destroy removes it.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Ends a service as Android would once nothing uses it; the next start or bind creates a new one.
     */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null)
            controller.destroy();
        // bindable puts an already present key, which replaces a value without adding an entry, so
        // the map's structure is unchanged during this loop.
        for (Map.Entry<Intent, Class<? extends Service>> bind : binds.entrySet()) {
            if (bind.getValue() == type)
                bindable(type, bind.getKey());
        }
    }

    /** A service whose start intents wait until release, as when it is slow to begin. */
    Class<? extends Service> held;
    private final List<Intent> waiting = new ArrayList<>();

    void release() {
        // Cleared first, so the replayed intents are delivered on the next pump instead of being
        // queued again.
        held = null;
        for (Intent intent : waiting)
            app.startService(intent);
        waiting.clear();
    }

    /**
     * Hands the started services their intents and runs what is due on the main thread.
     */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Binds were already answered through onBind and are never delivered as start
            // commands.
            if (isBind(intent))
                continue;
            String name = intent.getComponent().getClassName();
            if (held != null && held.getName().equals(name)) {
                waiting.add(intent);
                continue;
            }
            try {
                // Makes sure a controller exists, so services.get(name) below is never null.
                service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(name).withIntent(intent).startCommand(0, 0);
        }
        // Runs main-thread work only after the queue is empty; any services it starts are
        // delivered on the next pump.
        ShadowLooper.idleMainLooper();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindsOnly) {
            // filterEquals ignores extras, so a bind intent matches whatever extras it carries.
            if (bind.filterEquals(intent))
                return true;
        }
        return false;
    }

    /**
     * Pumps until the condition holds, while background threads do their work.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked after the condition, so a condition met on the last pump still
        // passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Gives background threads time to run between pumps.
            Thread.sleep(10);
        }
    }

    AudioService player() {
        return service(AudioService.class);
    }
}
