/*
 * Wraps one single-line Android EditText so native code can drive a text field laid over the
 * activity's main layout and receive its events back. The constructor builds and styles the view
 * and its input type on the UI thread. show and hide add and remove the view, focus and unfocus
 * move focus and the system or custom keyboard, and destroy detaches it for good. Calls from other
 * threads go through runOnUiThreadAndWait, which blocks until the UI thread has run the work, so
 * fields written there are set when the call returns. Focus, editor-action, key and text-edit
 * callbacks are forwarded to the private native methods, and a wrapper watcher keeps programmatic
 * text changes away from them.
 */
package com.belnevel.symphony;

import android.app.Service;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class TextInput implements
        EditText.OnEditorActionListener,
        View.OnFocusChangeListener,
        OnEditTextListener,
        OnKeyboardListener {

    // IME action consts

    private int mActionType;

    // Own consts

    public static final float VERTICAL_PADDING = 16.0f;

    // C-app related values

    private long mNativePtr = 0;
    /**
     * Activity that owns the main layout the field is added to, and that supplies the UI thread,
     * system services and the optional custom keyboard.
     */
    private SymphonyActivity mActivity = null;
    /**
     * Font description read for size, colours and typeface name; also consulted again on enable,
     * disable and focus.
     */
    private TextInputFontDesc mFontDesc;
    /**
     * Fallback typeface used when no font name was given; reapplied after input type changes too.
     */
    private Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

    // Java-app related values

    private ViewGroup.MarginLayoutParams mLayoutParams = null;
    /**
     * Fade-in started by show; kept so a second show while it is still running does not restart
     * it, and cleared by hide so the next show fades in again.
     */
    private AlphaAnimation mAppearAnimation = null;

    /**
     * The wrapped view; set on the UI thread in the constructor and cleared to null by destroy,
     * after which the null-checked methods do nothing.
     */
    private MyEditText mEditText = null;
    /**
     * Watcher that forwards edits to onAfterTextChanged; its set-text flag is raised around
     * programmatic text changes.
     */
    private TextWatcherWrapper mEditTextListener = null;
    /**
     * Typeface made from the font name, or null when none was given.
     */
    private Typeface mEditTextFont = null;

    /**
     * Reported by isSoftwareKeyboardShownForThisInput; set true by focus(false) or a user focus
     * gain, false by unfocus, a user focus loss or the keyboard back event.
     */
    private boolean mIsSoftwareKeyboardShownForThisInput = false;
    /**
     * Marks a focus change started by focus or unfocus, so onFocusChange leaves the keyboard flag
     * as those methods set it.
     */
    private boolean mIsFocusChangingProgrammatically = false;

    private String mCurrentText = null;

    // Helper values

    private interface SimpleCallable {
        void call();
    }

    /**
     * Builds the view synchronously on the UI thread, then sizes it through position. The field
     * initializers at the end of the class run before this body, so mInputTextClass starts as
     * TYPE_NULL, the variation and auto-correction bits as 0 and mCanBePassword as true when the
     * callable ORs flags into them.
     */
    public TextInput(long nativePtr, SymphonyActivity savedActivity, int savedInputType,
                     int savedAutoCorrectionMode, int savedAutoCapitalizationMode,
                     TextInputFontDesc savedFont, TextInputKeyboardDesc savedKeyboardDesc,
                     String savedPlaceholderText, int savedX, int savedY, int savedWidth,
                     int savedHeight) {

        mNativePtr = nativePtr;
        mActivity = savedActivity;
        mFontDesc = savedFont;

        // Return key 0 or 1 maps to the Done action, 2 to Go, anything else to IME_NULL;
        // onEditorAction compares against this value.
        mActionType = getActionByReturnKey(savedKeyboardDesc.returnKey());

        // 16 dp converted to pixels for this screen, e.g. 32 px at a density of 2.0; position adds
        // it to the height and takes half of it off the top margin.
        mVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VERTICAL_PADDING, savedActivity.getResources().getDisplayMetrics());

        final SymphonyActivity ourSavedActivity = savedActivity;
        final int ourSavedActionType = mActionType;
        final TextInput ourSavedThis = this;

        // The callable runs on the UI thread while this thread waits, so the view and its layout
        // params exist before position runs below.
        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                boolean isRelativeLayout = false;
                boolean isFrameLayout = false;

                ViewGroup layout = ourSavedActivity.getMainLayout();

                // RelativeLayout and FrameLayout are unrelated classes, so at most one cast
                // succeeds; the other throws ClassCastException, which only leaves its flag false.
                try {
                    RelativeLayout relativeLayout = (RelativeLayout) layout;
                    isRelativeLayout = true;
                } catch (ClassCastException e) {
                    // Do nothing
                }

                if (!isRelativeLayout) {
                    try {
                        FrameLayout frameLayout = (FrameLayout) layout;
                        isFrameLayout = true;
                    } catch (ClassCastException e) {
                        // Do nothing
                    }
                }

                // The params type matches the parent's layout for addView in show; the width and
                // height given here are replaced by position at the end of the constructor.
                if (isRelativeLayout) {
                    mLayoutParams = new RelativeLayout.LayoutParams(savedWidth, savedHeight);
                } else if (isFrameLayout) {
                    mLayoutParams = new FrameLayout.LayoutParams(savedWidth, savedHeight);
                }

                // Create EditText object and initialize it
                mEditText = new MyEditText(ourSavedActivity);

                // Background, padding and compound padding are stripped so the text sits exactly
                // in the rectangle native code asks for.
                mEditText.setBackgroundColor(Color.TRANSPARENT);
                mEditText.setBackgroundDrawable(null);
                mEditText.setPadding(0, 0, 0, 0);
                mEditText.setCompoundDrawablePadding(0);
                // Forced onto one horizontally scrolling line so long text scrolls instead of
                // wrapping.
                mEditText.setLines(1);
                mEditText.setMinLines(1);
                mEditText.setMaxLines(1);
                mEditText.setHorizontallyScrolling(true);
                mEditText.setSingleLine(true);
                // Combines the return key action with IME_FLAG_NO_FULLSCREEN, which keeps the
                // system keyboard from replacing the layout with a full-screen extracted editor in
                // landscape.
                mEditText.setImeOptions(ourSavedActionType | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                // The size is applied as raw pixels, not scaled by display density.
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontDesc.fontSize());
                mEditText.setHint(savedPlaceholderText);
                mEditText.setTextColor(mFontDesc.textColor());
                mEditText.setHintTextColor(mFontDesc.placeholderColor());
                // Vertical padding is only given to the view when the system keyboard is in use;
                // position still adds the padding to the height in both cases.
                if (!ourSavedActivity.hasCustomKeyboard()) {
                    mEditText.setPadding(0, mVerticalPadding, 0, mVerticalPadding);
                }

                // Applied here on the UI thread before the view is shown; focus applies the colour
                // again.
                setCursorColor(mFontDesc.cursorColor());

                // Kept so setInputType can later pick the number or text password variation.
                mKeyboardDescType = savedKeyboardDesc.type();

                // Builds the class bits; e.g. type 0 with auto-correction on and word
                // capitalisation gives TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS, with
                // TYPE_TEXT_FLAG_AUTO_CORRECT held separately. Unknown types leave the class as
                // TYPE_NULL.
                switch (savedKeyboardDesc.type()) {
                    case 0:  // TEXT
                        mInputTextClass |= InputType.TYPE_CLASS_TEXT;

                        if (savedAutoCorrectionMode == AUTO_CORRECTION_MODE_YES) {
                            mInputAutoCorrection = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                        }

                        // Any other capitalisation mode, including AUTO_CAPITALIZATION_MODE_NO,
                        // adds no flag.
                        switch (savedAutoCapitalizationMode) {
                            case AUTO_CAPITALIZATION_MODE_WORDS:
                                mInputTextClass |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                                break;

                            case AUTO_CAPITALIZATION_MODE_SENTENCES:
                                mInputTextClass |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                                break;
                        }
                        break;

                    case 1:  // NUMBER
                        mInputTextClass |= InputType.TYPE_CLASS_NUMBER;
                        break;

                    case 2:  // PHONE
                        mInputTextClass |= InputType.TYPE_CLASS_PHONE;

                        // Phone and email keyboards take no password variation, here or later in
                        // setInputType.
                        mCanBePassword = false;
                        break;

                    case 3:  // EMAIL
                        mInputTextClass |= InputType.TYPE_CLASS_TEXT;

                        if (savedAutoCorrectionMode == AUTO_CORRECTION_MODE_YES) {
                            mInputAutoCorrection = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                        }

                        switch (savedAutoCapitalizationMode) {
                            case AUTO_CAPITALIZATION_MODE_WORDS:
                                mInputTextClass |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                                break;

                            case AUTO_CAPITALIZATION_MODE_SENTENCES:
                                mInputTextClass |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                                break;
                        }

                        // The email variation is ORed in, and a password request cannot replace it
                        // because mCanBePassword is now false.
                        mInputTextVariation |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

                        mCanBePassword = false;
                        break;

                    default:
                        break;
                }

                // Replaces any variation rather than ORing into it; e.g. a number keyboard in
                // password mode becomes TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD.
                if (savedInputType == INPUT_TYPE_PASSWORD && mCanBePassword) {
                    switch (savedKeyboardDesc.type()) {
                        case 1:  // NUMBER
                            mInputTextVariation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                            break;

                        default:
                            mInputTextVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                            break;
                    }
                }

                // Class, variation and auto-correction are kept in separate fields so setInputType
                // can rebuild this value with only the variation changed.
                mEditText.setInputType(mInputTextClass | mInputTextVariation | mInputAutoCorrection);

                // Set OnEditorActionListener

                mEditText.setOnEditorActionListener(ourSavedThis);

                // Set focus change listener to make sure that we will be notified about software
                // keyboard being shown/hidden when this object is in focus

                mEditText.setOnFocusChangeListener(ourSavedThis);

                // Set listener for text changing

                mEditTextListener = new TextWatcherWrapper(mEditText, ourSavedThis);
                // The wrapper, not this object, is registered so reentrant and programmatic edits
                // are filtered before reaching onAfterTextChanged.
                mEditText.addTextChangedListener(mEditTextListener);

                // Registers this object as the view's keyboard listener; onKeyboardBack and
                // onKeyboardDPADCenter check that the view they receive is the current one.
                mEditText.setOnKeyboardListener(ourSavedThis);

                // Set font and other aspects

                if (!mFontDesc.fontName().isEmpty()) {
                    mEditTextFont = Typeface.create(mFontDesc.fontName(), Typeface.NORMAL);
                }

                // When no font name was given mEditTextFont stays null and the sans-serif fallback
                // is used.
                if (mEditTextFont != null) {
                    mEditText.setTypeface(mEditTextFont);
                } else {
                    mEditText.setTypeface(DEFAULT_TYPEFACE);
                }
            }
        });

        // Set for the object position and size as created

        position(savedX, savedY, savedWidth, savedHeight);
    }

    /**
     * Shows the drawn cursor used with the custom keyboard; invalidate asks for a redraw so the
     * change appears.
     */
    public void drawCursor() {
        if (mEditText == null) {
            return;
        }

        mEditText.setCustomCursorState(MyEditText.CustomCursorState.VISIBLE);
        mEditText.invalidate();
    }

    /**
     * Hides the drawn cursor and redraws, the counterpart of drawCursor.
     */
    public void deleteCursor() {
        if (mEditText == null) {
            return;
        }

        mEditText.setCustomCursorState(MyEditText.CustomCursorState.INVISIBLE);
        mEditText.invalidate();
    }

    /**
     * Moves the cursor one character right, stopping at the end; e.g. in "abc" with the cursor at
     * 3 nothing changes.
     */
    public void incCursorPosition() {
        if (mEditText != null) {
            int index = mEditText.getSelectionStart();

            if (index < getText().length()) {
                mEditText.setSelection(index + 1);
            }
        }
    }

    /**
     * The step left is only taken when the view reports the cursor may be decremented.
     */
    public void decCursorPosition() {
        if (mEditText != null && mEditText.isCursorCouldBeDecrement()) {
            int index = mEditText.getSelectionStart();
            mEditText.setSelection(index - 1);
        }
    }

    public boolean isCursorCouldBeDecrement() {
        if (mEditText == null) {
            return false;
        }

        return mEditText.isCursorCouldBeDecrement();
    }

    public void clearEditTextFocus() {
        if (mEditText != null) {
            mEditText.clearFocus();
        }
    }

    public long getNativePtr() {
        return mNativePtr;
    }

    /**
     * Sets the text with the watcher muted so native code is not told of it, fades the view in and
     * adds it to the main layout; the wait inside keeps the flag raised until the UI work is done.
     */
    public void show(final String savedText) {
        mEditTextListener.setIsInSetText(true);

        final SymphonyActivity ourSavedActivity = mActivity;
        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                mEditText.setText(savedText);

                // A fade still running from an earlier show is left alone; otherwise a 250 ms fade
                // from transparent to opaque starts, with fill before and after so the view holds
                // alpha 0 before it and 1 after it.
                if (mAppearAnimation == null || mAppearAnimation.hasEnded()) {
                    mAppearAnimation = new AlphaAnimation(0.0f, 1.0f);
                    mAppearAnimation.setDuration(250);
                    mAppearAnimation.setFillEnabled(true);
                    mAppearAnimation.setFillBefore(true);
                    mAppearAnimation.setFillAfter(true);
                    mEditText.startAnimation(mAppearAnimation);
                }

                ViewGroup layout = ourSavedActivity.getMainLayout();

                // With the custom keyboard the system cursor is hidden in favour of the drawn one,
                // whose stroke width comes from a cursor_width dimension resource when the app has
                // one, and the system keyboard is kept from opening on focus.
                if (ourSavedActivity.hasCustomKeyboard()) {
                    mEditText.setCustomCursorState(MyEditText.CustomCursorState.VISIBLE);
                    mEditText.setCursorVisible(false);

                    int resId = ourSavedActivity.getResources().getIdentifier("cursor_width", "dimen", ourSavedActivity.getPackageName());

                    if (resId != 0) {
                        int dimension = (int) ourSavedActivity.getResources().getDimension(resId);
                        mEditText.setStrokeWidth(dimension);
                    }

                    mEditText.setShowSoftInputOnFocus(false);
                }

                // Adds the view with the params built in the constructor and updated by position.
                layout.addView(mEditText, mLayoutParams);
            }
        });

        mEditTextListener.setIsInSetText(false);
    }

    /**
     * Detaches the view but keeps mEditText, so show can add it again.
     */
    public void hide() {
        final SymphonyActivity ourSavedActivity = mActivity;
        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                ViewGroup layout = ourSavedActivity.getMainLayout();
                layout.removeView(ourSavedEditText);

                // Lets the next show start a fresh fade.
                mAppearAnimation = null;

                ourSavedActivity.onEditTextRemoved();
                if (ourSavedActivity.hasCustomKeyboard()) {
                    ourSavedActivity.hideCustomKeyboard();
                }
            }
        });
    }

    /**
     * Requests focus, puts the cursor at the end of the text, opens the custom keyboard if the
     * activity has one, and otherwise asks the input method manager for the system keyboard unless
     * the caller asked not to.
     */
    public void focus(boolean savedTryNotToShowSoftwareKeyboard) {
        // Set before posting so the onFocusChange fired by requestFocus() is recognised as
        // programmatic, and cleared after it in case the field was focused already.
        mIsFocusChangingProgrammatically = true;

        if (!savedTryNotToShowSoftwareKeyboard) {
            mIsSoftwareKeyboardShownForThisInput = true;
        }

        final SymphonyActivity ourSavedActivity = mActivity;
        final EditText ourSavedEditText = mEditText;

        final boolean ourSavedTryNotToShowSoftwareKeyboard = savedTryNotToShowSoftwareKeyboard;

        // Read here so the UI callable re-applies the font description's cursor colour before
        // focusing.
        final int savedCursorColor = mFontDesc.cursorColor();

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                setCursorColor(savedCursorColor);

                ourSavedEditText.requestFocus();
                mIsFocusChangingProgrammatically = false;
                ourSavedEditText.setSelection(ourSavedEditText.getText().length());
                showCustomKeyboard();
                if (!ourSavedTryNotToShowSoftwareKeyboard && !ourSavedActivity.hasCustomKeyboard()) {
                    InputMethodManager inputMethodManager = (InputMethodManager) ourSavedActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(ourSavedEditText, 0);
                }
            }
        });
    }

    /**
     * Clears the keyboard flag, then on the UI thread hides the system keyboard for the view's
     * window and drops focus, with the programmatic flag set so onFocusChange keeps that value.
     */
    public void unfocus() {
        mIsFocusChangingProgrammatically = true;
        mIsSoftwareKeyboardShownForThisInput = false;

        final SymphonyActivity ourSavedActivity = mActivity;
        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                InputMethodManager inputMethodManager = (InputMethodManager) ourSavedActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ourSavedEditText.getWindowToken(), 0);

                ourSavedEditText.clearFocus();
                mIsFocusChangingProgrammatically = false;
            }
        });
    }

    /**
     * Enables or disables the view and swaps the text colour between the enabled and disabled
     * colours.
     */
    public void setEnabled(final boolean savedEnable) {
        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                synchronized (mEditText) {
                    mEditText.setEnabled(savedEnable);

                    if (savedEnable) {
                        mEditText.setTextColor(mFontDesc.textColor());
                    } else {
                        mEditText.setTextColor(mFontDesc.textDisabledColor());
                    }
                }
            }
        });
    }

    /**
     * Switches between normal and password entry; for phone and email keyboards it returns at once
     * and changes nothing.
     */
    public void setInputType(final int savedInputType) {
        if (!mCanBePassword) {
            return;
        }

        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                synchronized (mEditText) {
                    // Cleared first so switching back from password leaves no variation at all.
                    mInputTextVariation = 0;

                    if (savedInputType == INPUT_TYPE_PASSWORD) {
                        switch (mKeyboardDescType) {
                            case 1:  // NUMBER
                                mInputTextVariation = InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                                break;

                            default:
                                mInputTextVariation = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                                break;
                        }
                    }

                    // TextView.setInputType may switch to a monospace typeface for password
                    // variations, so the stored typeface is applied again right after it.
                    ourSavedEditText.setInputType(mInputTextClass | mInputTextVariation | mInputAutoCorrection);

                    // Set previous font

                    if (mEditTextFont != null) {
                        ourSavedEditText.setTypeface(mEditTextFont);
                    } else {
                        ourSavedEditText.setTypeface(DEFAULT_TYPEFACE);
                    }

                    // Puts the cursor at the end of the text after the type change.
                    ourSavedEditText.setSelection(ourSavedEditText.getText().length());
                }
            }
        });
    }

    /**
     * Function returns the state of software keyboard for this text input.
     *
     * @return True if software keyboard can be/is shown
     *         False if otherwise
     */
    public boolean isSoftwareKeyboardShownForThisInput() {
        return mIsSoftwareKeyboardShownForThisInput;
    }

    /**
     * Replaces the text with the watcher muted, so neither the native formatter nor the change
     * notification runs for it.
     */
    public void setText(final String savedText) {
        mEditTextListener.setIsInSetText(true);

        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                synchronized (mEditText) {
                    // Both edits happen while the set-text flag is raised, so neither reaches
                    // native code.
                    ourSavedEditText.setText("");
                    ourSavedEditText.append(savedText);
                }
            }
        });

        mEditTextListener.setIsInSetText(false);
    }

    public void setPlaceholderText(final String savedPlaceholderText) {
        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                ourSavedEditText.setHint(savedPlaceholderText);
            }
        });
    }

    /**
     * Reads the view's current text directly, without going through the UI thread.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * Delegated to the view; gives false once destroy has cleared it, as does isPhoneNumberFilled.
     */
    public boolean isPhoneNumber() {
        if (mEditText != null) {
            return mEditText.isPhoneNumber();
        }

        return false;
    }

    public boolean isPhoneNumberFilled() {
        if (mEditText != null) {
            return mEditText.isPhoneNumberFilled();
        }

        return false;
    }

    /**
     * Writes the margins into the shared params on the calling thread, then applies them on the UI
     * thread. Example: padding 32 px, y 100, height 40 gives top margin 84 and height 72, so the
     * padded view stays centred on the requested rectangle.
     */
    public void position(int savedX, int savedY, int savedWidth, int savedHeight) {
        mLayoutParams.leftMargin = savedX;
        mLayoutParams.topMargin = savedY - mVerticalPadding / 2;
        mLayoutParams.width = savedWidth;
        mLayoutParams.height = savedHeight + mVerticalPadding;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                mEditText.setLayoutParams(mLayoutParams);
            }
        });
    }

    /**
     * Hides the system keyboard and clears focus while the view is still attached, then removes
     * it; unlike hide it does not hide the custom keyboard.
     */
    public void destroy() {
        final SymphonyActivity ourSavedActivity = mActivity;
        final EditText ourSavedEditText = mEditText;

        runOnUiThreadAndWait(new SimpleCallable() {
            @Override
            public void call() {
                // Hidden while the view is attached, since a detached view has no window token.
                InputMethodManager inputMethodManager = (InputMethodManager) ourSavedActivity.getSystemService(Service.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(ourSavedEditText.getWindowToken(), 0);

                ourSavedEditText.clearFocus();

                ViewGroup layout = ourSavedActivity.getMainLayout();
                layout.removeView(ourSavedEditText);

                ourSavedActivity.onEditTextRemoved();
            }
        });

        // Set after the wait returns, so the UI work above still had the view.
        mEditText = null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A programmatic change consumes the flag and leaves the keyboard flag as focus or unfocus
        // set it; a user change makes the keyboard flag follow the focus.
        if (mIsFocusChangingProgrammatically) {
            mIsFocusChangingProgrammatically = false;
        } else {
            if (hasFocus) {
                mIsSoftwareKeyboardShownForThisInput = true;
            } else {
                mIsSoftwareKeyboardShownForThisInput = false;
            }
        }

        // Native code hears every focus change, programmatic or not.
        onFocusChangeNative(hasFocus);

        if (!hasFocus) {
            // This callback runs on the UI thread, so Activity.runOnUiThread runs the activity's
            // unfocus handler at once.
            runOnUiThread(mActivity::onEditTextUnfocused);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the action chosen from the return key reaches native code; returning false lets the
        // framework still run its default handling for the action.
        if (actionId == mActionType) {
            onEnterKeyNative();
        }

        return false;
    }

    /**
     * Sends the same enter event as the editor action, without needing one.
     */
    public void performEnterClick() {
        onEnterKeyNative();
    }

    /**
     * Asks native code to format the text; a non-null result replaces the whole buffer. That
     * replace fires the watcher again, which the wrapper's reentry flag drops, so formatting runs
     * once per edit before native code is told the text changed.
     */
    @Override
    public void onAfterTextChanged(EditText editText, Editable s) {
        // Ignores events from any view other than the current one, including after destroy has
        // cleared it.
        if (mEditText == editText) {
            String currentText = mEditText.getText().toString();

            String text = onFormatTextNative(currentText);

            if (text != null) {
                s.replace(0, s.length(), text, 0, text.length());
            }

            onAfterTextChangedNative();
        }
    }

    @Override
    public void onKeyboardBack(EditText editText) {
        // The back event clears the keyboard flag before native code is notified.
        if (mEditText == editText) {
            mIsSoftwareKeyboardShownForThisInput = false;
            onKeyboardBackNative();
        }
    }

    @Override
    public void onKeyboardDPADCenter(EditText editText) {
        // D-pad centre reopens the custom keyboard for the current view.
        if (mEditText == editText) {
            showCustomKeyboard();
        }
    }

    // Native handlers

    private native String onFormatTextNative(String text);

    private native void onAfterTextChangedNative();

    private native void onEnterKeyNative();

    private native void onFocusChangeNative(boolean hasFocus);

    private native void onKeyboardBackNative();

    /**
     * Forwards afterTextChanged to the listener, skipping edits made while the outer class holds
     * the set-text flag and edits made from inside the listener itself.
     */
    private static class TextWatcherWrapper implements TextWatcher {

        private EditText mEditText;
        private OnEditTextListener mListener;
        /**
         * True only while the listener runs; edits to the Editable inside it fire afterTextChanged
         * synchronously and are dropped by this flag.
         */
        private boolean mIsInListener;

        private boolean mIsInSetText = false;

        public TextWatcherWrapper(EditText savedEditText, OnEditTextListener savedListener) {
            mEditText = savedEditText;
            mListener = savedListener;

            mIsInListener = false;
        }

        void setIsInSetText(boolean savedIsInSetText) {
            mIsInSetText = savedIsInSetText;
        }

        boolean getIsInSetText() {
            return mIsInSetText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mIsInListener || mIsInSetText) {
                return;
            }

            mIsInListener = true;

            if (null != mListener) {
                mListener.onAfterTextChanged(mEditText, s);
            }

            mIsInListener = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Posts the callable to the UI thread and blocks the caller until it has run. The caller holds
     * the runnable's monitor while posting, and wait releases it; the runnable locks the same
     * object, so it cannot notify before the caller is waiting and the wake-up is not lost. An
     * interrupt ends the wait early.
     */
    private void runOnUiThreadAndWait(final SimpleCallable ourSavedCallable) {
        final Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                // Here this is the anonymous Runnable, the same object the caller locks and waits
                // on.
                synchronized (this) {
                    ourSavedCallable.call();
                    notify();
                }
            }
        };

        synchronized (uiRunnable) {
            mActivity.runOnUiThread(uiRunnable);

            try {
                uiRunnable.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Posts without waiting; used for the focus-loss notice.
     */
    private void runOnUiThread(final SimpleCallable ourSavedCallable) {
        final Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    ourSavedCallable.call();
                }
            }
        };

        mActivity.runOnUiThread(uiRunnable);
    }

    /**
     * Tints the text cursor. From Android Q on, a 2-pixel-wide colour drawable is set through the
     * public API. On older versions reflection points the view at an app drawable named
     * color_cursor when it exists, reads the resource id back, tints that drawable with SRC_IN and
     * stores it in the editor: as one drawable on P, as a two-element array below it. Any
     * exception leaves the cursor as it was.
     */
    private void setCursorColor(int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable layerDrawable = new CursorDrawable(color);
                mEditText.setTextCursorDrawable(layerDrawable);
            } else {
                String packageName = mActivity.getPackageName();
                int drawableCursorId = mActivity.getResources().getIdentifier("color_cursor", "drawable", packageName);

                if (drawableCursorId != 0) {
                    ReflectionHelper.setField(mEditText, "mCursorDrawableRes", drawableCursorId);
                }

                // Read back so an existing cursor resource is still tinted when color_cursor is
                // absent.
                Object drawable = ReflectionHelper.getField(mEditText, "mCursorDrawableRes");

                Object editor = ReflectionHelper.getField(mEditText, "mEditor");

                if (drawable instanceof Integer) {
                    Drawable cursorLayer = ContextCompat.getDrawable(mEditText.getContext(), (Integer) drawable);
                    Objects.requireNonNull(cursorLayer).setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                        ReflectionHelper.setField(editor, "mDrawableForCursor", cursorLayer);
                    } else {
                        ReflectionHelper.setField(editor, "mCursorDrawable", new Drawable[]{cursorLayer, cursorLayer});
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Keyboard type from the constructor, reused by setInputType.
     */
    private int mKeyboardDescType = 0;

    /**
     * InputType parts set in the constructor; the class and auto-correction bits stay fixed
     * afterwards, while setInputType rewrites the variation.
     */
    private int mInputTextClass = EditorInfo.TYPE_NULL;
    private int mInputTextVariation = 0;
    private int mInputAutoCorrection = 0;

    /**
     * Builds an InputConnection for the view from an empty EditorInfo and hands it with this input
     * to the activity's custom keyboard; without a custom keyboard the connection is made but not
     * used.
     */
    private void showCustomKeyboard() {
        if (mEditText != null) {
            EditorInfo info = new EditorInfo();
            InputConnection connection = mEditText.onCreateInputConnection(info);

            if (mActivity.hasCustomKeyboard()) {
                mActivity.showCustomKeyboard(this, connection);
            }
        }
    }

    /**
     * Cursor drawable whose intrinsic width of 2 sets the cursor width, since a ColorDrawable
     * otherwise reports no intrinsic width.
     */
    class CursorDrawable extends ColorDrawable {
        public CursorDrawable(int color) {
            super(color);
        }

        public int getIntrinsicWidth() {
            return 2;
        }
    }

    /**
     * Returns the view's params, or null once destroy has run.
     */
    public ViewGroup.LayoutParams getLayoutParams() {
        if (mEditText == null) {
            return null;
        }

        return mEditText.getLayoutParams();
    }

    private int getActionByReturnKey(int returnKey) {
        int result = EditorInfo.IME_NULL;

        switch (returnKey) {
            case 0: // DEFAULT
            case 1: // DONE
                result = EditorInfo.IME_ACTION_DONE;
                break;

            case 2: // GO
                result = EditorInfo.IME_ACTION_GO;
                break;

            default:
                result = EditorInfo.IME_NULL;

                break;
        }

        return result;
    }

    // Java variables

    public static int INPUT_TYPE_NORMAL = 0;
    /**
     * Value of the constructor's input type and setInputType's argument that selects password
     * entry; any other value means normal entry.
     */
    public static int INPUT_TYPE_PASSWORD = 1;

    /**
     * Capitalisation modes compared in the constructor; only WORDS and SENTENCES add a flag.
     */
    public static final int AUTO_CAPITALIZATION_MODE_NO = 0;
    public static final int AUTO_CAPITALIZATION_MODE_WORDS = 1;
    public static final int AUTO_CAPITALIZATION_MODE_SENTENCES = 2;

    public static final int AUTO_CORRECTION_MODE_NO = 0;
    public static final int AUTO_CORRECTION_MODE_YES = 1;

    /**
     * Pixel value set in the constructor; 0 before that.
     */
    private int mVerticalPadding = 0;

    /**
     * Cleared by the constructor for phone and email keyboards, which makes setInputType a no-op.
     */
    private boolean mCanBePassword = true;
}
