/*
 * Robolectric tests for the reward video screen. Each test starts NoahMovieFragmentActivity with
 * the extras the game passes, and the shadow media player knows a 10-second clip for the video
 * URL. A RewardServer listens on the port of the configured server URL, using the configured
 * secret key, and records the finish and cancel reports it receives. play() runs the slide-in and
 * hands over a surface. Tests then advance the main looper clock, click views, read private
 * fragment fields by reflection, and wait for the screen to finish. awaitResult checks result code
 * 1001 and the video id on every path, rewarded or not.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import jp.synotia.server.RewardServer;
import jp.torvinia.wancro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NoahVideoFragmentTest {
	/**
	 * Registered only with the shadow media player, which supplies the clip's media info for this
	 * URL.
	 */
	static final String VIDEO_URL = "https://videos.invalid/reward.mp4";
	/**
	 * In milliseconds. It is also the progress bar maximum and the duration sent in a cancel
	 * report.
	 */
	static final int DURATION = 10000;

	private RewardServer server;
	private MediaPlayer player;
	private ShadowMediaPlayer.MediaInfo media;
	private NoahMovieFragmentActivity activity;
	private SurfaceTexture texture;

	/**
	 * Taking the port from the configured URL makes the test server listen where the SDK posts its
	 * reports.
	 */
	static int serverPort() {
		return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.jp_synotia_sdk_server_url)).getPort();
	}

	@Before
	public void setUp() throws Exception {
		// A clip lasting DURATION ms that takes 100 ms to prepare.
		media = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL), media);
		// Captures the MediaPlayer the fragment creates, so tests can read its position, volume
		// and playing state.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		// Built with the app's own key, so the SDK's signatures match.
		// refusedFinishReportShowsTheDialog replaces it with one that uses a different key.
		server = new RewardServer(serverPort(), RuntimeEnvironment.getApplication().getString(R.string.jp_synotia_sdk_secret_key));
	}

	@After
	public void tearDown() {
		// Stopping the server frees the port for the next test's server.
		server.stop();
	}

	static Intent gameIntent(int orientation, int gameOrientation) {
		return new Intent(RuntimeEnvironment.getApplication(), NoahMovieFragmentActivity.class)
				.putExtra("video_id", "video-7").putExtra("title", "Watch and win").putExtra("video_url", VIDEO_URL)
				.putExtra("notice", "100 coins when you watch to the end").putExtra("orientation", orientation)
				.putExtra("uid", "user-42").putExtra("game_orientation", gameOrientation);
	}

	/** Starts the screen as the game does, lets it slide up, and hands its TextureView a surface, as the display would. */
	private void play() {
		// Starts with orientation 0 and game_orientation 0. 600 ms of looper time passes before
		// the surface is supplied, and 200 ms after.
		activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, gameIntent(0, 0)).setup().get();
		idle(600);
		texture = new SurfaceTexture(0);
		textureView().getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
		idle(200);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private NoahVideoFragment fragment() {
		// The fragment is found by the tag "NoahVideoFragment", so the helpers need the activity
		// to have added it under that tag.
		return (NoahVideoFragment) activity.getFragmentManager().findFragmentByTag("NoahVideoFragment");
	}

	private <T extends View> T view(int id) {
		return fragment().getView().findViewById(id);
	}

	private TextureView textureView() {
		// The TextureView is the first child of the surface layout.
		return (TextureView) ((android.view.ViewGroup) view(R.id.jp_synotia_sdk_video_surface_layout)).getChildAt(0);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// Reads by field name, so renaming a fragment field breaks the tests that use it.
		Field field = NoahVideoFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(fragment());
	}

	/** The drawable resource an icon's (scaled) image was made from. */
	private static int imageOf(ImageView icon) {
		// The icon holds a scaled bitmap, so the resource is found through the bitmap it was
		// created from, and that bitmap's resource id.
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		return shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromResId();
	}

	/** Runs the main looper, where the server's answers and the close animation arrive, until the screen closes. */
	private Intent awaitResult() throws InterruptedException {
		// Each of up to 250 rounds advances the looper by 100 ms and sleeps 20 ms of real time, so
		// the server's answer on another thread can arrive.
		for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
			idle(100);
			Thread.sleep(20);
		}
		assertTrue("the screen closed", activity.isFinishing());
		assertEquals(1001, shadowOf(activity).getResultCode());
		assertEquals("video-7", shadowOf(activity).getResultIntent().getStringExtra(NoahVideoFragment.KEY_VIDEO_ID));
		return shadowOf(activity).getResultIntent();
	}

	private Map<String, String> awaitReport(String path) throws InterruptedException {
		// Polls the recorded requests up to 250 times at 20 ms intervals and returns the
		// parameters of the first request to that path.
		for (int i = 0; i < 250; i++) {
			for (RewardServer.Request request : server.getRequests()) {
				if (request.path.equals(path)) {
					return request.params;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the server got no " + path + " in " + server.getRequests());
	}

	private static boolean completed(Intent result) {
		// Without the completion extra this counts as not completed.
		return result.getBooleanExtra(NoahVideoFragment.KEY_VIDEO_COM_RESULT, false);
	}

	private AlertDialog errorDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.jp_synotia_sdk_video_err_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.jp_synotia_sdk_video_err_message), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.jp_synotia_sdk_video_err_ok_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return dialog;
	}

	@Test
	public void playsTheVideoWithTitleNoticeAndProgress() throws Exception {
		play();
		assertEquals("Watch and win", ((TextView) view(R.id.jp_synotia_sdk_text_header)).getText().toString());
		assertEquals("100 coins when you watch to the end", ((TextView) view(R.id.jp_synotia_sdk_text_under)).getText().toString());
		assertEquals(View.VISIBLE, ((View) view(R.id.jp_synotia_sdk_video_surface_layout)).getVisibility());
		assertTrue(player.isPlaying());
		// The progress bar maximum equals the clip length of 10000.
		assertEquals(DURATION, this.<ProgressBar>field("mProgressBar").getMax());
	}

	@Test
	public void watchedToTheEndIsReportedAndRewarded() throws Exception {
		play();
		// Advancing the looper by the full duration plays the clip to its end.
		idle(DURATION);
		Intent result = awaitResult();
		assertTrue(completed(result));
		Map<String, String> report = awaitReport("/video/finish");
		assertEquals("video-7", report.get("video_id"));
		assertEquals("user-42", report.get("uid"));
		// game_user_id must equal Noah.getGameUserId().
		assertEquals(Noah.getGameUserId(), report.get("game_user_id"));
	}

	@Test
	public void closedEarlyReportsTheCancelWithPlayTime() throws Exception {
		play();
		idle(3000);
		// The position after 3 s is recorded, and a frame update is sent before closing. The
		// reported playtime must equal this position, and the duration must equal 10000.
		int shown = player.getCurrentPosition();
		textureView().getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
		this.<View>view(R.id.jp_synotia_sdk_close_button).performClick();
		assertFalse(completed(awaitResult()));
		Map<String, String> report = awaitReport("/video/cancel");
		assertEquals(String.valueOf(shown), report.get("playtime"));
		assertEquals(String.valueOf(DURATION), report.get("duration"));
	}

	@Test
	public void backBeforeTheEndCancelsToo() throws Exception {
		play();
		// Back pressed right after the start also ends unrewarded and sends a cancel report.
		activity.onBackPressed();
		assertFalse(completed(awaitResult()));
		awaitReport("/video/cancel");
	}

	@Test
	public void soundIconTogglesTheVolume() throws Exception {
		play();
		ImageView sound = field("mSoundIcon");
		// Starts with image 31. The first click sets the left volume to 1 and shows image 32. The
		// second click sets it back to 0 and shows image 31 again.
		assertEquals(R.drawable.jp_synotia_sdk_image_31, imageOf(sound));
		sound.performClick();
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(R.drawable.jp_synotia_sdk_image_32, imageOf(sound));
		sound.performClick();
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals(R.drawable.jp_synotia_sdk_image_31, imageOf(sound));
	}

	@Test
	public void screenIconTogglesFullScreen() throws Exception {
		play();
		ImageView screen = field("mScreenIcon");
		View close = view(R.id.jp_synotia_sdk_close_button);
		View back = view(R.id.jp_synotia_sdk_video_fullscreen_backcolor_layout);
		// Full screen hides the close button, shows the backing colour and shows image 29. A
		// second click reverses both views and shows image 30.
		screen.performClick();
		assertEquals(View.INVISIBLE, close.getVisibility());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(R.drawable.jp_synotia_sdk_image_29, imageOf(screen));
		screen.performClick();
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(View.INVISIBLE, back.getVisibility());
		assertEquals(R.drawable.jp_synotia_sdk_image_30, imageOf(screen));
	}

	@Test
	public void tappingTheVideoPausesAndResumes() throws Exception {
		play();
		// Each tap flips between playing and paused, and mIcon is visible only while paused.
		textureView().performClick();
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, this.<View>field("mIcon").getVisibility());
		textureView().performClick();
		assertTrue(player.isPlaying());
		assertEquals(View.INVISIBLE, this.<View>field("mIcon").getVisibility());
	}

	@Test
	public void playbackErrorShowsTheDialogAndClosesUnrewarded() throws Exception {
		// The error is scheduled at 2000 ms of playback, and idling 2500 ms passes it. Pressing
		// the dialog's OK closes the screen without a reward.
		media.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play();
		idle(2500);
		errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(completed(awaitResult()));
	}

	@Test
	public void refusedFinishReportShowsTheDialog() throws Exception {
		server.stop();
		// A server using a different key, whose finish answer after playback must lead to the
		// error dialog.
		server = new RewardServer(serverPort(), "not the app's secret");
		play();
		idle(DURATION);
		// Waits up to 250 rounds for any dialog to appear before checking its texts.
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestDialog() == null; i++) {
			idle(100);
			Thread.sleep(20);
		}
		errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(completed(awaitResult()));
	}

	@Test
	public void finishAnswerThatIsNotJsonClosesUnrewarded() throws Exception {
		server.stop();
		HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", serverPort()), 0);
		plain.createContext("/", exchange -> {
			// A plain 200 answer whose body is the 2 bytes "OK", matching the declared length.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes("UTF-8"));
			exchange.close();
		});
		plain.start();
		try {
			play();
			idle(DURATION);
			assertFalse(completed(awaitResult()));
		} finally {
			plain.stop(0);
		}
	}

	@Test
	public void gameOrientationSetsTheRequestedOrientation() {
		// game_orientation 0 to 4 map in turn to portrait, landscape, reverse portrait, reverse
		// landscape and portrait.
		int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT};
		for (int game = 0; game < expected.length; game++) {
			activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, gameIntent(0, game)).setup().get();
			assertEquals("game_orientation " + game, expected[game], activity.getRequestedOrientation());
		}
	}

	@Test
	public void portraitVideoOnALandscapeScreenAsksForPortrait() {
		// On a landscape configuration, orientation 1 with game_orientation 1 must request
		// portrait.
		RuntimeEnvironment.setQualifiers("land");
		activity = Robolectric.buildActivity(NoahMovieFragmentActivity.class, gameIntent(1, 1)).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
