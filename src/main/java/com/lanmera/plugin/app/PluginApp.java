/*
 * Application subclass that, at process start, starts the Mobile Ads SDK with an empty completion
 * callback and then creates the AppOpenManager that shows app open ads when the app comes to the
 * foreground.
 */
package com.lanmera.plugin.app;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lanmera.plugin.openad.AppOpenManager;

public class PluginApp extends Application {
    private static AppOpenManager mAppOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // Kept in a static field, so the manager stays referenced for the life of the process.
        mAppOpenManager = new AppOpenManager(PluginApp.this);

        Log.d("mysdk", "PluginApp oncreate");
    }
}
