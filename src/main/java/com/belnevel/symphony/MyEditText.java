package com.belnevel.symphony;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.Layout;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText with its own cursor, drawn while the state is VISIBLE, and with the keys that the
 * engine's keyboard handling needs.
 */
public class MyEditText extends EditText {

    public enum CustomCursorState {
        VISIBLE,
        INVISIBLE
    }

    private CustomCursorState mCustomCursorState = CustomCursorState.INVISIBLE;
    private final Paint mCursorPaint = new Paint();
    private OnKeyboardListener mOnKeyboardListener = null;

    public MyEditText(Context context) {
        super(context);
        mCursorPaint.setStrokeWidth(2);
    }

    public void setCustomCursorState(CustomCursorState state) {
        mCustomCursorState = state;
    }

    public void setStrokeWidth(int width) {
        mCursorPaint.setStrokeWidth(width);
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        mOnKeyboardListener = listener;
    }

    public boolean isCursorCouldBeDecrement() {
        return getSelectionStart() > 0;
    }

    public boolean isPhoneNumber() {
        return (getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
    }

    /**
     * A phone field is filled when its text is a whole, valid phone number: one that has an E.164
     * form, local numbers read in the country of the device's locale.
     */
    public boolean isPhoneNumberFilled() {
        return isPhoneNumber() && PhoneNumberUtils.formatNumberToE164(getText().toString(),
                getResources().getConfiguration().getLocales().get(0).getCountry()) != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Layout layout = getLayout();
        if (mCustomCursorState == CustomCursorState.VISIBLE && layout != null) {
            float x = getCompoundPaddingLeft() + layout.getPrimaryHorizontal(getSelectionStart());
            mCursorPaint.setColor(getCurrentTextColor());
            canvas.drawLine(x, getExtendedPaddingTop(), x, getHeight() - getExtendedPaddingBottom(), mCursorPaint);
        }
    }

    // BACK reaches the field before the soft keyboard takes it to close itself.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnKeyboardListener != null) {
            mOnKeyboardListener.onKeyboardBack(this);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mOnKeyboardListener != null) {
            mOnKeyboardListener.onKeyboardDPADCenter(this);
        }

        return super.onKeyDown(keyCode, event);
    }
}
