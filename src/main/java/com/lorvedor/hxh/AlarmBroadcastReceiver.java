/*
 * Turns a scheduled alarm broadcast into a status-bar notification that opens the app's launch
 * activity. onReceive builds the notification from the "msg" extra and posts it only when
 * isRunningProcess finds no foreground process named "com.lorvedor.hxh", so a user already in the
 * app sees nothing. The notification ID is fixed at 0, so each new one replaces the last.
 */
package com.lorvedor.hxh;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.hxh.R;

import java.util.List;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("hxh", "called AlarmBroadcastReceiver #1");
		// The same string is both the ticker text and the body; it is null when the broadcast
		// carries no "msg" extra.
		String message = intent.getStringExtra("msg");
		int icon = R.drawable.app_icon; // icon from resources
        long when = System.currentTimeMillis(); // notification time
        String title = "HxH"; // message title
        String packageName = context.getApplicationContext().getPackageName();
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // CLEAR_TOP with SINGLE_TOP brings the existing activity forward instead of stacking a new
        // one. Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);  // pending intent
        Notification notification = new Notification(icon, message, when);
        notification.setLatestEventInfo(context, title, message, contentIntent); // set the message
        notification.flags |= Notification.FLAG_AUTO_CANCEL; // clear notification after click
        notification.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager mNotificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!isRunningProcess( context, "com.lorvedor.hxh"))
        	mNotificationManager.notify(0, notification); // show the notification
	}

	/**
	 * Stops at the first process whose name matches exactly and returns true only if that process
	 * is in the foreground; a background match or no match gives false.
	 */
	public boolean isRunningProcess(Context context,String packageName) {
        boolean isAppRunning = false;
        ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
 
        for(ActivityManager.RunningAppProcessInfo rap : list) {
            if (!rap.processName.equals(packageName)) 
    			continue;
            if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isAppRunning = true;
            }
            break;
        }
        return isAppRunning;
    }
}
