package jp.synotia.sdk;

import android.util.Log;

class Logger {
	private static final String TAG = "NoahSDK";

	// isForce: write even when the SDK is quiet; the SDK here is never quiet, so every message is written
	static void v(boolean isForce, String message) {
		Log.v(TAG, message);
	}

	static void e(boolean isForce, String message) {
		Log.e(TAG, message);
	}
}
