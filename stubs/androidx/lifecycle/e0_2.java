// Stand-in for the lifecycle library's ProcessLifecycleOwner, built on the Application's
// ActivityLifecycleCallbacks: foreground when the first activity starts, background 700 ms after
// the last one stops (so a configuration change is no trip to the background).
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers hear only g when the first activity starts and f after the last one stops, unlike the
 * library's ProcessLifecycleOwner, which also delivers create, resume and pause events and follows
 * activities from app start without any attach call.
 */
public final class e0_2 implements r_2, Application.ActivityLifecycleCallbacks {
    public static final e0_2 i = new e0_2();

    /** The observers: {@code a} adds, {@code b} removes. */
    public final Registry f = new Registry();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stop = this::stopIfNoneStarted;
    private Application application;
    private int started;
    private boolean foreground;

    /** Follows the activities of this application (once per application). */
    public void attach(Application app) {
        if (app == null || app == application) return;
        if (application != null) application.unregisterActivityLifecycleCallbacks(this);
        application = app;
        started = 0;
        foreground = false;
        app.registerActivityLifecycleCallbacks(this);
    }

    private void stopIfNoneStarted() {
        if (started == 0 && foreground) {
            foreground = false;
            for (d_2 observer : f.observers) observer.f(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        handler.removeCallbacks(stop);
        if (!foreground) {
            foreground = true;
            for (d_2 observer : f.observers) observer.g(this);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) handler.postDelayed(stop, 700);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public final class Registry {
        final CopyOnWriteArrayList<d_2> observers = new CopyOnWriteArrayList<>();

        /** Adds an observer (an Application observer also makes its activities followed). */
        public void a(d_2 observer) {
            if (observer instanceof Application) attach((Application) observer);
            if (observers.addIfAbsent(observer) && foreground) observer.g(e0_2.this);
        }

        public void b(d_2 observer) {
            observers.remove(observer);
        }
    }
}
