package com.belnevel.symphony;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

/**
 * The engine's activity: it holds the layout that the engine draws in, where text fields are
 * added, and the view that video plays on.
 */
public abstract class SymphonyActivity extends Activity {

    public abstract FrameLayout getMainLayout();

    public abstract SurfaceView getVideoView();

    public abstract void showCustomKeyboard(TextInput textInput, InputConnection inputConnection);

    public abstract void hideCustomKeyboard();

    public boolean hasCustomKeyboard() {
        return false;
    }

    // Input focus goes back to the engine's view once a text field is gone or unfocused.

    public void onEditTextRemoved() {
        getMainLayout().requestFocus();
    }

    public void onEditTextUnfocused() {
        getMainLayout().requestFocus();
    }
}
