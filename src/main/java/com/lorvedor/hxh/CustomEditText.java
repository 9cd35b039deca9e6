/*
 * EditText that closes its owning AlertDialog when Back is pressed while the input method is
 * active. init must pass the dialog first; until then, and after the first Back has closed it,
 * keys pass through unchanged.
 */
package com.lorvedor.hxh;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class CustomEditText extends EditText {

	private Context mContext;
	private AlertDialog mDialog;

	public CustomEditText(Context context) {
		super(context);

		this.mContext = context;
	}

	public void init(AlertDialog dialog) {

		mDialog = dialog;
	}



	/**
	 * On Back, the keyboard is set hidden, the dialog is dismissed and dropped, and Unity gets
	 * ReceiveEditTextDialogBackKey. The event still goes to super, so the key is not consumed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		if (this.mContext != null) {
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm.isActive()) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					if (mDialog != null) {
						mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						mDialog.dismiss();
						mDialog = null;

						Handler mHandler = new Handler( Looper.getMainLooper() );
						mHandler.post(new Runnable() {
							public void run() {
								UnityPlayer.UnitySendMessage("NativeManager", "ReceiveEditTextDialogBackKey", "true");
							}
						});	
					}
				}
			}
		}

		return super.dispatchKeyEventPreIme(event);
	}

}
