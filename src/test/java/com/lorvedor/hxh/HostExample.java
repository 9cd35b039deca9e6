/*
 * Runs every Binder job once on an activity launched with a token URI, so the stub prints each
 * reply to the console. Dialog jobs go through submit, which finds the dialog's CustomEditText and
 * presses the IME action. The two downloads run on their own threads, so run ends by polling the
 * stub's message list.
 */
package com.lorvedor.hxh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does Unity's part, as its C# side would, and so prints each NativeManager reply.
 * Run it with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("hxh://launch?token=example-token"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Binder binder = new Binder(activity, "1.0");

		binder.requestCPQToken();
		binder.checkAirPlaneMode();
		binder.isNetworkStat();
		binder.saveClipBoard("copied by the example");
		binder.showProgressDialog("Loading...");
		binder.closeProgressDialog();
		// The delay is in seconds, as SelfPushTest shows with 60 becoming 60000 ms; id 7 is
		// cancelled on the next line.
		binder.generateSelfPush("Come back to play", 3600, 7);
		binder.cancelSelfPush(7);

		binder.showEditTextDialog(1);
		// The dialog must exist before setEditTextDialog, or the text is dropped, as BinderTest
		// shows.
		shadowOf(Looper.getMainLooper()).idle();
		binder.setEditTextDialog("Gon");
		// Null keeps the "Gon" just set, so that text is what gets submitted.
		submit(null);
		binder.showEditTextDialog(2);
		submit("곤");
		binder.showEditTextDialog(3);
		submit("1234");

		File source = File.createTempFile("hxh", ".txt");
		Files.write(source.toPath(), "hunter".getBytes("UTF-8"));
		binder.downloadThread(source.toURI().toString(), source.getParent() + "/hxh-copy/copy.txt", "example");
		// A file that does not exist makes the stream open fail, so this one replies with the fail
		// message.
		binder.downloadThread("file:/no/such/file", source.getParent() + "/hxh-copy/none.txt", "missing");
		// Waits up to 100 rounds of 50 ms until both download replies, success or fail, have
		// arrived.
		for (int i = 0; i < 100 && UnityPlayer.messages.stream().filter(m -> m.contains("Download")).count() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Types text into the open dialog (null keeps what it holds) and presses the IME action. */
	static void submit(String text) {
		shadowOf(Looper.getMainLooper()).idle();
		CustomEditText editText = editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		if (text != null)
			editText.setText(text);
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CustomEditText editTextIn(View view) {
		if (view instanceof CustomEditText)
			return (CustomEditText) view;
		// The loop runs only for a ViewGroup, so a leaf view falls through to null; the first
		// match in depth-first order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CustomEditText found = editTextIn(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
