// Stand-in for Android's JobScheduler running a JobIntentService's queued work (ButlerService's
// butler commands, ThumbnailService's fetches), which Robolectric's JobScheduler only records: a
// Robolectric shadow, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.relay;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * enqueueWork hands the work to the service, created once per application, whose onHandleWork
 * runs each work item in turn on the service's own background thread, as the job does on a device.
 * It extends ShadowService, so the service's own calls (stopSelf) keep Robolectric's behaviour.
 */
@Implements(className = "android.support.v4.app.JobIntentService")
public class ShadowJobIntentService extends ShadowService {
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static final Map<String, ExecutorService> WORKERS = new HashMap<>();
    /** The work that came in while its service was being created, by service name. */
    private static final Map<String, List<Intent>> CREATING = new HashMap<>();

    /**
     * The jobId is ignored here, so work for one service under two different ids is taken without
     * complaint; the real JobIntentService throws IllegalArgumentException when one component is
     * enqueued with a job id other than its earlier one.
     */
    @Implementation
    protected static void enqueueWork(final Context context, final ComponentName component, int jobId, final Intent work) {
        // Always a task of its own on the main looper: creating the service runs the looper, which
        // must not happen inside the caller's own task (a fragment transaction, a listener).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ShadowJobIntentService.run(context, component, work);
            }
        });
    }

    /** On the main thread: finds or creates the service, then queues the work on its thread. */
    private static synchronized void run(Context context, ComponentName component, final Intent work) {
        final String name = component.getClassName();
        List<Intent> creating = CREATING.get(name);
        if (creating != null) {
            // Creating the service (further up this thread) ran the looper, which brought this work:
            // it goes to that service in turn, not to a second one.
            creating.add(work);
            return;
        }
        List<Intent> works = new ArrayList<>();
        works.add(work);
        Application application = (Application) context.getApplicationContext();
        Service service = SERVICES.get(name);
        if (service == null || service.getApplication() != application) {
            CREATING.put(name, works);
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), work).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            } finally {
                CREATING.remove(name);
            }
            // The service is kept and reused for all later work of this application; the real
            // JobIntentService is destroyed once its queue has drained and is created anew for the
            // next work.
            SERVICES.put(name, service);
            // A new application is a new process: work the last one left queued or blocked ends with it.
            ExecutorService old = WORKERS.remove(name);
            if (old != null) {
                old.shutdownNow();
            }
        }
        ExecutorService worker = WORKERS.get(name);
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "job-" + name);
                    thread.setDaemon(true);
                    return thread;
                }
            });
            WORKERS.put(name, worker);
        }
        final Service target = service;
        for (final Intent each : works) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    ReflectionHelpers.callInstanceMethod(target, "onHandleWork", ClassParameter.from(Intent.class, each));
                }
            });
        }
    }
}
