/*
 * Runs the start, backgrounding and return of the app once under each Application class and prints
 * every log line, for reading rather than checking.
 */
package com.lanmera.plugin;

import com.lanmera.plugin.app.PluginApp;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric as the Android host runs the app once with the manifest's Application
 * and once with PluginApp, and prints the log. Not a test: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Runs in Robolectric's sandbox before it creates the Application. */
    @BeforeClass
    public static void logToStdout() {
        // Every Log call in the sandbox is also printed here as it happens, while ShadowLog still
        // keeps its list.
        ShadowLog.stream = System.out;
    }

    @Test
    public void pluginAppMulti() {
        run();
    }

    @Test
    @Config(application = PluginApp.class)
    public void pluginApp() {
        run();
    }

    private void run() {
        ActivityController<UnityPlayerActivity> activity = AppHost.launch();
        AppHost.background(activity);
        AppHost.foreground(activity);
        // Ending the process means the second run starts with no observer left from the first.
        AppHost.end(activity);
    }
}
