// Stand-in for SafeDK's Logger (an ad-monitoring SDK that no registry here serves).
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
