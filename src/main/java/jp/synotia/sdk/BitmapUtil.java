/*
 * Scales bitmaps and converts dp sizes to screen pixels.
 */
package jp.synotia.sdk;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapUtil {
	static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// dpの値を画面密度に合わせたピクセル数にする
	static int pixelToDip(DisplayMetrics metrics, int value) {
		// The cast truncates, so 3 at density 0.75 gives 2.25 and then 2.
		return (int) (value * metrics.density);
	}
}
