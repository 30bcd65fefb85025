// Stand-in for Google Mobile Ads' AppOpenAd, 19.x API (play-services-ads, which no registry here
// serves). It fetches nothing: a load with an ad unit id answers on the main thread with a new ad,
// and showing one stands for a user who sees it and closes it.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The request and orientation are ignored and any id with this prefix loads; the real
            // SDK sends both in a network request for that unit.
            if (adUnitId.startsWith("ca-app-pub-")) {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            } else {
                callback.onAppOpenAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id: " + adUnitId));
            }
        });
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        Log.d("Ads", "AppOpenAd shown on " + activity.getClass().getName());
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(int errorCode) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
