// Stand-in for Google Mobile Ads' MobileAds (play-services-ads, which no registry here serves).
// It serves no ads: initialize logs and answers at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d("Ads", "MobileAds initialized");
        // Called before initialize returns; the real SDK calls back later, once initialization
        // completes.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
