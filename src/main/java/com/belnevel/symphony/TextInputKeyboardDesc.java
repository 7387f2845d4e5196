/*
 * Keyboard type and return-key kind for a text input.
 */
package com.belnevel.symphony;

public record TextInputKeyboardDesc(int type, int returnKey) {
}
