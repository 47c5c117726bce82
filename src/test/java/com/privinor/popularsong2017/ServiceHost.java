package com.privinor.popularsong2017;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it creates the app's services, registers the
 * binders of the bound ones, hands each started intent to its service, and runs the loopers until
 * nothing is left to do. Every MediaPlayer data source lasts 30 seconds and prepares at once, and
 * AsyncTasks run where they are executed, their results posted to the main looper.
 */
final class ServiceHost {

    static final int TRACK_MILLIS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Robolectric tells bound services apart by the bind intent's action; any other bind
        // reaches the audio service, which the screen binds with its start and play actions.
        Intent audio = new Intent(this.app, AudioService.class);
        Intent cache = new Intent("com.privinor.popularsong2017.AudioCache.action.START", null, this.app, AudioCacheService.class);

        // The cache first: the audio service binds it while it is created.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                                                                             this.service(AudioCacheService.class).onBind(cache));
        shadowOf(this.app).setComponentNameAndServiceForBindService(audio.getComponent(), this.service(AudioService.class).onBind(audio));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = this.services.get(type.getName());

        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            this.services.put(type.getName(), service);
        }

        return (T) service;
    }

    /**
     * Delivers started intents and runs the main and the services' loopers until all are idle.
     */
    @SuppressWarnings("unchecked")
    void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());

        for (int round = 0; round < 10000; round++) {
            main.idle();

            Intent started = shadowOf(this.app).getNextStartedService();

            if (started != null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    this.service(type).onStartCommand(started, 0, ++this.startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }

                continue;
            }

            // An IntentService's looper is known to Robolectric only once its thread loops, so it
            // is taken from the service itself.
            for (Service service : this.services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }

            if (main.isIdle() && (shadowOf(this.app).peekNextStartedService() == null)) {
                return;
            }
        }

        throw new IllegalStateException("the services never came to rest");
    }

    /**
     * Destroys every service, as when the app's process ends, and lets their last work finish.
     */
    void destroyAll() {
        for (Service service : this.services.values()) {
            service.onDestroy();
        }

        this.services.clear();
        this.idle();
    }
}
