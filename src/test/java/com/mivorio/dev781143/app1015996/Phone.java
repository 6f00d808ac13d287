package com.mivorio.dev781143.app1015996;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the phone's part under Robolectric, for the tests and the start: keeps one instance of each
 * service as the system does, hands it the intents the app starts it with (again for services that
 * services start), connects the app's binds to the real service's binder, answers MediaPlayer as a
 * device would and grants the permissions the app asks for.
 */
public final class Phone {
    /** Duration the device reports for every audio source. */
    public static final int TRACK_MILLIS = 3000;

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** Services the app binds: the system keeps them while bound, whatever stopSelf says. */
    private static final Set<Class<?>> bound = new HashSet<>();
    private static Application app;
    private static int startId;

    private Phone() {
    }

    public static void setUp(Application application) {
        app = application;
        services.clear();
        lastStartIds.clear();
        bound.clear();
        // A new phone has no receivers left over from an earlier test's services and screens.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowApplication shadowApp = shadowOf(application);
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the player with its START and PLAY intents, the cache with its START intent.
        bindable(AudioService.class, null, "com.mivorio.dev781143.app1015996.audio.action.START",
                "com.mivorio.dev781143.app1015996.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev781143.app1015996.AudioCache.action.START");
    }

    /** Lets intents naming the service and one of the actions bind to its live instance. */
    public static void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        bound.add(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The live instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs what the app started and lets the main thread and the workers finish, until quiet. */
    public static void settle() {
        until(() -> false, 400);
    }

    /**
     * Runs started services and the main looper until the condition holds; false when the time ran
     * out first. With a condition that never holds, it returns once nothing happened for the time given.
     */
    public static boolean until(Callable<Boolean> condition, long millis) {
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + millis;
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy |= destroy(services.get(classOf(intent)));
            }
            for (Service service : services.values().toArray(new Service[0])) {
                ShadowService shadow = shadowOf(service);
                Integer last = lastStartIds.get(service);
                if (last != null && !bound.contains(service.getClass()) && shadow.isStoppedBySelf()
                        && (!(service instanceof IntentService) || shadow.getStopSelfId() == last)) {
                    busy |= destroy(service);
                }
            }
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now >= end || now - quietSince >= millis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static void start(Intent intent) {
        Service service = service(classOf(intent));
        int id = ++startId;
        lastStartIds.put(service, id);
        service.onStartCommand(intent, 0, id);
    }

    private static boolean destroy(Service service) {
        if (service == null || !services.containsValue(service)) {
            return false;
        }
        services.values().remove(service);
        lastStartIds.remove(service);
        service.onDestroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
