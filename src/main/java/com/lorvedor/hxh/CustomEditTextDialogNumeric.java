package com.lorvedor.hxh;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;

/**
 * The full-width dialog of CustomEditTextDialogEng with number input. Submitted digits go to Unity
 * as "ReceiveEditTextDialog" and the dialog then closes.
 */
public class CustomEditTextDialogNumeric extends CustomEditTextDialogEng {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog numericDialog = super.onCreateDialog(savedInstanceState);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return numericDialog;
    }

}
