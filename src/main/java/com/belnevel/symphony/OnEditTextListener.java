/*
 * Receives a text field's content after each change, with the field.
 */
package com.belnevel.symphony;

import android.text.Editable;
import android.widget.EditText;

public interface OnEditTextListener {
    void onAfterTextChanged(EditText editText, Editable s);
}
