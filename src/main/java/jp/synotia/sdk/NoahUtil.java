/*
 * Treats a device as a tablet when its screen layout size is large or bigger.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Configuration;

class NoahUtil {
	// large以上の画面をタブレットとみなす
	static boolean isTabletDevice(Context context) {
		// Masks screenLayout down to its size bits before comparing.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
