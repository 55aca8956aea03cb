// Stand-in for Unity's player, which no registry serves: Unity is an engine and is not rebuilt.
// It holds only what the plug-in calls, the game's activity and UnitySendMessage, which writes each
// message as one line "gameObject.method: message" to the Android log under its own tag. Left out
// of the plug-in's jar; the game brings the real one.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /**
     * Delivers nothing to any game object, unlike Unity's, which calls the named method on it.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
