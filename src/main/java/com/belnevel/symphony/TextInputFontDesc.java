/*
 * Font, size and colors for a text input's states.
 */
package com.belnevel.symphony;

public record TextInputFontDesc(String fontName, float fontSize, int textColor, int placeholderColor,
                                int cursorColor, int textDisabledColor) {
}
