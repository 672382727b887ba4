/*
 * Robolectric tests that drive SCUnityBluetooth the way Unity does. setUp turns the shadow adapter
 * on, bonds two devices, resets the singleton and initializes it on a separate thread. What Unity
 * receives is read back as log entries under UnityPlayer.TAG, in the order they were logged. The
 * connected socket is taken from the private field mBTSocket by reflection. Its shadow's input
 * feeder plays the remote device sending data, and its output sink captures whatever the plug-in
 * writes. The static helpers are public so that UnityGameExample can reuse them.
 */
package com.sylano.unityandroidbluetoothlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.torvinia.wancro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SCUnityBluetoothTest {
	/**
	 * Address of the bonded device named "Gadget-1". Expected messages end in "~Gadget-1~"
	 * followed by this address.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	public static final String MESSAGE = "BluetoothReceiver.OnBluetoothMessage: ";
	public static final String DATA = "BluetoothReceiver.OnBluetoothData: ";

	private SCUnityBluetooth bt;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The activity is set up before UnityPlayer.currentActivity is read for its notification
		// service and receivers.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Gadget-1");
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Headset");
		// A second bonded device, "Headset", gives the filter and ACL-drop tests a device that
		// must be left alone.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, other)));
		notifications = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing the singleton means getInstance builds a fresh object, so no connection or flag
		// carries over from an earlier test.
		SCUnityBluetooth._instance = null;
		bt = SCUnityBluetooth.getInstance();
		// After this call, "Initialized" is the only message Unity has received, which is what
		// initializeReportsToUnityAndListensForDrops checks.
		onUnityThread(bt::androidBluetoothInitialize);
	}

	@After
	public void tearDown() {
		bt.androidBluetoothDisconnect();
	}

	/** Unity calls the plug-in from its own thread. */
	public static void onUnityThread(Runnable call) throws InterruptedException {
		// join blocks until the call returns, so the caller sees every effect of a synchronous
		// call.
		Thread unity = new Thread(call);
		unity.start();
		unity.join();
	}

	public static List<String> unityGot() {
		List<String> got = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			got.add(item.msg);
		}
		return got;
	}

	/**
	 * Polls up to 250 times at 20 ms intervals, about 5 seconds in all. It returns the earliest
	 * logged message with the prefix, so a message logged earlier with the same prefix satisfies
	 * it again.
	 */
	public static String awaitUnity(String prefix) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			for (String message : unityGot()) {
				if (message.startsWith(prefix)) {
					return message;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Unity never got " + prefix + " in " + unityGot());
	}

	/**
	 * The socket field is read only after Unity has been told the device is connected.
	 */
	private void connect() throws Exception {
		bt.androidBluetoothOpenSession(ADDRESS);
		awaitUnity(MESSAGE + "Device Connected");
		socket = openedSocket(bt);
	}

	/** The socket the plug-in opened; its shadow is the device's end of the link. */
	public static BluetoothSocket openedSocket(SCUnityBluetooth bt) throws Exception {
		// Depends on the private field name, so renaming mBTSocket breaks every test that
		// connects.
		Field field = SCUnityBluetooth.class.getDeclaredField("mBTSocket");
		field.setAccessible(true);
		return (BluetoothSocket) field.get(bt);
	}

	private void deviceSends(String text) throws Exception {
		// Bytes written to the feeder arrive on the plug-in's input stream as if the device had
		// sent them.
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes("UTF-8"));
	}

	@Test
	public void initializeReportsToUnityAndListensForDrops() {
		assertEquals(Arrays.asList(MESSAGE + "Initialized"), unityGot());
		assertTrue(listensForDrops());
	}

	@Test
	public void initializeAgainOnTheSameThreadAfterDeInitializing() throws Exception {
		// All three calls run on one thread. The last message must again be "Initialized", and the
		// disconnect receiver must be registered once more.
		onUnityThread(() -> {
			bt.androidBluetoothInitialize();
			bt.androidBluetoothDeInitialize();
			bt.androidBluetoothInitialize();
		});
		List<String> got = unityGot();
		assertEquals(MESSAGE + "Initialized", got.get(got.size() - 1));
		assertTrue(listensForDrops());
	}

	private static boolean listensForDrops() {
		// True only while some receiver registered on the application matches ACL_DISCONNECTED.
		return shadowOf(UnityPlayer.currentActivity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	@Test
	public void discoveryListsBondedDevicesMatchingTheFilter() throws Exception {
		// "Gad" matches "Gadget-1" but not "Headset". Discovery with an empty argument produces
		// one "Device Available" message, for the matching device only, followed by "Device
		// Discovery Complete".
		bt.androidBluetoothSetDeviceFilterString("Gad");
		bt.androidStartBluetoothDiscoverWithConnect("");
		assertEquals(Arrays.asList(MESSAGE + "Initialized", MESSAGE + "Device Available~Gadget-1~" + ADDRESS,
				MESSAGE + "Device Discovery Complete"), unityGot());
	}

	@Test
	public void openSessionConnectsToTheDevice() throws Exception {
		assertTrue(bt.androidBluetoothOpenSession(ADDRESS));
		assertEquals(MESSAGE + "Device Connected~Gadget-1~" + ADDRESS, awaitUnity(MESSAGE + "Device Connected"));
		assertTrue(openedSocket(bt).isConnected());
	}

	@Test
	public void continuousConnectTriesAgainAfterAConnectThreadGivesUp() throws Exception {
		// The first session targets an address that cannot be reached. After 300 ms, a session
		// with the real address must still connect.
		bt.androidBluetoothOpenSession("no such device");
		Thread.sleep(300); // its connect thread gives up before the real address is given
		connect();
	}

	@Test
	public void dataFromTheDeviceReachesUnityAsBase64() throws Exception {
		connect();
		deviceSends("hello");
		String got = awaitUnity(DATA);
		// The text after the data prefix is the Base64 of the received bytes, so "hello" decodes
		// back to "hello".
		assertEquals("hello", new String(Base64.decode(got.substring(DATA.length()), Base64.DEFAULT), "UTF-8"));
	}

	@Test
	public void testMessageIsAnsweredWithDateAndTime() throws Exception {
		connect();
		deviceSends("Testing 1");
		// "Testing 1" is answered with a date and time in the form yyyy-MM-dd~HH:mm:ss. The
		// shorter "Tes" must still produce a data message.
		assertTrue(awaitUnity(MESSAGE + "Test Msg~").matches(".*Test Msg~\\d{4}-\\d{2}-\\d{2}~\\d{2}:\\d{2}:\\d{2}"));
		deviceSends("Tes");
		awaitUnity(DATA);
	}

	@Test
	public void sendDataWritesToTheDeviceUnlessInDemoMode() throws Exception {
		connect();
		bt.androidBluetoothSendData(new byte[] {1, 2, 3});
		byte[] read = new byte[3];
		// The three bytes written appear in the sink in order, and bytesToHex renders them as
		// "010203".
		assertEquals(3, shadowOf(socket).getOutputStreamSink().read(read));
		assertEquals("010203", SCUnityBluetooth.bytesToHex(read));

		// Once demo mode is on, a send leaves nothing in the sink, so available() stays 0.
		bt.setDemoMode(true);
		assertTrue(bt.getDemoMode().get());
		bt.androidBluetoothSendData(new byte[] {4, 5});
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
	}

	@Test
	public void disconnectClosesTheSession() throws Exception {
		connect();
		// The disconnect call itself must return within 3 seconds.
		long start = System.currentTimeMillis();
		bt.androidBluetoothDisconnect();
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals(MESSAGE + "Device Disconnected~Gadget-1~" + ADDRESS, awaitUnity(MESSAGE + "Device Disconnected"));
		assertFalse(socket.isConnected());
	}

	@Test
	public void aclDropDisconnectsOnlyTheCurrentDevice() throws Exception {
		connect();
		// A drop reported for the other bonded device leaves the socket connected. A drop for the
		// connected device closes it.
		dropped(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
		assertTrue(socket.isConnected());

		dropped(device);
		awaitUnity(MESSAGE + "Device Disconnected~Gadget-1~" + ADDRESS);
		assertFalse(socket.isConnected());
	}

	private void dropped(BluetoothDevice which) {
		UnityPlayer.currentActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, which));
		// Idling the main looper delivers the broadcast to the plug-in's receiver before the test
		// checks the socket.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deInitializeDisconnectsAndStopsListening() throws Exception {
		connect();
		// De-initializing while connected sends the disconnect message before "DeInitialized" and
		// unregisters the drop receiver.
		bt.androidBluetoothDeInitialize();
		List<String> got = unityGot();
		assertEquals(MESSAGE + "DeInitialized", got.get(got.size() - 1));
		assertTrue(got.contains(MESSAGE + "Device Disconnected~Gadget-1~" + ADDRESS));
		assertFalse(listensForDrops());
	}

	@Test
	public void pairingPromptShowsTheSettingsDialog() throws Exception {
		onUnityThread(bt::androidBluetoothInitiateUserBluetoothSettings);
		// The dialog is checked only after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Pair with Device", shadowOf(dialog).getTitle().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void dataWhilePausedNotifiesTheUser() throws Exception {
		// Pause is set before connecting, with a 60-second interval. Data arriving while paused
		// must post a notification, and the test waits up to about 5 seconds for it.
		bt.androidBluetoothPause(true);
		bt.androidBluetoothNotificationInterval(60000);
		connect();
		deviceSends("hello");
		for (int i = 0; i < 250 && shadowOf(notifications).size() == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals("LifeCycleTest needs to be launched.",
				shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void userIsNotifiedOncePerIntervalAndOnlyWhilePaused() throws Exception {
		// Uses a 300 ms interval. Nothing is posted while not paused. The first paused call posts
		// a notification. cancelAll empties the list, so a second call within the interval can be
		// seen to post nothing. After 400 ms, a call posts again under tag SCUnityBluetooth.TAG
		// with id 0.
		bt.androidBluetoothNotificationInterval(300);
		bt.androidNotifyUser("not paused");
		assertEquals(0, shadowOf(notifications).size());

		bt.androidBluetoothPause(true);
		bt.androidNotifyUser("first");
		assertEquals(1, shadowOf(notifications).size());
		notifications.cancelAll();
		bt.androidNotifyUser("within the interval");
		assertEquals(0, shadowOf(notifications).size());

		Thread.sleep(400);
		bt.androidNotifyUser("after the interval");
		assertNotNull(shadowOf(notifications).getNotification(SCUnityBluetooth.TAG, 0));
	}

	@Test
	public void utilitiesUnityCalls() {
		assertTrue(bt.androidCanPause());
		bt.androidLog("from the game");
		assertEquals("from the game", ShadowLog.getLogsForTag(SCUnityBluetooth.TAG).get(ShadowLog.getLogsForTag(SCUnityBluetooth.TAG).size() - 1).msg);
		// An unknown drawable name yields 0 rather than an exception.
		assertEquals(R.drawable.app_icon, bt.getResourseIdByName("jp.torvinia.wancro", "drawable", "app_icon"));
		assertEquals(0, bt.getResourseIdByName("jp.torvinia.wancro", "drawable", "no_such_image"));
		// bytesToHex writes two uppercase hex digits per byte, so 0x0A and 0xFF give "0AFF".
		assertEquals("0AFF", SCUnityBluetooth.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
		assertFalse(bt.getDemoMode().get());
	}
}
