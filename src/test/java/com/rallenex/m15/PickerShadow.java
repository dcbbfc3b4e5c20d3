/*
 * Replaces InputMethodManager for KeysTest and records in a static flag that the input method
 * picker was asked for.
 */
package com.rallenex.m15;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Records the input method picker being asked for, which Robolectric's shadow does not. */
@Implements(InputMethodManager.class)
public class PickerShadow extends ShadowInputMethodManager {
    static boolean pickerShown;

    @Implementation
    protected void showInputMethodPicker() {
        // The flag is never reset here, so the test clears it before the long press.
        pickerShown = true;
    }
}
