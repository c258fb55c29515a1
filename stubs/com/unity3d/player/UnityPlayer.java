/*
 * Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here, so a message for a
 * game object is written to the Android log (tag "Unity") instead of reaching a scene.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
