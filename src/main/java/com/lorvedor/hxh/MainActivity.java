/*
 * The finish receiver is tied to this activity's lifetime: it is registered in onCreate and
 * unregistered in onDestroy before super.onDestroy, so no broadcast reaches an instance that is
 * being torn down.
 */
package com.lorvedor.hxh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Launch activity. While it lives it finishes on the "hxh.finish" broadcast that
 * Binder.finishApp sends.
 */
public class MainActivity extends UnityPlayerActivity {
	private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(mFinishReceiver, new IntentFilter("hxh.finish"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}
}
