package com.lorvedor.hxh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	private MainActivity activity;
	private Binder binder;

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		activity = Robolectric.setupActivity(MainActivity.class);
		binder = new Binder(activity, "1.0");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void finishAppFinishesMainActivity() {
		binder.finishApp();
		idle();
		assertTrue(activity.isFinishing());
	}
}
