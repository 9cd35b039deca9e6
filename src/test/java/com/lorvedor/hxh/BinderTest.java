/*
 * Drives a Binder built on a Robolectric MainActivity and checks both what the user would see and
 * the replies Unity would get, read from the stub UnityPlayer's message list. Each test calls a
 * Binder job, drains the main looper with idle so queued work runs, then compares the exact list
 * of "NativeManager.Method(message)" lines. Dialog tests find the edit field by walking the latest
 * dialog's views with HostExample's helpers and submit through HostExample.submit.
 */
package com.lorvedor.hxh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Binder's jobs on MainActivity, as Unity calls them; the notification jobs are in SelfPushTest. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;
	private Binder binder;

	@Before
	public void setUp() {
		// The message list is static and survives between tests, so without clearing it, replies
		// left by earlier tests would break every assertReplies.
		UnityPlayer.messages.clear();
		activity = Robolectric.setupActivity(MainActivity.class);
		binder = new Binder(activity, "1.0");
	}

	/**
	 * Runs all tasks queued on the main looper so far; package-visible because SelfPushTest reuses
	 * it.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Compares the whole list in order, so an extra, missing or repeated reply fails; with no
	 * arguments it asserts that nothing was sent.
	 */
	private void assertReplies(String... replies) {
		assertEquals(Arrays.asList(replies), UnityPlayer.messages);
	}

	// Launch activity and finish

	@Test
	public void launchIntentOpensMainActivity() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void finishAppFinishesMainActivity() {
		binder.finishApp();
		idle();
		assertTrue(activity.isFinishing());
	}

	// Text-entry dialogs

	private CustomEditText openDialog(int type) {
		binder.showEditTextDialog(type);
		idle();
		// Returns the first CustomEditText found depth-first in the newest dialog, or null if that
		// dialog holds none.
		return HostExample.editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void englishDialogSendsTypedTextAndCloses() {
		CustomEditText editText = openDialog(1);
		// Themed as a dialog, not as the activity.
		assertTrue(ShadowDialog.getLatestDialog().getWindow().isFloating());
		// Masking keeps only the variation bits, since the class bits are also set on the field.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				editText.getInputType() & InputType.TYPE_MASK_VARIATION);
		HostExample.submit("Gon");
		assertReplies("NativeManager.ReceiveEditTextDialog(Gon)");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void koreanDialogIsPlainTextNotCancelableAndSubmitsOnEnter() {
		CustomEditText editText = openDialog(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, editText.getInputType());
		assertFalse(shadowOf(dialog).isCancelable());
		editText.setText("곤");
		// Pressing Enter on the field submits it, with no IME action needed.
		editText.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertReplies("NativeManager.ReceiveEditTextDialog(곤)");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void numericDialogSendsDigitsAndCloses() {
		CustomEditText editText = openDialog(3);
		assertEquals(InputType.TYPE_CLASS_NUMBER, editText.getInputType());
		HostExample.submit("1234");
		assertReplies("NativeManager.ReceiveEditTextDialog(1234)");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void otherDialogTypeShowsNothing() {
		// Only types 1 to 3 open a dialog; with 4 none is shown at all, so the latest dialog stays
		// null.
		binder.showEditTextDialog(4);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void setEditTextDialogFillsOpenDialogWithCaretAtEnd() {
		CustomEditText editText = openDialog(3);
		binder.setEditTextDialog("4321");
		idle();
		assertEquals("4321", editText.getText().toString());
		assertEquals(4, editText.getSelectionStart());
	}

	@Test
	public void setEditTextDialogBeforeItsDialogExistsIsDropped() {
		openDialog(1);
		// No idle between these calls, so the text is sent before the type 2 dialog has been
		// built; the assertion below expects the new field to stay empty.
		binder.showEditTextDialog(2);
		binder.setEditTextDialog("Killua");
		idle();
		CustomEditText editText = HostExample.editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("", editText.getText().toString());
	}

	/** Robolectric's IME is never active; the Back-key job needs one that is. */
	@Implements(InputMethodManager.class)
	public static class ActiveInputMethodManager extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean isActive() {
			return true;
		}
	}

	@Test
	@Config(shadows = ActiveInputMethodManager.class)
	public void backWhileImeIsActiveClosesDialogAndNotifiesOnce() {
		CustomEditText editText = openDialog(2);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		editText.dispatchKeyEventPreIme(back);
		// The second Back press must add no reply, which the single expected reply below checks.
		editText.dispatchKeyEventPreIme(back);
		idle();
		assertReplies("NativeManager.ReceiveEditTextDialogBackKey(true)");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backWhileImeIsInactiveSendsNothing() {
		CustomEditText editText = openDialog(2);
		editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// With the IME inactive, Back neither replies nor closes the dialog.
		assertReplies();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	// Progress dialog

	@Test
	public void progressDialogShowsMessageAndCloseDismissesTheLastOne() {
		binder.showProgressDialog("first");
		idle();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		binder.showProgressDialog("Loading");
		idle();
		ProgressDialog last = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(last.isShowing());
		assertFalse(shadowOf(last).isCancelable());
		assertEquals("Loading", shadowOf(last).getMessage().toString());
		// Both dialogs are asserted closed afterwards, so after this call neither of the two is
		// left showing.
		binder.closeProgressDialog();
		idle();
		assertFalse(last.isShowing());
		assertFalse(first.isShowing());
	}

	// Download

	/** Serves body at /file.bin on 127.0.0.1, downloads path through Binder and waits for the reply. */
	private void download(byte[] body, String path, File target) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /file.bin has a handler; any other path gets the server's 404, which makes the
		// download's stream open fail.
		server.createContext("/file.bin", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			binder.downloadThread("http://127.0.0.1:" + server.getAddress().getPort() + path, target.getPath(), "patch");
			// The download runs on its own thread, so this polls up to 200 rounds of 25 ms, about
			// 5 seconds, stopping at the first reply; each round also drains the looper.
			for (int i = 0; i < 200 && UnityPlayer.messages.isEmpty(); i++) {
				idle();
				Thread.sleep(25);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadWritesBodyToLocalPathAndReplies() throws Exception {
		byte[] body = "hunter license".getBytes("UTF-8");
		// The "made" folder does not exist yet, so this also checks that the parent folders get
		// created.
		File target = new File(folder.getRoot(), "made/file.bin");
		download(body, "/file.bin", target);
		assertReplies("NativeManager.ReceiveDownloadThread(patch)");
		assertTrue(Arrays.equals(body, Files.readAllBytes(target.toPath())));
	}

	@Test
	public void downloadOfMissingFileRepliesFailAndWritesNothing() throws Exception {
		File target = new File(folder.getRoot(), "missing.bin");
		// The body is never served, because "/missing.bin" has no handler.
		download(new byte[0], "/missing.bin", target);
		assertReplies("NativeManager.ReceiveDownloadThreadFail(patch)");
		assertFalse(target.exists());
		assertFalse(ShadowLog.getLogsForTag("hxh").isEmpty());
	}

	// Clipboard, airplane mode, launch token, network state

	@Test
	public void saveClipBoardPutsMessageOnClipboard() {
		binder.saveClipBoard("copied");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getText().toString());
	}

	@Test
	public void checkAirPlaneModeFollowsTheSetting() {
		binder.checkAirPlaneMode();
		idle();
		// The first call above ran before the setting was written and so replied false; this write
		// makes the second reply true.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		binder.checkAirPlaneMode();
		idle();
		assertReplies("NativeManager.ReceiveCheckAirPlaneMode(false)", "NativeManager.ReceiveCheckAirPlaneMode(true)");
	}

	@Test
	public void requestCPQTokenSendsLaunchUri() {
		Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("hxh://launch?token=abc"));
		// The token reply carries the launch intent's data URI as a whole string.
		MainActivity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		new Binder(launched, "1.0").requestCPQToken();
		idle();
		assertReplies("NativeManager.ReceiveCPQToken(hxh://launch?token=abc)");
	}

	@Test
	public void requestCPQTokenWithoutLaunchUriSendsEmpty() {
		binder.requestCPQToken();
		idle();
		// An activity started without a data URI gets an empty message.
		assertReplies("NativeManager.ReceiveCPQToken()");
	}

	@Test
	public void isNetworkStatTrueWhenConnected() {
		binder.isNetworkStat();
		idle();
		assertReplies("NativeManager.ReceiveNetworkStat(true)");
	}

	@Test
	public void isNetworkStatFalseWithNoConnectedNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		// First case: both network types are present but disconnected.
		binder.isNetworkStat();
		// A device without wifi has no wifi info.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// No idle between the two calls; both replies arrive in order and both are false.
		binder.isNetworkStat();
		idle();
		assertReplies("NativeManager.ReceiveNetworkStat(false)", "NativeManager.ReceiveNetworkStat(false)");
	}
}
