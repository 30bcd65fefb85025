// Stand-in for the Unity engine's player activity, the app's launcher: a plain activity, no engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
