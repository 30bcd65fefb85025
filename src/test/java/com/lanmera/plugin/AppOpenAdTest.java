/*
 * Tests the app-open-ad flow only through what the app logs and what it stores in PreUtil's
 * preferences. Each test may store settings, starts the app through AppHost, then moves it to
 * background and foreground or calls AppOpenManager.Instance directly, idling the main looper
 * wherever a stubbed load or dismissal has been posted. @Config swaps the Application or adds
 * shadows over the ad and Unity stubs to reach failure paths.
 */
package com.lanmera.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.lanmera.plugin.app.PluginApp;
import com.lanmera.plugin.app.PluginAppMulti;
import com.lanmera.plugin.openad.AppOpenManager;
import com.lanmera.plugin.util.PreUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    /**
     * The id the asset is expected to supply; it begins with the prefix for which the AppOpenAd
     * stub answers a load with an ad.
     */
    private static final String AD_ID = "ca-app-pub-3940256099942544/3419835294";

    /** An app whose package holds no assets. */
    public static class NoAssetApp extends PluginApp {
        @Override
        public AssetManager getAssets() {
            // An empty AssetManager finds no file, so the config read fails as it would for a
            // missing asset.
            return new AssetManager();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<UnityPlayerActivity> activity;

    @After
    public void end() {
        // Runs after every test, launched or not, so the next start finds no manager left from
        // this one.
        AppHost.end(activity);
    }

    @Test
    public void pluginAppMultiStarts() {
        assertTrue(app instanceof PluginAppMulti);
        assertEquals(2, logged("MultiDex", "Installing application"));
        assertEquals(1, logged("SafeDK", "appClassOnCreateBefore com.lanmera.plugin.app.PluginAppMulti"));
        assertEquals(1, logged("Ads", "MobileAds initialized"));
        assertEquals(1, logged("mysdk", "PluginAppMulti oncreate"));
        // pref gives -100 for an absent key, so 1 shows that one start stored exactly one open.
        assertEquals(1, pref("count_open_game_app"));
    }

    @Test
    @Config(application = PluginApp.class)
    public void pluginAppStarts() {
        // An empty text matches every message, so 0 means these tags were never logged under plain
        // PluginApp.
        assertEquals(0, logged("MultiDex", ""));
        assertEquals(0, logged("SafeDK", ""));
        assertEquals(1, logged("Ads", "MobileAds initialized"));
        assertEquals(1, logged("mysdk", "PluginApp oncreate"));
        assertEquals(1, pref("count_open_game_app"));
    }

    @Test
    public void eachProcessStartCountsAnOpen() {
        AppOpenManager first = AppOpenManager.Instance;
        // A second onCreate stands for a second process start and takes the count from 1 to 2; the
        // first start's manager is removed by hand, since end removes only whatever Instance holds
        // then.
        app.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(first);
        assertEquals(2, pref("count_open_game_app"));
    }

    @Test
    public void assetIsImportedOnceAndTooFewOpensNeitherShowNorLoad() {
        activity = AppHost.launch();
        // With nothing stored, launch imports the asset: orientation 0, show type 0, threshold 2
        // opens, show-first 1, cooldown 30.
        assertEquals(0, pref("app_open_ad_orentation"));
        assertEquals(0, pref("app_open_ad_ty_show"));
        assertEquals(2, pref("app_open_ad_at_open"));
        assertEquals(1, pref("app_open_ad_is_showfirst"));
        assertEquals(30, pref("app_open_ad_deltime"));
        assertEquals(AD_ID, PreUtil.getString(app, "app_open_ad_id", ""));
        // One open against a threshold of 2 gives c=1, cf=2, so no ad is shown or fetched.
        assertEquals(1, logged("mysdk", "count < cf, c=1, cf=2"));
        assertEquals(0, logged("mysdk", "fetchAd"));

        // Lowering the threshold and starting again checks that the asset is not read twice: the
        // stored 1 survives and readDefaultConfig stays at one log.
        PreUtil.setInt(app, "app_open_ad_at_open", 1);
        AppHost.background(activity);
        AppHost.foreground(activity);
        assertEquals(1, pref("app_open_ad_at_open"));
        assertEquals(1, logged("mysdk", "readDefaultConfig"));
    }

    @Test
    @Config(application = NoAssetApp.class)
    public void missingAssetIsLoggedAndTriedAgain() {
        activity = AppHost.launch();
        AppHost.background(activity);
        AppHost.foreground(activity);
        // Each start retries the read: one failure at launch plus one after the return make 2, and
        // at_open is never stored.
        assertEquals(2, logged("mysdk", "read default ex=java.io.FileNotFoundException"));
        assertEquals(-100, pref("app_open_ad_at_open"));
    }

    @Test
    public void coldStartWithoutShowFirstLoadsAndLaterStartsShowOutsideTheCooldown() throws Exception {
        // Show-first 0, portrait orientation 0, 1 s cooldown: the cold start only loads, and the
        // posted load has answered by the time launch returns.
        settings(0, 0, 0, 1, AD_ID);
        activity = AppHost.launch();
        assertEquals(1, logged("mysdk", "not show fist"));
        assertEquals(1, logged("mysdk", "fetchAd portrait"));
        assertTrue(AppOpenManager.Instance.isAdAvailable());

        AppHost.background(activity);
        AppHost.foreground(activity);
        assertEquals(1, logged("Ads", "AppOpenAd shown on com.unity3d.player.UnityPlayerActivity"));

        AppHost.background(activity);
        AppHost.foreground(activity);
        // The second return falls within the cooldown, so the show count stays at 1.
        assertEquals(1, logged("mysdk", "not allow deltime"));
        assertEquals(1, logged("Ads", "AppOpenAd shown"));

        // The cooldown runs on the wall clock, in whole seconds.
        Thread.sleep(2000);
        AppHost.background(activity);
        AppHost.foreground(activity);
        assertEquals(2, logged("Ads", "AppOpenAd shown"));
    }

    @Test
    public void preloadNeedsAnIdAndWaitsForAPendingLoadOrAHeldAd() throws Exception {
        // Orientation 1 gives landscape; the empty id logs fetchAd id= and starts no load.
        settings(1, 0, 1, 30, "");
        activity = AppHost.launch();
        AppOpenManager manager = AppOpenManager.Instance;
        assertEquals(1, logged("mysdk", "fetchAd id=, "));
        assertEquals(0, logged("mysdk", "fetchAd lanscape"));

        PreUtil.setString(app, "app_open_ad_id", "not-an-ad-unit");
        // The second call finds the first load still unanswered, since the stub posts its answer
        // and the looper has not idled, so one load is logged.
        manager.fetchAd();
        manager.fetchAd();
        assertEquals(1, logged("mysdk", "fetchAd lanscape"));
        // A load that has not answered in 15 s of wall clock no longer blocks the next.
        Thread.sleep(15000);
        manager.fetchAd();
        assertEquals(2, logged("mysdk", "fetchAd lanscape"));
        // Idling delivers both posted answers, and the stub fails each because the id lacks the
        // ad-unit prefix.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, logged("mysdk", "fetchAd fail="));

        PreUtil.setString(app, "app_open_ad_id", AD_ID);
        manager.fetchAd();
        assertEquals(3, logged("mysdk", "fetchAd lanscape"));
        shadowOf(getMainLooper()).idle();
        assertTrue(manager.isAdAvailable());
        // With an ad held, this call starts no load and the count stays at 3.
        manager.fetchAd();
        assertEquals(3, logged("mysdk", "fetchAd lanscape"));
    }

    @Test
    public void heldAdShowsOnceAndIsReplacedWhenDismissed() throws Exception {
        settings(0, 0, 1, 0, AD_ID);
        activity = AppHost.launch();
        AppOpenManager manager = AppOpenManager.Instance;
        manager.showAdIfAvailable();
        Thread.sleep(1000);
        // The stub's dismissal is posted but not yet run, so this call finds an ad still showing
        // and shows nothing.
        manager.showAdIfAvailable();
        assertEquals(1, logged("Ads", "AppOpenAd shown on com.unity3d.player.UnityPlayerActivity"));
        assertEquals(1, logged("mysdk", "is ads showing"));

        // Running the dismissal starts a new load whose answer runs in the same idle: the second
        // fetchAd ok after the one at launch.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, logged("mysdk", "fetchAd ok"));
        assertTrue(manager.isAdAvailable());
    }

    /** An ad that expired while it was held. */
    @Implements(AppOpenAd.class)
    public static class ExpiredAd {
        @Implementation
        protected void show(Activity activity, FullScreenContentCallback callback) {
            callback.onAdFailedToShowFullScreenContent(new AdError(4, "expired"));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.google.android.gms.ads.appopen", shadows = ExpiredAd.class)
    public void adThatFailsToShowIsReplaced() {
        settings(0, 0, 1, 0, AD_ID);
        activity = AppHost.launch();
        AppOpenManager.Instance.showAdIfAvailable();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, logged("mysdk", "fetchAd ok"));
    }

    @Test
    public void showTypeOtherThanZeroHandsTheShowToUnity() {
        settings(0, 1, 1, 30, AD_ID);
        activity = AppHost.launch();
        // Show type 1 sends the show to Unity; the Java show path never runs and no ad is loaded.
        assertEquals(1, logged("Unity", "UnitySendMessage MyAdsHelperBridge.showOpenAds(showOpenAds open)"));
        assertEquals(0, logged("mysdk", "showAdIfAvailable"));
        assertFalse(AppOpenManager.Instance.isAdAvailable());
    }

    /** A Unity engine that is not there to take the message. */
    @Implements(UnityPlayer.class)
    public static class NoUnityEngine {
        @Implementation
        public static void UnitySendMessage(String gameObject, String method, String message) {
            throw new IllegalStateException("no Unity engine");
        }
    }

    @Test
    @Config(instrumentedPackages = "com.unity3d.player", shadows = NoUnityEngine.class)
    public void failedUnityHandOffShowsFromJava() {
        settings(0, 1, 1, 30, AD_ID);
        activity = AppHost.launch();
        assertEquals(0, logged("Unity", "UnitySendMessage"));
        assertEquals(1, logged("mysdk", "showAdIfAvailable is ads no avaiable"));
        assertTrue(AppOpenManager.Instance.isAdAvailable());
    }

    /** Settings stored before the first foreground start, with at_open 1. */
    private void settings(int orientation, int tyShow, int showFirst, int delTime, String id) {
        PreUtil.setInt(app, "app_open_ad_orentation", orientation);
        PreUtil.setInt(app, "app_open_ad_ty_show", tyShow);
        // at_open 1 lets the first open pass the threshold, where the asset's 2 stops it at c=1.
        PreUtil.setInt(app, "app_open_ad_at_open", 1);
        PreUtil.setInt(app, "app_open_ad_is_showfirst", showFirst);
        PreUtil.setInt(app, "app_open_ad_deltime", delTime);
        PreUtil.setString(app, "app_open_ad_id", id);
    }

    private int pref(String key) {
        return PreUtil.getInt(app, key, -100);
    }

    private long logged(String tag, String text) {
        // Counts messages containing the text, so a short text also counts longer messages and an
        // empty one counts the whole tag.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }
}
