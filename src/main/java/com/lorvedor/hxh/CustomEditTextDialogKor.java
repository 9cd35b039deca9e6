/*
 * Dialog fragment for text entry from Unity, built like the Eng dialog: a full-width single-line
 * CustomEditText in a transparent, screen-filling AlertDialog whose submission goes to
 * NativeManager.ReceiveEditTextDialog. It differs in being non-cancelable on the builder, the
 * dialog and the fragment, in clearing the window's focus flags when the field gains focus, and in
 * an input type without the visible-password variation.
 */
package com.lorvedor.hxh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class CustomEditTextDialogKor extends DialogFragment {

	String text = null;
	
	AlertDialog dialog = null;
	CustomEditText editText = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		
		Point outSize = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(outSize);
        
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		// Cancel is turned off here, on the dialog and on the fragment, leaving a submit and
		// CustomEditText's Back handling as the ways it closes.
		ab.setCancelable(false);

		LinearLayout linearLayout = new LinearLayout(activity);
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();

		params.x = 0;
		params.y = 0;
		params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;

		linearLayout.setLayoutParams(params); 
		// The display width in pixels sets both the layout's minimum width and the field's width.
		linearLayout.setMinimumWidth(outSize.x);

		editText = new CustomEditText(activity);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		editText.setSingleLine();
		editText.setWidth(outSize.x);

		linearLayout.addView(editText);
		
		

		ab.setView(linearLayout);
		dialog = ab.create();
		
		// copyFrom keeps the window's own attributes; only the fields set below are overridden, so
		// the window fills the screen from its top-left corner.
		params.copyFrom(dialog.getWindow().getAttributes());

		params.x = 0;
		params.y = 0;
		params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		params.gravity = android.view.Gravity.TOP | android.view.Gravity.START;

		dialog.getWindow().setAttributes(params);  
		
		dialog.getWindow().setFlags( android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND,android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setDimAmount(0.35f);
		dialog.setCancelable(false);
		// The fragment sets its own cancelable flag on the dialog when it starts.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);   
		
		editText.init(dialog);
		
		editText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					// Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the window take
					// input-method focus before the keyboard is forced visible.
					dialog.getWindow().clearFlags( android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );  
					dialog.getWindow().clearFlags( android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );  
					
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}        
			}
		});

		editText.setOnEditorActionListener( new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits on a hardware Enter key or IME_ACTION_DONE. For soft-keyboard actions the
				// event is null.
				if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE ) {
					
					// The runnable reads this field, so the value it sends is the one captured at
					// submit.
					text = v.getText().toString();

					Handler mHandler = new Handler( Looper.getMainLooper() );
					mHandler.post(new Runnable() {
						public void run() {
							UnityPlayer.UnitySendMessage("NativeManager", "ReceiveEditTextDialog", text);
							// Closing after the send keeps the text in hand until Unity has it.
							closeDialog();
						}
					});	
				}

				// Returning false lets the default handling of the action run as well.
				return false;
			}
		});

		return dialog;
	}

	/**
	 * Hides the keyboard, dismisses the dialog and drops it; later calls do nothing.
	 */
	private void closeDialog() {
		if (dialog != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Replaces the text and puts the cursor at its end. message must not be null, since length()
	 * is read. Before onCreateDialog has built the field it only logs.
	 */
	public void setText(String message) {
		if ( editText != null ) {
			editText.setText(message);
			editText.setSelection(message.length());
		} else {
			Log.w("hxh", "edit null");
		}
	}
	
}
