/*
 * Posts a notification announcing a connection and also brings MainActivity to the front.
 * cancelNotification removes that same notification using the same tag and id pair.
 */
package com.caltetor.pcassist.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.caltetor.pcassist.R;
import com.caltetor.pcassist.activity.MainActivity;

public class NotificationHelper {
	static final String NOTIFICATION_CONNECTED_TAG = "connect";
	static final int NOTIFICATION_CONNECTED_ID = 0;

	public static void sendNotification(Context mContext){
		NotificationManager mNotificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String notice = mContext.getResources().getString(R.string.connect_notice);
		String noticeContent = mContext.getResources().getString(R.string.connect_notice_content);
		Notification notification = new Notification(R.drawable.ic_launcher,
				notice, System.currentTimeMillis());  
		// FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications;
		// the assignment replaces any other flags.
		notification.flags=Notification.FLAG_NO_CLEAR;
		notification.icon = R.drawable.ic_launcher;
		// DEFAULT_ALL applies the default sound, vibration and lights.
		notification.defaults=Notification.DEFAULT_ALL;
		Intent intent=new Intent();  
		intent.setAction("sfsdfsdfsdfsd"); 
		PendingIntent pendIntent=PendingIntent.getActivity(mContext, 0, intent, 0); 
		notification.setLatestEventInfo(mContext, notice,noticeContent, pendIntent); 
		mNotificationManager.notify(NOTIFICATION_CONNECTED_TAG,NOTIFICATION_CONNECTED_ID, notification);
		Intent i = new Intent(mContext, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
		// an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	public static void cancelNotification(Context mContext) {
		((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_CONNECTED_TAG,NOTIFICATION_CONNECTED_ID);
	}
}
