/*
 * Receives the broadcast scheduled by NotificationLocalSender and posts it as a notification. The
 * ID, ticker, title and text are read from extras under the PushType key names. Tapping the
 * notification opens the app's launch activity. The app icon becomes the large icon, and the small
 * icon comes from an application meta-data entry, falling back to the app icon.
 */
package jp.torvinia.unity.notificationlocal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationLocalReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context_, Intent intent_) {		
		// ブロードキャストによって渡された引数を解析
		int ID = intent_.getIntExtra(NotificationLocalSender.PushType.ID.GetName(),0);
		// Missing extras come back as null, and a missing ID as 0.
		String TICKER = intent_.getStringExtra(NotificationLocalSender.PushType.TICKER.GetName());
		String CONTENT_TITLE = intent_.getStringExtra(NotificationLocalSender.PushType.CONTENT_TITLE.GetName());
		String CONTENT_TEXT = intent_.getStringExtra(NotificationLocalSender.PushType.CONTENT_TEXT.GetName());
		
        //ユーザーが通知をクリックしたときに起動するIntent
        Intent Click_intent = context_.getPackageManager().getLaunchIntentForPackage(context_.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place rather than created anew.
        PendingIntent Click_pendingIntent = PendingIntent.getActivity(context_, 0, Click_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        PackageManager packageManager = context_.getPackageManager(); 
        ApplicationInfo applicationInfo = null;
        try { 
        	// GET_META_DATA is needed for metaData to be filled in; if the package lookup fails,
        	// the trace is printed and no notification is posted.
        	applicationInfo = packageManager.getApplicationInfo(context_.getPackageName(), PackageManager.GET_META_DATA); 
        } catch (final PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
    		return;
        } 
        
        //通知に使用するアイコン類の設置
        final int ICON = applicationInfo.icon;                
        Bitmap LargeIcon = BitmapFactory.decodeResource(context_.getResources(), ICON);
       	Bundle metaData = applicationInfo.metaData;
       	// getInt returns 0 when the key is absent, so an absent entry, or one set to 0 or -1,
       	// falls back to the app icon.
       	int smallIcon = metaData.getInt("jp.torvinia.unity.notificationlocal.smallicon");
       	if(smallIcon == 0 || smallIcon == -1){
       		smallIcon = ICON;	
       	}
        
        // 通知の作成 タイトル等はIntentによって渡された引数
        // setSmallIcon(ステータスバーに表示される小さいアイコン)
        // setContentTitle(通知の１行目)
        // setContentText(通知の２行目)
        // setTicker(通知時にステータスバーに表示される文字列)
        // setWhen(通知を作成した時間)
        // setContentIntent(ユーザーが通知をクリックしたときに起動するIntent)
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context_)
        		.setContentIntent(Click_pendingIntent)
				.setSmallIcon(smallIcon)            
				.setLargeIcon(LargeIcon)
        		.setTicker(TICKER)      
        		.setContentTitle(CONTENT_TITLE)
        		.setContentText(CONTENT_TEXT)
        		.setWhen(System.currentTimeMillis())
        		.setAutoCancel(true);
        
        // 通知をユーザーに通知
		NotificationManager nm = (NotificationManager)context_.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already shown replaces that notification instead of adding a second
        // one.
        nm.notify(ID, builder.build());
	}
}
