package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Implemented by the host activity. Fragments call it to switch or close scenes.
 */
interface NoahMovieFragmentListener {

	/**
	 * フラグメントを切り替える。
	 * @param fragment
	 * @param data
	 */
	void requestChangeScene(Fragment fragment, Bundle data);

	/**
	 * フラグメントを閉じる。
	 * @param fragment
	 * @param intent
	 */
	void requestCloseFragment(Fragment fragment, Intent intent);

}
