/*
 * Multidex variant of the plugin application. It installs MultiDex as soon as the base context is
 * attached. On create, it logs and notifies DexBridge, then runs the same setup as the plain
 * application: it starts Mobile Ads and creates the AppOpenManager.
 */
package com.lanmera.plugin.app;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.lanmera.plugin.openad.AppOpenManager;

public class PluginAppMulti extends MultiDexApplication {

    private static AppOpenManager mAppOpenManager;

    /**
     * The onCreate body lives in a static method that takes the instance, so it reaches the
     * framework step through superOnCreate, because a static method cannot call super itself.
     */
    public static void safedk_PluginAppMulti_onCreate_f951a606ab3cc482377de9b3bb6a81ba(PluginAppMulti app) {
        app.superOnCreate();

        MobileAds.initialize(app, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAppOpenManager = new AppOpenManager(app);

        Log.d("mysdk", "PluginAppMulti oncreate");

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached, so classes in secondary dex files can
        // load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/lanmera/plugin/app/PluginAppMulti;->onCreate()V");
        // Runs before the body, so DexBridge is notified ahead of super.onCreate and the ad setup.
        DexBridge.appClassOnCreateBefore(this);
        safedk_PluginAppMulti_onCreate_f951a606ab3cc482377de9b3bb6a81ba(this);
    }

    // Lets the static onCreate body reach Application.onCreate
    private void superOnCreate() {
        super.onCreate();
    }
}
