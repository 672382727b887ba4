/*
 * Robolectric tests for the local-notification plug-in. Register schedules an RTC_WAKEUP alarm
 * whose PendingIntent targets NotificationLocalReceiver and carries the id and texts. UnRegister
 * cancels the alarm with a given id. Firing an alarm's operation and idling the main looper lets
 * the receiver post a notification under that id, with a content intent that opens
 * UnityPlayerActivity.
 */
package jp.torvinia.unity.notificationlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import jp.torvinia.wancro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationLocalTest {
	private Context context;
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// The game activity is set up first. The posted notification's content intent must target
		// UnityPlayerActivity.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		context = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Intent intentOf(ScheduledAlarm alarm) {
		// The intent saved in the alarm's PendingIntent, which carries the receiver component and
		// the extras.
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void registerSetsAWakeUpAlarmForTheReceiver() {
		new NotificationLocalSender().Register(7, 1900000000L, "ticker", "title", "text");
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Register takes seconds, and the alarm is set in milliseconds: 1900000000 s becomes
		// 1900000000000 ms.
		assertEquals(1900000000000L, alarm.triggerAtTime);
		assertEquals(NotificationLocalReceiver.class.getName(), intentOf(alarm).getComponent().getClassName());
		assertEquals(7, intentOf(alarm).getIntExtra("ID", 0));
		assertEquals("title", intentOf(alarm).getStringExtra("CONTENT_TITLE"));
	}

	@Test
	public void unRegisterCancelsOnlyThatAlarm() {
		NotificationLocalSender sender = new NotificationLocalSender();
		sender.Register(7, 1900000000L, "ticker", "seven", "text");
		sender.Register(8, 1900000100L, "ticker", "eight", "text");
		// Cancelling id 7 leaves exactly one alarm, the one whose intent carries id 8.
		sender.UnRegister(7);
		List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals(8, intentOf(left.get(0)).getIntExtra("ID", 0));
	}

	@Test
	public void firedAlarmPostsTheNotification() throws Exception {
		new NotificationLocalSender().Register(7, 1900000000L, "ticker", "title", "text");
		// Sending the operation fires the alarm at once instead of waiting for its time, and
		// idling delivers the broadcast.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification posted = shadowOf(notifications).getNotification(7);
		assertEquals("ticker", posted.tickerText.toString());
		assertEquals("title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("text", posted.extras.getString(Notification.EXTRA_TEXT));
		// The small icon comes from notification_small_icon, and a large icon is also set.
		assertEquals(R.drawable.notification_small_icon, posted.getSmallIcon().getResId());
		assertNotNull(posted.getLargeIcon());
		assertEquals(UnityPlayerActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void smallIconFallsBackToTheAppIcon() throws Exception {
		// Setting the smallicon meta-data to 0 makes the receiver use app_icon. The receiver is
		// called directly, with only ID 3 as an extra.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putInt("jp.torvinia.unity.notificationlocal.smallicon", 0);
		new NotificationLocalReceiver().onReceive(context, new Intent().putExtra("ID", 3));
		assertEquals(R.drawable.app_icon, shadowOf(notifications).getNotification(3).getSmallIcon().getResId());
	}
}
