// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it logs the message that
// the engine would deliver to a script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
