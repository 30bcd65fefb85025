/*
 * Drives one app process under Robolectric. launch returns the activity controller that the other
 * methods take; background and foreground move that activity so ProcessLifecycleOwner reports
 * process stop and start; end leaves that JVM-wide owner stopped and free of the manager.
 */
package com.lanmera.plugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.lanmera.plugin.openad.AppOpenManager;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** What Android does around the app, done under Robolectric for the start and the tests. */
public class AppHost {
    /** Android creates the app's content providers, then the user opens the launcher activity. */
    public static ActivityController<UnityPlayerActivity> launch() {
        // This provider attaches ProcessLifecycleOwner to the app; without it no observer would
        // hear process start or stop.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** ProcessLifecycleOwner reports the process stopped 700 ms after its last activity stops. */
    public static void background(ActivityController<?> activity) {
        activity.pause().stop();
        // One second of main-looper time passes the 700 ms delay, so the stop event has been
        // delivered when this returns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void foreground(ActivityController<?> activity) {
        activity.restart().resume();
    }

    /**
     * Ends this process: ProcessLifecycleOwner is one object for the whole JVM, so the next
     * start must find it stopped and without this manager.
     */
    public static void end(ActivityController<?> activity) {
        if (activity != null) {
            if (activity.get().isResumed()) {
                background(activity);
            }
            activity.destroy();
        }
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(AppOpenManager.Instance);
    }
}
