package com.velviza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the platform's part for the services that the app starts: Robolectric only records
 * startService, so this creates each service, hands it the intent, waits for an IntentService's
 * worker and destroys a service that stopped itself.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** A fresh process for each test: the support LocalBroadcastManager would keep earlier receivers. */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Delivers every started service intent, and those that they start, until none is left. */
    void run() {
        Intent intent;
        while (idle() && (intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent, true);
        idle();
    }

    /** The running instance of a service, created as the platform would on a bind or start. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName(), new Intent(app, type)).get());
    }

    /** Starts the intent's service; waits for an IntentService's work when wait is set. */
    Service deliver(Intent intent, boolean wait) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = controller(name, intent);
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        if (wait && service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                running.remove(name);
            }
        }
        return service;
    }

    private ServiceController<? extends Service> controller(String name, Intent intent) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /** Runs the app until the condition holds, for work on other threads; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not met in 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }
}
