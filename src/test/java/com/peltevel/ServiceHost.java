package com.peltevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the OS's part for the app's own services under Robolectric, which records startService and
 * bindService but runs no service: it creates the service an intent names, hands it the intent, and
 * connects the bound services' binders. It also registers the media that Robolectric's MediaPlayer plays.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        // Every data source plays for 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // bindable() creates each service at once, so a bind and later started intents reach the
        // same instance.
        bindable(AudioService.class, "com.peltevel.audio.action.START");
        bindable(AudioCacheService.class, "com.peltevel.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, this.app, type);
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this.app, type), service(type.getName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        // Keeps one instance per class name for the host's lifetime, so repeated starts reuse it.
        Service service = this.services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            this.services.put(className, service);
        }
        return service;
    }

    // Hands every started intent to its service until none is left, and delivers what they post
    void run() {
        // Idle first, so that starts posted from main-looper work are recorded before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            // The start id counts up from 1 across all services, one id per start.
            service.onStartCommand(intent, 0, ++this.startId);
            if (service instanceof IntentService) {
                // An IntentService handles the intent on its own looper, which Robolectric leaves
                // paused until it is idled here.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            // Delivers what the work posted; the loop then picks up any services that this
            // started.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Reads the worker looper through Android's private field and fails the test if the
            // field is absent.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
