package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player activity: Unity itself is not rebuilt, this is a plain Activity. */
public class UnityPlayerNativeActivity extends Activity {
}
