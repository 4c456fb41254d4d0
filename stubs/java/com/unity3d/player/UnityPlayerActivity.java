/*
 * Stand-in for Unity's player activity, which a Unity game's Android build provides. It is only an
 * Activity, so DalnoNixUnityBridge can be built and run without the Unity engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
