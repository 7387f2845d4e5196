/*
 * MyEditText reports BACK key releases and DPAD-center presses here.
 */
package com.belnevel.symphony;

import android.widget.EditText;

public interface OnKeyboardListener {
    void onKeyboardBack(EditText editText);

    void onKeyboardDPADCenter(EditText editText);
}
