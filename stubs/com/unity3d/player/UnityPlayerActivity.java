/*
 * Stand-in for the Unity engine's player activity: the engine is not rebuilt here, so this is an
 * Activity and no more.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
