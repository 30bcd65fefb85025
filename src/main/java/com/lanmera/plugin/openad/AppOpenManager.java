/*
 * Shows an app open ad when the whole process comes to the foreground, within limits read from an
 * asset and kept in preferences. The constructor registers the instance for activity callbacks,
 * which track the current activity, and for process lifecycle events, whose ON_START runs onStart.
 * onStart loads the default config, then either shows the ad directly or, when the show type is
 * nonzero, asks Unity to show it through UnitySendMessage, falling back to the direct path when
 * that request cannot be sent. showAdIfAvailable passes the request through checkConditionShow and
 * shows a loaded ad on the current activity, otherwise calling fetchAd. When a shown ad is
 * dismissed or fails to show, it is cleared and the next one is fetched.
 */
package com.lanmera.plugin.openad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lanmera.plugin.util.PreUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "mysdk";

    /**
     * Marks the first foreground of this launch; both onStart and checkConditionShow clear it, so
     * the show-first setting applies once per launch.
     */
    private static boolean isFirstOpenofturn = true;

    private final Application mPluginApp;

    private AppOpenAd appOpenAd = null;
    private boolean isLoaddingAppOpenAd = false;

    /**
     * Static, so it is shared across instances; it is set when an ad reaches full screen and
     * cleared on dismissal, which stops a second show over one already up.
     */
    private static boolean isShowingAd = false;

    /**
     * Wall-clock seconds of the last show attempt; it is 0 until the first show, so the delay
     * check passes the first time.
     */
    private long timeShow = 0;

    /**
     * Milliseconds when the last load was requested; a flagged load older than 15 seconds no
     * longer blocks a new one.
     */
    private long tLoadAppOpenAd = 0;
    private Activity currentActivity;
    private Activity unityActivity = null;
    /**
     * Static handle to the most recently built manager, overwritten by each constructor call.
     */
    public static AppOpenManager Instance = null;

    public AppOpenManager(Application app) {
        Instance = this;
        mPluginApp = app;
        mPluginApp.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Counts process launches in preferences. The first launch stores 1, and
        // checkConditionShow compares this count with app_open_ad_at_open.
        int c = PreUtil.getInt(mPluginApp, "count_open_game_app", 0);
        c++;
        PreUtil.setInt(mPluginApp, "count_open_game_app", c);

        // Re-armed for each new manager, so the show-first rule applies to this launch.
        isFirstOpenofturn = true;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    public void onStart() {
        // The config is loaded before the show type is read, so the first start already sees the
        // asset values.
        readDefaultConfig();

        int i_ty_show = PreUtil.getInt(mPluginApp, "app_open_ad_ty_show", 0);
        if(i_ty_show == 0)
        {
            showAdIfAvailable();
        }
        else
        {
            // With a nonzero show type, Unity is asked to show the ad, and the native path runs
            // only when that request cannot be sent.
            if(!callUnityShowOpenAds())
                showAdIfAvailable();
        }

        // Later starts in this process no longer count as the first open.
        isFirstOpenofturn = false;
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }


    // asset layout: orientation, show type, at_open, is_showfirst, deltime bytes, then the ad id
    private void readDefaultConfig()
    {
        InputStream stream = null;
        try
        {
            // Returns once app_open_ad_at_open holds anything but the -100 sentinel, so the asset
            // is parsed once and preferences serve every later start.
            if(PreUtil.getInt(currentActivity, "app_open_ad_at_open", -100) != -100)
                return;

            stream = mPluginApp.getAssets().open("appopenad.dat");

            DataInputStream ins = new DataInputStream(stream);

            // available() is taken as the whole asset length. The id is the last size - 5 bytes
            // after the five header bytes; for example, 43 bytes gives a 38-byte id.
            int size = ins.available();

            byte i_oren = ins.readByte();
            byte i_ty_show = ins.readByte();
            byte i_at_open = ins.readByte();
            byte i_is_showfirst = ins.readByte();
            byte i_deltime = ins.readByte();

            byte[] byteID = new byte[size - 5];
            ins.read(byteID, 0, size - 5);
            // Decoded with the platform default charset.
            String id = new String(byteID);

            // Bytes widen to int with their sign, so each stored setting lies between -128 and
            // 127.
            PreUtil.setInt(mPluginApp, "app_open_ad_orentation", i_oren);
            PreUtil.setInt(mPluginApp, "app_open_ad_ty_show", i_ty_show);
            PreUtil.setInt(mPluginApp, "app_open_ad_at_open", i_at_open);
            PreUtil.setInt(mPluginApp, "app_open_ad_is_showfirst", i_is_showfirst);
            PreUtil.setInt(mPluginApp, "app_open_ad_deltime", i_deltime);
            PreUtil.setString(mPluginApp, "app_open_ad_id", id);

            log("readDefaultConfig oren="+i_oren + ", typeshow="+i_ty_show +", showat="+ i_at_open + ", showfirst=" + i_is_showfirst + ", del="+i_deltime +", adid="+id);
        }
        catch (Exception ex)
        {
            // Any failure is logged and swallowed, so onStart goes on with the stored or default
            // values.
            log("open ad read default ex=" + ex.toString());
        }
        finally
        {
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Loads one app open ad unless one is already held, a load under 15 seconds old is pending, or
     * no ad id is stored.
     */
    public void fetchAd() {
        log("open ad fetchAd 1");
        if (isAdAvailable()) {
            return;
        }

        log("open ad fetchAd 2");

        String id = PreUtil.getString(mPluginApp, "app_open_ad_id", "");
        log("open ad fetchAd id="+id + ", isLoaddingAppOpenAd="+isLoaddingAppOpenAd);

        long curtime = System.currentTimeMillis();
        // A flagged load blocks for 15 seconds only. For a request at t=0 ms, a call at 14000 ms
        // returns, while one at 16000 ms starts a new load, so a callback that never arrives
        // cannot block fetching for good.
        if (isLoaddingAppOpenAd && curtime - tLoadAppOpenAd < 15000) {
            return;
        }

        if(id == null || id.length() <= 0)
            return;

        isLoaddingAppOpenAd = true;

        AppOpenAd.AppOpenAdLoadCallback loadListener =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    // The ad is stored for showAdIfAvailable. Every callback clears the load flag,
                    // so the next fetchAd is not held back.
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        AppOpenManager.this.appOpenAd = ad;
                        isLoaddingAppOpenAd = false;

                        log("open ad fetchAd ok");
                    }

                    // There are two failure overloads, one taking an int code and one taking a
                    // LoadAdError; both clear the flag and log.
                    public void onAppOpenAdFailedToLoad(int loadAdError) {
                        isLoaddingAppOpenAd = false;

                        log("open ad fetchAd fail1="+loadAdError);
                    }

                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        isLoaddingAppOpenAd = false;

                        log("open ad fetchAd fail="+loadAdError.toString());
                    }
                };

        int orentation = PreUtil.getInt(mPluginApp, "app_open_ad_orentation", 0);
        AdRequest request = getAdRequest();

        // A stored orientation of 0 requests a portrait ad; any other value requests landscape.
        if(orentation == 0)
        {
            AppOpenAd.load(
                    mPluginApp, id, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadListener);

            log("open ad fetchAd portrait");
        }
        else
        {
            AppOpenAd.load(
                    mPluginApp, id, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE, loadListener);

            log("open ad fetchAd lanscape");
        }

        // Stamped after the load call; the 15-second window starts here.
        tLoadAppOpenAd = System.currentTimeMillis();
    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /**
     * Returns -1 when the launch count is below the configured open number, which means no show
     * and no fetch. Returns 0 when the first-open rule, the delay or an exception blocks the show,
     * which means no show but a fetch. Returns 1 when a show may go ahead.
     */
    private int checkConditionShow()
    {
        try
        {
            int c = PreUtil.getInt(currentActivity, "count_open_game_app", 1);
            int cf = PreUtil.getInt(currentActivity, "app_open_ad_at_open", 2);
            int firstshow = PreUtil.getInt(currentActivity, "app_open_ad_is_showfirst", 1);
            int deltime = PreUtil.getInt(currentActivity, "app_open_ad_deltime", 30);

            // With at_open set to 2, the first launch (count 1) returns -1 and the second launch
            // (count 2) passes. The first-open flag is cleared here as well.
            if(c < cf)
            {
                log("open ad checkConditionShow show at count < cf, c=" + c + ", cf="+cf);
                isFirstOpenofturn = false;
                return -1;
            }

            if(isFirstOpenofturn)
            {
                isFirstOpenofturn = false;

                if(firstshow == 0)
                {
                    log("open ad checkConditionShow not show fist");
                    return 0;
                }
            }

            // The seconds since the last show must exceed deltime. With deltime 30, a start 30 s
            // after a show is refused and one at 31 s passes.
            long curt = System.currentTimeMillis() / 1000;
            if(curt - timeShow <= deltime)
            {
                log("open ad checkConditionShow not allow deltime cf=" + deltime);
                return 0;
            }

            log("open ad checkConditionShow ok");
            return 1;
        }
        catch (Exception ex)
        {
            log("open ad checkConditionShow ex=" + ex.toString());
        }

        return 0;
    }

    public void showAdIfAvailable() {
        log("open ad showAdIfAvailable");

        int checked = checkConditionShow();
        boolean adshowed = false;
        if (checked > 0) {
            if (!isShowingAd && isAdAvailable()) {
                log("open ad showAdIfAvailable show");

                adshowed = true;
                // Stamped before show, so the delay counts from the attempt even if the ad later
                // fails to show.
                timeShow = System.currentTimeMillis() / 1000;

                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Dropping the used ad makes isAdAvailable false, so fetchAd
                                // starts a fresh load.
                                AppOpenManager.this.appOpenAd = null;
                                isShowingAd = false;

                                fetchAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // An ad that fails to show, e.g. expired, is dropped too.
                                AppOpenManager.this.appOpenAd = null;
                                fetchAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();

                                isShowingAd = true;
                            }
                        };

                // Shown on the activity last seen started or resumed.
                appOpenAd.show(currentActivity, fullScreenContentCallback);
            } else {
                if(isShowingAd)
                {
                    log("open ad showAdIfAvailable is ads showing");
                }
                else
                {
                    log("open ad showAdIfAvailable is ads no avaiable");
                }
            }
        }


        // A result of -1 skips fetching. A result of 0, or 1 without a show, loads an ad so one is
        // ready for a later start.
        if(checked >= 0 && !adshowed)
        {
            fetchAd();
        }

    }

    /**
     * Reaches UnityPlayer by reflection, so no compile-time link to Unity is needed, and sends
     * showOpenAds to MyAdsHelperBridge. Returns false, so the caller shows the ad natively, when
     * no activity is recorded or the lookup or call throws.
     */
    private boolean callUnityShowOpenAds() {
        if (unityActivity == null) return false;
        try {
            Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = player.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessage.invoke(null, "MyAdsHelperBridge", "showOpenAds", "showOpenAds open");
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Tracks the foreground activity that is used for showing ads and for preference reads.
        currentActivity = activity;
        if (currentActivity.getClass().getName().contains(""))
            unityActivity = currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated on resume as well, so an activity that resumes without a new start becomes the
        // target.
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
