/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which can't be had outside Unity.
 * It holds only what the plug-ins call: the current activity, and UnitySendMessage, which here hands
 * each message on to Android's log under the tag "Unity" instead of to the game's scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + ": " + message);
	}
}
