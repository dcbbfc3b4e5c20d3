/*
 * Tests that drive M15 through real touches on its keyboard view and check the field's text, the
 * labels on the keys, started activities, vibration, sounds and drawn pixels. Each test builds a
 * fresh Host. A setting changed mid-test takes effect at the next key, because M15 and the
 * keyboard view read the preferences on each use. PickerShadow stands in for the input method
 * manager so that the input method picker request can be seen.
 */
package com.rallenex.m15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class KeysTest {
    private static String text(Host host) {
        return host.field.getText().toString();
    }

    @Test
    public void typesDeletesAndCyclesTheMultiTapKey() {
        Host host = new Host();
        host.type("abc");
        host.tap(Keyboard.KEYCODE_DELETE);
        assertEquals("ab", text(host));
        // Two quick taps of key 64 leave the single character "_", and one delete removes it, so
        // the taps end up as one committed character.
        host.tap(64);
        host.tap(64);
        assertEquals("ab_", text(host));
        host.tap(Keyboard.KEYCODE_DELETE);
        assertEquals("ab", text(host));
    }

    @Test
    public void shiftLowersAfterOneLetterUnlessAutoLowercaseIsOff() {
        Host host = new Host();
        host.type("Ab");
        // The first shift gives "A" and then drops for "b". With auto_lc_words off, shift stays on
        // through "cd" until the next tap turns it off for "e".
        SettingsTest.prefs().edit().putBoolean("auto_lc_words", false).commit();
        host.tap(Keyboard.KEYCODE_SHIFT);
        host.type("cd");
        host.tap(Keyboard.KEYCODE_SHIFT);
        host.type("e");
        assertEquals("AbCDe", text(host));
    }

    @Test
    public void longPressOnShiftLocksCapsOnlyWhenSet() {
        Host host = new Host();
        // Without capLockLongPress, a long press on shift only shifts the next letter, giving "A".
        // With it set, shift stays on through "BC", and one tap both ends the lock and unshifts
        // "d".
        host.longPress(Keyboard.KEYCODE_SHIFT);
        host.type("a");
        SettingsTest.prefs().edit().putBoolean("capLockLongPress", true).commit();
        host.longPress(Keyboard.KEYCODE_SHIFT);
        host.type("bc");
        host.tap(Keyboard.KEYCODE_SHIFT);
        host.type("d");
        assertEquals("ABCd", text(host));
    }

    @Test
    public void returnPerformsTheFieldsActionOrTypesANewline() {
        Host host = new Host();
        host.type("a");
        // The default field sets no action, so return types a newline.
        host.tap(10);
        assertEquals("a\n", text(host));

        int[] action = {-1};
        host.field.setSingleLine();
        host.field.setImeOptions(EditorInfo.IME_ACTION_GO);
        host.field.setOnEditorActionListener((v, id, event) -> { action[0] = id; return true; });
        // Binding again lets the new imeOptions reach the action key, which then shows "Go" and
        // performs the action without typing.
        host.bind();
        assertEquals("Go", host.key(10).label);
        host.tap(10);
        assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
        assertEquals("a\n", text(host));

        // Switching keyboards relabels the new keyboard's action key for the same field.
        host.tap(-20);
        assertEquals("前往", host.key(10).label);
    }

    @Test
    public void switchKeysChangeTheKeyboard() {
        Host host = new Host();
        host.tap(-20);
        assertEquals("廣東", host.key(-31).label);
        host.tap(-21);
        host.key(-20);
    }

    @Test
    public void longPressOnQuestionMarkShowsTheEmojiKeyboard() {
        Host host = new Host();
        host.longPress('?');
        host.tap(0x1F600);
        // The emoji key's code is above U+FFFF, so both its label and the committed text are a
        // surrogate pair.
        assertEquals("\uD83D\uDE00", host.key(0x1F600).label);
        assertEquals("\uD83D\uDE00", text(host));
    }

    @Test
    public void modeKeyCyclesFiveModes() {
        Host host = new Host();
        host.tap(-20);
        host.tap(-31);
        // One tap moves from mode 0 to 1; four more wrap (1+4)%5 back to 0 and its first label.
        assertEquals("速成", host.key(-31).label);
        for (int i = 0; i < 4; i++) host.tap(-31);
        assertEquals("廣東", host.key(-31).label);
    }

    @Test
    public void chineseKeyboardTypesFullWidthSymbolsWhenSet() {
        Host host = new Host();
        host.tap(',');
        host.tap(-20);
        host.tap(',');
        SettingsTest.prefs().edit().putBoolean("chineseFWSymbol", true).commit();
        // Neither comma is full width: the first is typed on qwerty, the second before the
        // setting. Then "a" is composed and committed by the ',' that follows, ',' becomes '，',
        // '.' becomes '。' and '?' (0x3F) becomes 0xFF1F '？'.
        host.type("a,.?");
        assertEquals(",,a，。？", text(host));
    }

    @Test
    public void longPressesTypeTheirOutputs() {
        Host host = new Host();
        host.longPress('q');
        host.longPress(-20);
        host.type(".");
        host.longPress('.');
        SettingsTest.prefs().edit().putBoolean("tapFullStop", false).commit();
        host.type(".");
        host.longPress('.');
        // Traced: 'q' held gives "1", -20 held gives a tab, a tap on '.' gives '.', and a held '.'
        // gives ','. After tapFullStop is turned off, the tap and the hold swap, giving ',' then
        // '.'.
        assertEquals("1\t.,,.", text(host));
    }

    @Test
    public void longPressOnCommaOpensTheSettings() {
        Host host = new Host();
        host.longPress(',');
        Intent started = shadowOf(host.service).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // The settings screen must open in its own task because it is started from the service;
        // nothing is typed.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", text(host));
    }

    @Test
    public void longPressOnSpaceShowsThePicker() {
        Host host = new Host();
        PickerShadow.pickerShown = false;
        host.longPress(32);
        assertTrue(PickerShadow.pickerShown);
        assertEquals("", text(host));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeMovesTheCursor() {
        Host host = new Host();
        host.type("abc");
        Keyboard.Key key = host.key('g');
        // The touch starts at the left edge of the 'g' key and moves 150 px left. M15 commits
        // "abc" and then sends one left key, moving the cursor from 3 to 2.
        host.touch(MotionEvent.ACTION_DOWN, key.x, key.y + 10);
        Host.idle(300);
        host.touch(MotionEvent.ACTION_MOVE, key.x - 150, key.y + 10);
        host.touch(MotionEvent.ACTION_UP, key.x - 150, key.y + 10);
        Host.idle(0);
        assertEquals("abc", text(host));
        assertEquals(2, host.field.getSelectionStart());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 20 ms (about two seconds) with real sleeps, then reports the
        // condition as it stands at the end.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        return condition.getAsBoolean();
    }

    @Test
    public void touchDownVibratesAndClicksAsSet() throws InterruptedException {
        Host host = new Host();
        Vibrator vibrator = (Vibrator) host.service.getSystemService(Context.VIBRATOR_SERVICE);
        MediaPlayer[] taps = ReflectionHelpers.getField(host.keyboard, "tapSounds");
        MediaPlayer[] strongTaps = ReflectionHelpers.getField(host.keyboard, "strongTapSounds");
        Keyboard.Key key = host.key('a');
        host.touch(MotionEvent.ACTION_DOWN, key.x + 5, key.y + 20);
        // By default a touch-down vibrates for 15 ms and plays the first tap sound; strongEffect
        // doubles the vibration to 30 ms and uses the strong sounds.
        assertTrue(waitFor(() -> shadowOf(vibrator).getMilliseconds() == 15 && taps[0].isPlaying()));
        host.touch(MotionEvent.ACTION_UP, key.x + 5, key.y + 20);

        SettingsTest.prefs().edit().putBoolean("strongEffect", true).commit();
        host.touch(MotionEvent.ACTION_DOWN, key.x + 5, key.y + 20);
        assertTrue(waitFor(() -> shadowOf(vibrator).getMilliseconds() == 30 && strongTaps[0].isPlaying()));
        host.touch(MotionEvent.ACTION_UP, key.x + 5, key.y + 20);

        SettingsTest.prefs().edit().putBoolean("Vibrate", false).putBoolean("SoundOn", false).commit();
        ShadowVibrator.reset();
        host.touch(MotionEvent.ACTION_DOWN, key.x + 5, key.y + 20);
        // With Vibrate and SoundOn off, neither effect may start within the wait; the vibrator's
        // shadow is reset so earlier vibrations don't count.
        assertFalse(waitFor(() -> shadowOf(vibrator).isVibrating() || strongTaps[1].isPlaying()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsTheChosenColourTheme() {
        Host host = new Host();
        // Theme 4 is the one the settings screen shows as redColor. It is read when the view
        // draws, so the top-left pixel shows 0xFFEEAAAA without binding again.
        SettingsTest.prefs().edit().putInt("colorTheme", 4).commit();
        Bitmap bitmap = Bitmap.createBitmap(host.keyboard.getWidth(), host.keyboard.getHeight(),
                Bitmap.Config.ARGB_8888);
        host.keyboard.draw(new Canvas(bitmap));
        assertEquals(0xFFEEAAAA, bitmap.getPixel(0, 0));
    }
}
