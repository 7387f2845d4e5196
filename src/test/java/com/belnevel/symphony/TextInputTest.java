/*
 * Tests the text field the engine lays over its view, under Robolectric. Each test builds a
 * TextInput through Engine.call and shows it, which appends a MyEditText as the last child of the
 * activity's main layout. It then drives the field by engine calls and by direct view and IME
 * calls. Checks cover the view's properties and the callback lines that Engine.count and
 * Engine.lines report as recorded.
 */
package com.belnevel.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.belnevel.mediaapp.Engine;
import com.belnevel.mediaapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text field that the engine lays over its view, called from the engine's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest
{
	/**
	 * Keyboard kinds passed as the first argument of TextInputKeyboardDesc. The tests expect a
	 * text, number, phone or email input type from each.
	 */
	private static final int TEXT = 0, NUMBER = 1, PHONE = 2, EMAIL = 3;

	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own activity,
	 * already taken through setup.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * The tests expect 20 as the field's text size, WHITE as its text colour, GRAY as its hint
	 * colour and DKGRAY as its text colour while disabled.
	 */
	private final TextInputFontDesc font = new TextInputFontDesc("", 20f, Color.WHITE, Color.GRAY, Color.RED, Color.DKGRAY);

	private TextInput create(int keyboard, int inputType) throws Exception
	{
		// Every field gets id 7, autocorrection on, word capitalisation, hint "Search" and the
		// rectangle x 10, y 100, 300 by 40. The capitalisation and autocorrect flags reappear in
		// the expected input types below.
		return Engine.call(() -> new TextInput(7, activity, inputType, TextInput.AUTO_CORRECTION_MODE_YES,
				TextInput.AUTO_CAPITALIZATION_MODE_WORDS, font, new TextInputKeyboardDesc(keyboard, 1), "Search", 10, 100, 300, 40));
	}

	private MyEditText shown(TextInput input, String text) throws Exception
	{
		Engine.call(() -> { input.show(text); return null; });
		FrameLayout layout = activity.getMainLayout();
		// Relies on show having appended the field as the layout's last child; otherwise the cast
		// or later asserts fail.
		return (MyEditText) layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void showEditPositionHideAndDestroy() throws Exception
	{
		TextInput input = create(TEXT, TextInput.INPUT_TYPE_NORMAL);
		MyEditText field = shown(input, "hello");
		// VERTICAL_PADDING is in dp and is converted to pixels with the activity's display
		// metrics, as the field's layout must be.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TextInput.VERTICAL_PADDING,
				activity.getResources().getDisplayMetrics());

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
		assertEquals(10, params.leftMargin);
		// The field grows by the whole padding but moves up by only half, so it stays centred on
		// the requested box. For example, 8 px padding gives top 96 and height 48.
		assertEquals(100 - padding / 2, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(40 + padding, params.height);
		assertEquals("hello", input.getText());
		assertEquals(20f, field.getTextSize(), 0);
		assertEquals(Color.WHITE, field.getCurrentTextColor());
		assertEquals(Color.GRAY, field.getCurrentHintTextColor());
		assertEquals("Search", field.getHint().toString());

		// All three setters run in one engine call, and the view should reflect each change at
		// once.
		Engine.call(() -> { input.setText("abc"); input.setPlaceholderText("Find"); input.position(20, 200, 100, 30); return null; });
		assertEquals("abc", input.getText());
		assertEquals("Find", field.getHint().toString());
		assertEquals(20, ((FrameLayout.LayoutParams) field.getLayoutParams()).leftMargin);
		assertEquals(30 + padding, field.getLayoutParams().height);

		Engine.call(() -> { input.hide(); return null; });
		// Hiding detaches the field and gives focus back to the main layout.
		assertNull(field.getParent());
		assertTrue(activity.getMainLayout().isFocused());

		shown(input, "again");
		Engine.call(() -> { input.destroy(); return null; });
		assertNull(field.getParent());
		// Destroying a shown field both detaches it and drops its layout params.
		assertNull(input.getLayoutParams());
	}

	@Test
	public void keyboardTypesPasswordAndPhoneChecks() throws Exception
	{
		// Expected from the constructor's word capitalisation and autocorrection modes.
		int text = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		TextInput textInput = create(TEXT, TextInput.INPUT_TYPE_NORMAL);
		MyEditText textField = shown(textInput, "");
		assertEquals(text, textField.getInputType());
		Engine.call(() -> { textInput.setInputType(TextInput.INPUT_TYPE_PASSWORD); return null; });
		// The password variation is added, then removed again by going back to normal.
		assertEquals(text | InputType.TYPE_TEXT_VARIATION_PASSWORD, textField.getInputType());
		Engine.call(() -> { textInput.setInputType(TextInput.INPUT_TYPE_NORMAL); return null; });
		assertEquals(text, textField.getInputType());

		// A number keyboard with password gives the number password variation and none of the text
		// flags.
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
				shown(create(NUMBER, TextInput.INPUT_TYPE_PASSWORD), "").getInputType());
		// An email keyboard keeps the email variation even when password is asked for, with no
		// password variation.
		assertEquals(text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, shown(create(EMAIL, TextInput.INPUT_TYPE_PASSWORD), "").getInputType());

		TextInput phone = create(PHONE, TextInput.INPUT_TYPE_NORMAL);
		MyEditText phoneField = shown(phone, "");
		// A phone keyboard stays plain TYPE_CLASS_PHONE even when password is asked for.
		Engine.call(() -> { phone.setInputType(TextInput.INPUT_TYPE_PASSWORD); return null; });
		assertEquals(InputType.TYPE_CLASS_PHONE, phoneField.getInputType());
		assertTrue(phone.isPhoneNumber());
		assertFalse(phone.isPhoneNumberFilled());
		Engine.call(() -> { phone.setText("+7 70"); return null; });
		// A partial number is not counted as filled; only the complete one below is.
		assertFalse(phone.isPhoneNumberFilled());
		Engine.call(() -> { phone.setText("+7 701 123-45-67"); return null; });
		assertTrue(phone.isPhoneNumberFilled());
		assertFalse(textInput.isPhoneNumber());
	}

	@Test
	public void focusShowsTheKeyboardAndUnfocusGivesFocusBack() throws Exception
	{
		TextInput input = create(TEXT, TextInput.INPUT_TYPE_NORMAL);
		MyEditText field = shown(input, "hello");
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		Engine.call(() -> { input.focus(false); return null; });
		assertTrue(field.isFocused());
		// Focusing puts the cursor after the last of the five characters of "hello" and raises the
		// soft keyboard.
		assertEquals(5, field.getSelectionStart());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertTrue(input.isSoftwareKeyboardShownForThisInput());

		Engine.call(() -> { input.unfocus(); return null; });
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertFalse(input.isSoftwareKeyboardShownForThisInput());
		// Unfocusing reports the focus loss to the engine exactly once.
		assertEquals(1, Engine.count("onFocusChangeNative false"));
		assertTrue(activity.getMainLayout().isFocused());

		field.requestFocus();
		// The keyboard-shown flag follows the view's own focus, not only focus() and unfocus().
		assertTrue(input.isSoftwareKeyboardShownForThisInput());
		activity.getMainLayout().requestFocus();
		assertFalse(input.isSoftwareKeyboardShownForThisInput());
	}

	@Test
	public void typingEnterAndBackReachTheEngine() throws Exception
	{
		TextInput input = create(TEXT, TextInput.INPUT_TYPE_NORMAL);
		MyEditText field = shown(input, "hello");
		Engine.call(() -> { input.setText("abc"); input.focus(false); return null; });
		// Text set by the engine is not echoed back as a format callback.
		assertEquals(0, Engine.count("onFormatTextNative abc"));

		// Text committed through the input connection, as a keyboard would, must trigger the
		// format callback and then, directly after it, the after-changed callback.
		field.onCreateInputConnection(new EditorInfo()).commitText("d", 1);
		assertEquals(1, Engine.count("onFormatTextNative abcd"));
		assertEquals("onAfterTextChangedNative", Engine.lines().get(Engine.lines().indexOf("onFormatTextNative abcd") + 1));

		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Only the DONE action counts as Enter. Together with performEnterClick, that makes two
		// calls, and GO makes none.
		assertEquals(0, Engine.count("onEnterKeyNative"));
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		input.performEnterClick();
		assertEquals(2, Engine.count("onEnterKeyNative"));

		// A back key release seen before the IME reaches the engine once and clears the
		// keyboard-shown flag.
		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, Engine.count("onKeyboardBackNative"));
		assertFalse(input.isSoftwareKeyboardShownForThisInput());
	}

	@Test
	public void customCursorCursorMovesAndEnabledColours() throws Exception
	{
		TextInput input = create(TEXT, TextInput.INPUT_TYPE_NORMAL);
		MyEditText field = shown(input, "ab");
		// Runs main-looper tasks due within the next second, so the field is in a settled state
		// before the two draws are compared.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		Engine.call(() -> { input.deleteCursor(); return null; });
		Bitmap without = draw(field);
		Engine.call(() -> { input.drawCursor(); return null; });
		// The custom cursor must change at least one pixel of the rendered field.
		assertFalse(without.sameAs(draw(field)));

		Engine.call(() -> { input.incCursorPosition(); input.incCursorPosition(); input.incCursorPosition(); return null; });
		// With two characters, three increments stop at position 2, and three decrements below
		// stop at 0.
		assertEquals(2, field.getSelectionStart());
		Engine.call(() -> { input.decCursorPosition(); input.decCursorPosition(); input.decCursorPosition(); return null; });
		assertEquals(0, field.getSelectionStart());
		// At position 0 the cursor cannot move back; one increment makes it possible again.
		assertFalse(input.isCursorCouldBeDecrement());
		Engine.call(() -> { input.incCursorPosition(); return null; });
		assertTrue(input.isCursorCouldBeDecrement());

		Engine.call(() -> { input.setEnabled(false); return null; });
		assertEquals(Color.DKGRAY, field.getCurrentTextColor());
		Engine.call(() -> { input.setEnabled(true); return null; });
		assertEquals(Color.WHITE, field.getCurrentTextColor());
	}

	private static Bitmap draw(MyEditText field)
	{
		// createBitmap throws on a zero size, so this needs the field to have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
		field.draw(new Canvas(bitmap));
		return bitmap;
	}
}
