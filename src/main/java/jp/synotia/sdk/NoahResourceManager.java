/*
 * Loads the SDK's numbered drawable images by name through one shared instance, which holds the
 * application context rather than the context passed in.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class NoahResourceManager {
	private static NoahResourceManager sInstance = null;
	private final Context mContext;

	private NoahResourceManager(Context context) {
		mContext = context.getApplicationContext();
	}

	static synchronized NoahResourceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NoahResourceManager(context);
		}
		return sInstance;
	}

	// 番号の画像: 1 閉じる, 20 再生, 29/30 全画面切り替え, 31/32 音声オフ/オン
	Bitmap getImage(int number) {
		// The name is built from the number, so 20 becomes jp_synotia_sdk_image_20; getIdentifier
		// returns 0 when no such drawable exists.
		int resId = mContext.getResources().getIdentifier("jp_synotia_sdk_image_" + number, "drawable", mContext.getPackageName());
		return BitmapFactory.decodeResource(mContext.getResources(), resId);
	}
}
