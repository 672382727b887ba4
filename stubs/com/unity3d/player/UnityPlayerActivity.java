/*
 * Stand-in for Unity's player activity, the app's launcher: like Unity's, it makes itself
 * UnityPlayer.currentActivity when created. It runs no engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
