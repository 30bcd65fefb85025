// Stand-in for SafeDK's DexBridge (an ad-monitoring SDK that no registry here serves): the hook
// woven into the Application's onCreate; it monitors nothing and only logs.
package com.safedk.android.internal;

import android.app.Application;

import com.safedk.android.utils.Logger;

public class DexBridge {
    public static void appClassOnCreateBefore(Application app) {
        Logger.d("appClassOnCreateBefore " + app.getClass().getName());
    }
}
