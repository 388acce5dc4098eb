// Stand-in for Unity's player class, which the Unity engine brings to the plug-in at run time.
// Unity is not rebuilt here: each message sent to a Unity object is written to the Android log
// under TAG, where a run and the tests read it. Not packaged into the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    /** The running activity, set by the host. */
    public static Activity currentActivity;

    /**
     * Only logs here; Unity's version calls that method on that object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
