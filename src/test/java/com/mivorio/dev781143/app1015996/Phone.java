/*
 * Keeps a registry of live services keyed by class, the start id each one last received, and which
 * ones were ever bound. until reconciles that registry with Robolectric's records on every pass.
 * setUp resets it all, clears the LocalBroadcastManager singleton and swaps Robolectric's bind
 * lookup map so that binds reach the registry's instance. Each pass of until checks the condition,
 * drains the main looper, delivers started and stopped intents, then sweeps for services that
 * nothing holds; settle is until with a condition that never holds. setUp must run once per test
 * before anything else.
 */
package com.mivorio.dev781143.app1015996;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the phone's part under Robolectric, for the tests and the start: keeps one instance of each
 * service as the system does, hands it the intents the app starts it with (again for services that
 * services start), connects the app's binds to the real service's binder, keeps a service while it
 * is started or bound and destroys it when neither holds, answers MediaPlayer as a device would and
 * grants the permissions the app asks for.
 */
public final class Phone {
    /** Duration the device reports for every audio source. */
    public static final int TRACK_MILLIS = 3000;

    /**
     * One instance per service class: service() creates entries on first use and destroy() is the
     * only place they leave.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Presence means the service has been started; the value is compared with an IntentService's
     * stopSelf id to tell whether its last start was stopped.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** Services that had a connection: the last one going destroys a service that is not started. */
    private static final Set<Service> bound = new HashSet<>();
    /** Connections per service at the last look, to tell the binds among the started intents. */
    private static Map<Class<? extends Service>, Integer> connections = new HashMap<>();
    /**
     * Set by setUp, which must run before until or connections use it.
     */
    private static Application app;
    /**
     * One counter shared by all services and never reset by setUp, so ids keep growing across a
     * run.
     */
    private static int startId;

    private Phone() {
    }

    public static void setUp(Application application) {
        app = application;
        services.clear();
        lastStartIds.clear();
        bound.clear();
        connections = new HashMap<>();
        // A new phone has no receivers left over from an earlier test's services and screens.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Nulling the static instance makes the next getInstance build a new manager that has
            // no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowApplication shadowApp = shadowOf(application);
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        // Every data source reports TRACK_MILLIS as its duration, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Robolectric looks up each bind's binder here: a bind naming a service reaches its live
        // instance, created by that bind when there is none, as the system does.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent",
                new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object otherwise) {
                        // Robolectric keys this map by the FilterComparison of the bind intent.
                        Intent intent = ((Intent.FilterComparison) key).getIntent();
                        if (intent.getComponent() == null) {
                            // An implicit bind with no component gets Robolectric's own default
                            // answer.
                            return otherwise;
                        }
                        // The answer has the type of Robolectric's empty default: component and binder.
                        return ReflectionHelpers.callConstructor(otherwise.getClass(),
                                ClassParameter.from(ComponentName.class, intent.getComponent()),
                                ClassParameter.from(IBinder.class, service(classOf(intent.getComponent())).onBind(intent)));
                    }
                });
    }

    /** The live instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // buildService(...).create() runs only onCreate. Starting and binding happen later
            // through start and the bind lookup.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** The app's live connections per service; Robolectric keeps which service each one reached. */
    private static Map<Class<? extends Service>, Integer> connections() {
        // Robolectric's record of which component each connection reached; connections missing
        // from it are not counted.
        Map<ServiceConnection, ?> reached = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
        Map<Class<? extends Service>, Integer> counts = new HashMap<>();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (reached.containsKey(connection)) {
                ComponentName name = ReflectionHelpers.getField(reached.get(connection), "componentNameForBindService");
                // Counts per class, so two connections to the same service give 2.
                counts.merge(classOf(name), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Runs what the app started and lets the main thread and the workers finish, until quiet. */
    public static void settle() {
        // The condition never holds, so this returns false at the first idle pass once 400 ms have
        // gone by since the call.
        until(() -> false, 400);
    }

    /**
     * Runs started services and the main looper until the condition holds; false when the time ran
     * out first. With a condition that never holds, it returns once nothing happened for the time given.
     */
    public static boolean until(Callable<Boolean> condition, long millis) {
        // Moves to the time of the latest busy pass.
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + millis;
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            try {
                // The condition is checked first, so one that already holds returns before any
                // work runs.
                if (condition.call()) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Records whether the main looper had queued work before it is drained.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric lists each bind among the started services: as many intents of a
            // service as it gained connections create it and start nothing.
            Map<Class<? extends Service>, Integer> live = connections();
            Map<Class<?>, Integer> binds = new HashMap<>();
            for (Map.Entry<Class<? extends Service>, Integer> entry : live.entrySet()) {
                // Example: a service with 1 connection at the last look and 3 now gets 2 here, so
                // 2 of its queued intents are treated as binds and skipped.
                binds.put(entry.getKey(), entry.getValue() - connections.getOrDefault(entry.getKey(), 0));
                // Marking the service bound lets the sweep below destroy it once its last
                // connection is gone.
                bound.add(service(entry.getKey()));
            }
            // This snapshot is the base for the next pass's difference.
            connections = live;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Each intent uses up one bind of its class and is started only once the count
                // drops below zero. A class with no new binds merges to -1, so its intents always
                // start.
                if (binds.merge(classOf(intent.getComponent()), -1, Integer::sum) < 0) {
                    start(intent);
                }
                // Any dequeued intent counts as activity, a skipped bind included.
                busy = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                // A stop destroys the instance whatever binds remain; destroy returns false for a
                // class that has no live instance.
                busy |= destroy(services.get(classOf(intent.getComponent())));
            }
            // Iterates over a copy, because destroy removes entries from services.
            for (Service service : services.values().toArray(new Service[0])) {
                ShadowService shadow = shadowOf(service);
                Integer last = lastStartIds.get(service);
                // For any other service, one stopSelf ends its started state. An IntentService
                // stays started unless the stopSelf id equals its last start id, so a stop for an
                // earlier start keeps it while later work is queued.
                boolean started = last != null && !(shadow.isStoppedBySelf()
                        && (!(service instanceof IntentService) || shadow.getStopSelfId() == last));
                // Only services that were started or bound at some point are destroyed, and only
                // when they are no longer started and have no live connection now. A service that
                // service() merely created is kept.
                if ((last != null || bound.contains(service)) && !started && !live.containsKey(service.getClass())) {
                    busy |= destroy(service);
                }
            }
            long now = System.currentTimeMillis();
            // A busy pass never ends the loop. The first idle pass at or after end returns false,
            // so a run that stays busy can outlast millis.
            if (busy) {
                quietSince = now;
            } else if (now >= end || now - quietSince >= millis) {
                return false;
            }
            try {
                // The short pause gives worker threads time to progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait as a timeout and keeps the thread's interrupt flag
                // set.
                return false;
            }
        }
    }

    private static void start(Intent intent) {
        Service service = service(classOf(intent.getComponent()));
        // Ids increase by one per start across all services.
        int id = ++startId;
        lastStartIds.put(service, id);
        // A start after stopSelf keeps the service going again.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        // Delivered directly with flags 0; the returned start mode is ignored.
        service.onStartCommand(intent, 0, id);
    }

    private static boolean destroy(Service service) {
        // Null or an already removed instance returns false, so a second stop for the same service
        // destroys nothing.
        if (service == null || !services.containsValue(service)) {
            return false;
        }
        // Removes the entry by its value, since the key class is not at hand here.
        services.values().remove(service);
        lastStartIds.remove(service);
        bound.remove(service);
        // onDestroy runs only after the bookkeeping has dropped the service.
        service.onDestroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(ComponentName name) {
        try {
            // The component's class name must load on the test class path; otherwise the test
            // fails with an AssertionError.
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
