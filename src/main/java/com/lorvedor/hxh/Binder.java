/*
 * Bridge called from Unity that runs native UI and system work and replies through
 * UnityPlayer.UnitySendMessage to the NativeManager object. Most methods post a Runnable to the
 * main looper, so the caller returns at once and the work and reply happen later on the UI thread.
 * The progress dialog, download thread, cached edit dialogs and alarm ID set are touched only
 * inside those runnables. Local notifications are AlarmManager broadcasts to
 * AlarmBroadcastReceiver, keyed by caller-given IDs kept in selfPushIDs so they can be cancelled
 * singly or all together.
 */
package com.lorvedor.hxh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Binder {
	private Activity mMainActivity = null;
	

	/**
	 * version is not stored; only the activity is kept, and later calls use it as context and
	 * system-service source.
	 */
	public Binder(Activity mainActivity, String version) {
		mMainActivity = mainActivity;
	}

	/**
	 * Does not close the activity itself; it only sends the "hxh.finish" broadcast from the main
	 * thread.
	 */
	public void finishApp(){
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				Intent finishintent = new Intent("hxh.finish");
				mMainActivity.sendBroadcast(finishintent);
			}
		});	
	}
	
	/**
	 * Set by the last showEditTextDialog call: 1, 2 and 3 pick the Eng, Kor and Numeric dialog,
	 * and any other value picks none. setEditTextDialog routes by this value, so it does nothing
	 * until a type has been set.
	 */
	private int mCustomDialogType = 0;

	private CustomEditTextDialogEng mCustomEditTextDialogEng = null;
	private CustomEditTextDialogKor mCustomEditTextDialogKor = null;
	private CustomEditTextDialogNumeric mCustomEditTextDialogNumeric = null;

	
	/**
	 * Each type keeps one fragment, made on first use and shown again on later calls. run() reads
	 * the field, not ntype, so it uses whichever type was set last when it runs. Below Honeycomb
	 * no dialog is shown.
	 */
	public void showEditTextDialog(int ntype) {

		mCustomDialogType = ntype;

		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					switch (mCustomDialogType) {
					case 1 :
						if (mCustomEditTextDialogEng == null)
							mCustomEditTextDialogEng = new CustomEditTextDialogEng();
						mCustomEditTextDialogEng.show(mMainActivity.getFragmentManager(), null);
						break;
					case 2 :
						if (mCustomEditTextDialogKor == null)
							mCustomEditTextDialogKor = new CustomEditTextDialogKor();
						mCustomEditTextDialogKor.show(mMainActivity.getFragmentManager(), null);
						break;
					case 3 :
						if (mCustomEditTextDialogNumeric == null)
							mCustomEditTextDialogNumeric = new CustomEditTextDialogNumeric();
						mCustomEditTextDialogNumeric.show(mMainActivity.getFragmentManager(), null);
						break;
					default :
						break;
					}
				}
			}
		});
	}

	private String mMessage = null;
	
	/**
	 * Must follow showEditTextDialog for the same type; the main queue runs this post after the
	 * show's post. If that type's fragment was never made, nothing happens; if its dialog is not
	 * built yet, the fragment's setText only logs a warning.
	 */
	public void setEditTextDialog(String message) {
		mMessage = message;
		
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				switch (mCustomDialogType) {
				case 1 :
					if (mCustomEditTextDialogEng != null)
						mCustomEditTextDialogEng.setText(message);
					break;
				case 2 :
					if (mCustomEditTextDialogKor != null) 
						mCustomEditTextDialogKor.setText(message);
					break;
				case 3 :
					if (mCustomEditTextDialogNumeric != null)
						mCustomEditTextDialogNumeric.setText(message);
					break;
				default :
					break;
				}
			}
		});
	}

	private ProgressDialog mProgressDialog = null;
	
	/**
	 * The dialog cannot be cancelled by the user. Each call dismisses the previous one and makes a
	 * new one, which closeProgressDialog dismisses.
	 */
	public void showProgressDialog(String message) {
		// run() reads the parameter, not mMessage, which setEditTextDialog may change first.
		mMessage = message;
		
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mProgressDialog = new ProgressDialog(mMainActivity);
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Dismisses and forgets the current dialog; with none shown, or on a second call, it does
	 * nothing.
	 */
	public void closeProgressDialog() {
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}

	private DownloadThread mDownloadThread = null;
	
	public void downloadThread(String url, String localPath, String type) {
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				// A new thread is made on every call; the field holds only the latest one.
				mDownloadThread = new DownloadThread(url, localPath, type);
				mDownloadThread.start();
			}
		});
	}

	public void queryPurchaseFinished(String pids) {
	}
	
	public void consumePurchase(final String pid, final String tid) {
	}
	
	public void launchPurchase(String pid, String tid) {
	}
	
	/**
	 * Writes msg as plain text, using the content ClipboardManager from Honeycomb on and the older
	 * text one below it; both come from the same system service.
	 */
	public void saveClipBoard(final String msg) {

		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager manager = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					manager.setText(msg);
				} else {
					android.text.ClipboardManager manager = (android.text.ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					manager.setText(msg);
				}
			}
		});
	}

	public void checkAirPlaneMode() {
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				// A missing setting reads as 0, so the reply is "false"; only a stored 1 gives
				// "true".
				boolean isAirPlaneModeOn = Settings.System.getInt(mMainActivity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
				Log.w("hxh", "Settings.System.AIRPLANE_MODE_ON : " + isAirPlaneModeOn);
				if (isAirPlaneModeOn == true) {
					UnityPlayer.UnitySendMessage("NativeManager", "ReceiveCheckAirPlaneMode", "true");
				} else {
					UnityPlayer.UnitySendMessage("NativeManager", "ReceiveCheckAirPlaneMode", "false");
				}
			}
		});
	}
	

	
	public void requestCPQToken() {
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				Uri uri = mMainActivity.getIntent().getData();
				// intent -> 있으면 해당 값 전송.
				if ( uri != null ) {
					// The token is the whole string form of the launch intent's data URI, not a
					// parsed part. Without a URI an empty string is sent, so Unity gets a reply
					// either way.
					String strToken = uri.toString();
					Log.w("hxh", "requestCPQToken : " + strToken);
				    UnityPlayer.UnitySendMessage("NativeManager", "ReceiveCPQToken", strToken);
				} else {
					Log.w("hxh", "CPQToken is null");
				    UnityPlayer.UnitySendMessage("NativeManager", "ReceiveCPQToken", "");
				}
			}
		});
	}
	
	public void exceptionMessage(String condition, String stackTrace) {
	}

	/**
	 * The check runs on the caller's thread, and only the reply is posted. A null result for WiMAX
	 * counts as not connected.
	 */
	public void isNetworkStat()
	{
		ConnectivityManager cm = (ConnectivityManager)mMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wimax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		
		boolean bwimax = false;
		if (wimax != null)
			bwimax = wimax.isConnected();
		
		boolean bwifi = false;
		if (wifi != null)
			bwifi = wifi.isConnected();
		
		boolean bNetworkConnected = false;
		
		// Without mobile info, only wifi and WiMAX decide.
		if (mobile != null)
		{
			// Example: mobile present but down and wifi connected gives true; all three null or
			// down gives false.
			if (mobile.isConnected() || bwifi || bwimax)
				bNetworkConnected = true;
		}
		else
		{
			if (bwifi || bwimax) 
				bNetworkConnected = true;
		}
		
		if (bNetworkConnected)
		{
			Handler mHandler = new Handler( Looper.getMainLooper() );
			mHandler.post(new Runnable() {
				public void run() {
				    UnityPlayer.UnitySendMessage("NativeManager", "ReceiveNetworkStat", "true");
				}
			});
		}
		else {
			Handler mHandler = new Handler( Looper.getMainLooper() );
			mHandler.post(new Runnable() {
				public void run() {
				    UnityPlayer.UnitySendMessage("NativeManager", "ReceiveNetworkStat", "false");
				}
			});
		}
	}
	
	/**
	 * One scheduling request: the notification text, the delay in seconds before it fires, and the
	 * ID that keys its alarm.
	 */
	public class SelfNotiInfo {
		String message;
		int delayTime, ID;
		
		public SelfNotiInfo(String message, int delayTime, int id)
		{
			this.message = message;
			this.delayTime = delayTime;
			this.ID = id;
		}
	}
	
	/**
	 * Each queue hands one call's arguments to the runnable that call posts. put happens before
	 * post and each runnable takes one item, so items are used in call order. put blocks the
	 * caller once 10 items are waiting.
	 */
	BlockingQueue<SelfNotiInfo> paramSelfNotiQueue = new ArrayBlockingQueue<SelfNotiInfo>(10);
	BlockingQueue<Integer> paramCancelSelfPushIDQueue = new ArrayBlockingQueue<Integer>(10);
	/**
	 * IDs with a scheduled alarm, read by cancelSelfNotificationAll to reach each one. As a set,
	 * scheduling the same ID twice keeps one entry.
	 */
	HashSet<Integer> selfPushIDs = new HashSet<Integer>();
	
	public void generateSelfPush(String message, int delayTime, int id) {
		
		SelfNotiInfo newSelfNotiInfo = new SelfNotiInfo(message, delayTime, id);
		
		try {
			paramSelfNotiQueue.put(newSelfNotiInfo);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				SelfNotiInfo currentSelfNotiInfo = null;
				try {
					currentSelfNotiInfo = paramSelfNotiQueue.take();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				Intent intent = new Intent(mMainActivity, AlarmBroadcastReceiver.class);
				intent.putExtra("msg", currentSelfNotiInfo.message); 
				// The 1000L makes the product a long: a delay of 90 gives now + 90000 ms with no
				// int overflow.
				long triggerTime = System.currentTimeMillis() + (currentSelfNotiInfo.delayTime * 1000L);
				// The ID is the request code that tells the alarms apart. The cancel methods
				// rebuild the same intent and code to find the alarm again. The same ID again
				// replaces the alarm and, through FLAG_UPDATE_CURRENT, its message.
				PendingIntent sender = PendingIntent.getBroadcast(mMainActivity, currentSelfNotiInfo.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager)mMainActivity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
				
				selfPushIDs.add(currentSelfNotiInfo.ID);
				
				Log.d("hxh", "called generateSelfPush : selfPushIDs size : " + Integer.toString(selfPushIDs.size()));
			}
		});
	}
	
	/**
	 * Each PendingIntent is rebuilt with flag 0 and matches the one generateSelfPush made, since
	 * intent matching ignores extras. Both the alarm and the PendingIntent are cancelled, then the
	 * set is emptied.
	 */
	public void cancelSelfNotificationAll() {
		
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				for (int ID : selfPushIDs){
					Intent intentlocal = new Intent(mMainActivity, AlarmBroadcastReceiver.class);
					PendingIntent pilocal = PendingIntent.getBroadcast(mMainActivity, ID, intentlocal, 0);
					
					AlarmManager alarmManager = (AlarmManager)mMainActivity.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pilocal);
					pilocal.cancel();
				}
				
				selfPushIDs.clear();
				
				Log.d("hxh", "called cancelSelfNotificationAll : selfPushIDs size : " + Integer.toString(selfPushIDs.size()));
			}
		});
	}
	
	/**
	 * Cancels by ID without checking selfPushIDs, so it also removes an alarm whose ID the set
	 * does not hold.
	 */
	public void cancelSelfPush(int id){
		
		try {
			paramCancelSelfPushIDQueue.put(id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Handler mHandler = new Handler( Looper.getMainLooper() );
		mHandler.post(new Runnable() {
			public void run() {
				
				int ID = 0;
				
				try {
					ID = paramCancelSelfPushIDQueue.take();
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				
				Intent intentlocal = new Intent(mMainActivity, AlarmBroadcastReceiver.class);
				PendingIntent pilocal = PendingIntent.getBroadcast(mMainActivity, ID, intentlocal, 0);
				
				AlarmManager alarmManager = (AlarmManager)mMainActivity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pilocal);
				pilocal.cancel();
				
				// Removal from an empty set would change nothing; the guard mostly keeps the log
				// to cases where the set had entries.
				if (!selfPushIDs.isEmpty()) {
					selfPushIDs.remove(ID);
					Log.d("hxh", "called cancelSelfPush : selfPushIDs size : " + Integer.toString(selfPushIDs.size()));
				}
			}
		});
	}
}
