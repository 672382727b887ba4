/*
 * Base fragment that takes its host as a NoahMovieFragmentListener on attach and clears it on
 * detach, so subclasses reach the host through getListener(). Both onAttach overloads lead to
 * onAttachContext, and the version check lets the listener be set once on either API range.
 * Attaching to a host that does not implement the listener throws.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;

abstract class NoahMovieFragmentBase extends Fragment {

	private NoahMovieFragmentListener mListener = null;

	//このフラグメント自身を返す
	public Fragment fragment() {
		return this;
	}

	/**
	 * Returns null before attach and after onDetach.
	 */
	public NoahMovieFragmentListener getListener() {
		return this.mListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The Activity overload acts only on API 22 and below, where onAttach(Context) is not
		// called by the framework.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			onAttachContext(activity);
		}
	}

	@Override
	// requires Android M or higher(API level23)
	@SuppressLint("NewApi")
	public void onAttach(Context context) {
		super.onAttach(context);

		onAttachContext(context);
	}

	void onAttachContext(Context context) {
		if (context instanceof NoahMovieFragmentListener) {
			mListener = (NoahMovieFragmentListener) context;
		} else {
			// A wrong host type fails at attach time instead of at the first listener call.
			throw new ClassCastException("Context is not NoahMovieFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
