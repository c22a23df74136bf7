package com.elvovex.dj_feeling_good_remix_offline_playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric, which records the services the app starts instead of
 * running them: runs each as Android would. A plain service keeps one instance; an IntentService
 * gets a new one that handles the intent on its worker thread and is destroyed after.
 */
final class Host {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        // A new application each test: the broadcast manager must not outlive the last one's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Creates AudioCacheService, to be started and bound as the app asks.
     */
    AudioCacheService cacheService() {
        AudioCacheService service = (AudioCacheService) services.get(AudioCacheService.class);

        if (service == null) {
            service = Robolectric.buildService(AudioCacheService.class).create().get();
            services.put(AudioCacheService.class, service);
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, AudioCacheService.class), service.onBind(null));
        }
        return service;
    }

    Service service(Class<?> serviceClass) {
        return services.get(serviceClass);
    }

    /**
     * Runs the services started so far, and those they start in turn, until none is left.
     */
    void runServices() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();

            if (intent == null) {
                return;
            }
            finish(start(intent));
        }
        throw new AssertionError("The services keep starting each other");
    }

    /**
     * Starts {@code intent}'s service; an IntentService is left working on it.
     */
    ServiceController<? extends Service> start(Intent intent) {
        Class<? extends Service> serviceClass;

        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        }
        Service service = services.get(serviceClass);

        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        // bindService is recorded as a start with the bare component.
        if (intent.getAction() != null) {
            service.onStartCommand(intent, 0, 1);
        }
        return null;
    }

    /**
     * Waits for an IntentService started by {@link #start} to finish its work, then destroys it.
     */
    void finish(ServiceController<? extends Service> controller) {
        if (controller != null) {
            Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");

            shadowOf(looper).idle();
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
