/*
 * Schedules and cancels local notifications for a Unity app through AlarmManager. Register packs
 * the id and texts into an Intent aimed at NotificationLocalReceiver under the PushType key names,
 * then sets an RTC_WAKEUP alarm. UnRegister rebuilds a matching PendingIntent with the same id and
 * cancels it. The id is both the PendingIntent request code and the notification ID, so each id
 * holds at most one pending alarm.
 */
package jp.torvinia.unity.notificationlocal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationLocalSender {
	/**
	 * Each constant's value indexes names, so the names array must keep the same order as values 0
	 * to 3.
	 */
	public enum PushType{
		//通知ID
		ID(0)
		,TICKER(1)
		,CONTENT_TITLE(2)
		,CONTENT_TEXT(3)
		;
		private static String[] names = {
			"ID"
			,"TICKER"
			,"CONTENT_TITLE"
			,"CONTENT_TEXT"
			};
		public String GetName(){
			return names[value];
		}
		
		private final int value;
		PushType(int value){
			this.value = value;
		}
	}
	
	
	/**
	* 指定時間に通知することを登録
	* @param id 通知ID
	* @param unix_time_ 通知するUnix時間(秒)
	* @param ticker_ 通知時にステータスバーに表示される文字列
	* @param notice_title_ 通知の１行目
	* @param notice_content_ 通知の2行目
	*/
	public void Register(int id,long unix_time_,String ticker_,String notice_title_,String notice_content_) {
		Log.i("NotificationLocalSender", "Register start");
		// ローカルプッシュ通知に必要な情報をAlarmManagerに設定する

		final Activity activity	  = UnityPlayer.currentActivity;
		// UnityPlayer.currentActivity must be set before this is called; both methods rely on it.
		final Context context	  = activity.getApplicationContext();
		final Intent intent   	  = new Intent(context,NotificationLocalReceiver.class);
		intent.putExtra(PushType.ID.GetName(), id);
		intent.putExtra(PushType.TICKER.GetName(), ticker_);
		intent.putExtra(PushType.CONTENT_TITLE.GetName(), notice_title_);
		intent.putExtra(PushType.CONTENT_TEXT.GetName(), notice_content_);
		
		//実行用の情報を作る caution:requestCodeはユニークをたもたないといけない IDと同様にしている
		final PendingIntent sender		= PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmManager	= (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		final int RTC_TYPE = AlarmManager.RTC_WAKEUP;
		// The seconds are turned into milliseconds, so 90 becomes 90000; a time already past fires
		// at once.
		final long TIME = unix_time_ * 1000;//SET_TYPEがwakeupなのにTIMEを入れないとすぐ通知が来てしまう
		alarmManager.set(RTC_TYPE,TIME,sender);
	}
	
	
	/**
	* 登録の解除を行う
	*/
	public void UnRegister(int id) {
		Log.i("NotificationLocalSender", "UnRegister start");
		// AlarmManager に設定したイベントを削除する
		
		final Activity activity = UnityPlayer.currentActivity;
		final Context context	= activity.getApplicationContext();
		final Intent intent = new Intent(context,NotificationLocalReceiver.class);
		intent.putExtra(PushType.ID.GetName(), id);
		// PendingIntent matching ignores extras, so this id-only Intent still matches the one from
		// Register as long as the request code id is equal.
		final PendingIntent sender = PendingIntent.getBroadcast(activity, id,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		Log.i("NotificationLocalSender", "UnRegister end");
	}

}
