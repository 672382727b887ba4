/*
 * Runs three flows one after another in a single test. First comes a Bluetooth session, using the
 * static helpers of SCUnityBluetoothTest, with a device that sends "hello" and receives "ping".
 * Next is a local notification scheduled an hour ahead and fired at once. Last is a reward video
 * watched to its end, with a RewardServer recording the report. Nothing is asserted, but the Unity
 * waits throw an AssertionError if a message never arrives.
 */
package jp.torvinia.wancro;

import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.DATA;
import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.MESSAGE;
import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.awaitUnity;
import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.onUnityThread;
import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.openedSocket;
import static com.sylano.unityandroidbluetoothlib.SCUnityBluetoothTest.unityGot;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.sylano.unityandroidbluetoothlib.SCUnityBluetooth;
import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;

import jp.synotia.sdk.NoahMovieFragmentActivity;
import jp.synotia.sdk.NoahVideoFragment;
import jp.synotia.server.RewardServer;
import jp.torvinia.unity.notificationlocal.NotificationLocalSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the game's part under Robolectric, calling the three plug-ins as the game's C# scripts
 * and Android would, and prints what the game gets back. Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void playTheGame() throws Exception {
		// This activity is the context for system services and for the video screen's intent.
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		// Bluetooth: one session with a paired gadget on Robolectric's adapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		BluetoothDevice gadget = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(gadget).setName("Gadget-1");
		// A single bonded device, so the filter "Gadget" matches exactly one.
		shadowOf(adapter).setBondedDevices(Collections.singleton(gadget));

		SCUnityBluetooth bluetooth = SCUnityBluetooth.getInstance();
		// Initialization runs on its own thread, as Unity's calls do.
		onUnityThread(bluetooth::androidBluetoothInitialize);
		bluetooth.androidBluetoothSetDeviceFilterString("Gadget");
		bluetooth.androidStartBluetoothDiscoverWithConnect("");
		bluetooth.androidBluetoothOpenSession(gadget.getAddress());
		// The socket is read from the plug-in only after Unity is told the device is connected.
		awaitUnity(MESSAGE + "Device Connected");
		BluetoothSocket link = openedSocket(bluetooth);
		shadowOf(link).getInputStreamFeeder().write("hello".getBytes("UTF-8"));
		// Returns once Unity has received "hello" as Base64 data.
		awaitUnity(DATA);
		bluetooth.androidBluetoothSendData("ping".getBytes("UTF-8"));
		byte[] sent = new byte[4];
		// The four bytes of "ping" are read back from the device side of the link.
		shadowOf(link).getOutputStreamSink().read(sent);
		// De-initializing closes the session before the messages Unity received are printed.
		bluetooth.androidBluetoothDeInitialize();
		for (String message : unityGot()) {
			System.out.println("Unity got      " + message);
		}
		System.out.println("Gadget got     " + new String(sent, "UTF-8"));

		// Local notification: schedule one for an hour from now, then let its alarm fire
		new NotificationLocalSender().Register(1, System.currentTimeMillis() / 1000 + 3600, "Energy full", "Wancro", "Come back and play!");
		// The trigger is given in seconds, one hour from now, and the alarm stores milliseconds.
		ScheduledAlarm alarm = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		System.out.println("Alarm set for  " + new Date(alarm.triggerAtTime));
		// Sending fires the alarm now instead of in an hour, and idling lets the receiver post the
		// notification with id 1.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("Notification   " + posted.tickerText + " / " + posted.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + posted.extras.getString(Notification.EXTRA_TEXT));

		// Reward video, watched to the end, with the reward server's stand-in running
		RewardServer server = new RewardServer(Uri.parse(game.getString(R.string.jp_synotia_sdk_server_url)).getPort(),
				game.getString(R.string.jp_synotia_sdk_secret_key));
		String videoUrl = "https://videos.invalid/reward.mp4";
		// A 15-second clip that takes 100 ms to prepare, registered for the video URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(15000, 100));
		Intent start = new Intent(game, NoahMovieFragmentActivity.class).putExtra("video_id", "video-1").putExtra("title", "Free gems")
				.putExtra("video_url", videoUrl).putExtra("notice", "Watch to the end for 10 gems").putExtra("orientation", 0)
				.putExtra("uid", "player-1").putExtra("game_orientation", 0);
		Activity video = Robolectric.buildActivity(NoahMovieFragmentActivity.class, start).setup().get();
		// 600 ms of looper time for the slide-in, then the TextureView gets a 640x360 surface.
		idle(600);
		ViewGroup surfaceLayout = video.findViewById(R.id.jp_synotia_sdk_video_surface_layout);
		((TextureView) surfaceLayout.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		// 15200 ms is the 15000 ms clip plus a 200 ms margin.
		idle(15200);
		// Each round sleeps 20 ms of real time so the server can answer, then advances the looper,
		// for up to 250 rounds.
		for (int i = 0; i < 250 && !video.isFinishing(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		// The server is stopped before its recorded requests are printed, which frees its port.
		server.stop();
		for (RewardServer.Request request : server.getRequests()) {
			System.out.println("Server got     " + request);
		}
		Intent result = shadowOf(video).getResultIntent();
		// Prints the result code, the video id and the completion flag the game would receive.
		System.out.println("Game got       result " + shadowOf(video).getResultCode() + ", video_id " + result.getStringExtra(NoahVideoFragment.KEY_VIDEO_ID)
				+ ", video_comp_result " + result.getBooleanExtra(NoahVideoFragment.KEY_VIDEO_COM_RESULT, false));
	}

	/**
	 * Advances the main looper clock, which drives animations and playback, by the given number of
	 * milliseconds.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
