/*
 * Checks the local-notification jobs through Robolectric's shadow AlarmManager, ActivityManager
 * and NotificationManager. Tests schedule alarms with generateSelfPush, whose id becomes the
 * PendingIntent's request code. They then either fire the first alarm's PendingIntent by hand or
 * inspect what stays scheduled after cancels. fireOnlyAlarm sets this process's importance first,
 * because a notification is expected in the background and none in the foreground.
 */
package com.lorvedor.hxh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.netease.hxh.R;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications: Binder's alarms and AlarmBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SelfPushTest {
	private MainActivity activity;
	private Binder binder;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(MainActivity.class);
		binder = new Binder(activity, "1.0");
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Reports one running process for this package at the given importance, sends the first
	 * scheduled alarm's PendingIntent, drains the looper and returns the notification posted with
	 * id 0, or null when none was posted.
	 */
	private Notification fireOnlyAlarm(int importance) throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				activity.getPackageName(), android.os.Process.myPid(), null);
		process.importance = importance;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		alarms().get(0).operation.send();
		BinderTest.idle();
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void alarmFiresNotificationThatOpensLaunchActivityWhileInBackground() throws Exception {
		long before = System.currentTimeMillis();
		// The same id again replaces the alarm and its message.
		binder.generateSelfPush("Earlier", 60, 7);
		binder.generateSelfPush("Come back", 60, 7);
		BinderTest.idle();
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger must fall between the wall clock before scheduling plus 60000 ms and now
		// plus 60000 ms, so a delay of 60 means 60 seconds.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// The id passed to generateSelfPush is the request code, which is what lets a later cancel
		// find the alarm.
		assertEquals(7, shadowOf(alarm.operation).getRequestCode());

		Notification notification = fireOnlyAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmPostsNothingWhileInForeground() throws Exception {
		binder.generateSelfPush("Come back", 60, 7);
		BinderTest.idle();
		assertNull(fireOnlyAlarm(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
	}

	@Test
	public void cancelSelfPushLeavesTheOtherAlarm() {
		binder.generateSelfPush("one", 60, 1);
		binder.generateSelfPush("two", 60, 2);
		// Cancelling id 1 must leave the alarm with id 2 scheduled.
		binder.cancelSelfPush(1);
		BinderTest.idle();
		assertEquals(1, alarms().size());
		assertEquals(2, shadowOf(alarms().get(0).operation).getRequestCode());
	}

	@Test
	public void cancelSelfNotificationAllLeavesNone() {
		binder.generateSelfPush("one", 60, 1);
		binder.generateSelfPush("two", 60, 2);
		binder.cancelSelfNotificationAll();
		BinderTest.idle();
		assertEquals(0, alarms().size());
	}
}
