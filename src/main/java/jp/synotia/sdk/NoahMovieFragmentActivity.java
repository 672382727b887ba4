/*
 * Hosts a video fragment inside a frame container. onCreate copies the launching Intent's extras
 * into a Bundle, creates a NoahVideoFragment and places it in the frame under the VIDEO tag. The
 * fragment reports back through NoahMovieFragmentListener. requestChangeScene swaps in another
 * video fragment, and requestCloseFragment passes back a result, removes the fragment and finishes
 * the activity. The back button is routed to the fragment's close() instead of the default
 * behavior.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

public class NoahMovieFragmentActivity extends Activity implements NoahMovieFragmentListener {
	/**
	 * Tag strings used to find fragments through FragmentManager.findFragmentByTag.
	 */
	public enum FragmentTag{
		VIDEO("NoahVideoFragment"),
		VIDEO_RESULT("NoahVideoResultFragment");
		private final String text;
		
		private FragmentTag(String text){
			this.text = text;
		}
		public String getString(){
			return text;
		}
	};
	
	@Override
	public void onBackPressed() {
		// super is not called, so back never pops the stack or finishes on its own; with no
		// VIDEO-tagged fragment present the press does nothing.
		FragmentManager manager = getFragmentManager();
		Fragment fragment_ = manager.findFragmentByTag(FragmentTag.VIDEO.getString());
		if(fragment_ == null) {
			return;
		}else if (fragment_ instanceof NoahVideoFragment) {
			((NoahVideoFragment)fragment_).close();
		}
	}

	@Override
	protected void onCreate(Bundle saved_instance_state_) {
		super.onCreate(saved_instance_state_);

		Resources resource = this.getResources();
		// The layout is resolved by name at runtime in the host app's package, so the resource
		// must exist there under exactly this name.
		int res_id = resource.getIdentifier("jp_synotia_sdk_fragment_movie_frame", "layout", this.getPackageName());
		
		setContentView(res_id);

		/*
		 * ハードウェアアクセラレーションを有効にする
		 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 

		// 再生成時はフラグメントも復元されるので、新しく追加しない
		if (saved_instance_state_ != null) {
			return;
		}

		Fragment tran_fragment = null;
		Bundle argument = new Bundle();
		
		tran_fragment = new NoahVideoFragment().fragment();
		/*
		 * Intentで受け取った値をフラグメントの引数に詰め替える
		 */
		Intent intent = getIntent();
		// Missing string extras are stored as null and missing int extras (orientation,
		// game_orientation) as 0.
		argument.putString("video_id",intent.getStringExtra("video_id"));
		argument.putString("title",intent.getStringExtra("title"));
		argument.putString("video_url",intent.getStringExtra("video_url"));
		argument.putString("notice",intent.getStringExtra("notice"));
		argument.putInt("orientation",intent.getIntExtra("orientation",0));
		argument.putString("uid", intent.getStringExtra("uid"));
		argument.putInt("game_orientation", intent.getIntExtra("game_orientation", 0));

		tran_fragment.setArguments(argument);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		// バックボタンで戻れるようにバックスタックに追加
		transaction.addToBackStack(null);
		// The container id is also looked up by name, and the VIDEO tag lets onBackPressed find
		// this fragment later.
		transaction.replace(
				this.getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", this.getPackageName()),
				tran_fragment, FragmentTag.VIDEO.getString());
		transaction.commit();
	}

	@Override
	public void requestChangeScene(Fragment fragment, Bundle result) {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		// バックボタンで戻れるようにバックスタックに追加
		transaction.addToBackStack(null);

		// Only NoahVideoFragment instances are placed; for any other fragment the transaction
		// commits with just the back-stack entry and no replacement.
		if (fragment instanceof NoahVideoFragment) {
			transaction.replace(
					this.getResources().getIdentifier("jp_synotia_sdk_movie_frame", "id", this.getPackageName()),
					fragment, FragmentTag.VIDEO.getString());
			
		}
		transaction.commit();
	}

	@Override
	public void requestCloseFragment(Fragment fragment, Intent intent) {
		if (fragment instanceof NoahVideoFragment) {
			if (intent != null) {
				// Result code 1001 reaches the caller only when a video fragment closes with a
				// non-null intent; otherwise no result is set.
				setResult(1001, intent);
			}
		}

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.remove(fragment);
		transaction.commit();

		// The activity finishes right after the removal is committed, whatever type of fragment
		// was passed.
		finish();
	}

}
