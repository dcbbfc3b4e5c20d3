/*
 * Test support that plays the host's part for M15 under Robolectric. The constructor builds an
 * activity and the service, then puts the service's candidate and keyboard views in one vertical
 * layout below an EditText. It binds input to that field, and bind can be called again after a
 * field or setting changes. Tests then drive the keyboard through real touch events: key finds a
 * key by its primary code on the keyboard now shown, press touches that key's centre, and idle
 * runs the main looper so delayed handlers such as long-press timers fire.
 */
package com.rallenex.m15;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.candidate.CandidateView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Android does for an input method, under Robolectric: creates M15,
 * shows its input and candidate views in a window beside a field, binds M15 to the field, and
 * touches the keyboard view as a finger would.
 */
public class Host {
    public final Activity activity;
    public final M15 service;
    public final EditText field;
    public final LatinKeyboardView keyboard;
    public final CandidateView candidates;

    public Host() {
        // Every media source reports a 40 ms duration and no preparation delay, so the keyboard's
        // click players can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // The service is created before its views, so onCreate has loaded the user's words before
        // any test types.
        service = Robolectric.setupService(M15.class);
        field = new EditText(activity);
        candidates = (CandidateView) service.onCreateCandidatesView();
        keyboard = (LatinKeyboardView) service.onCreateInputView();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(field);
        layout.addView(candidates);
        layout.addView(keyboard);
        activity.setContentView(layout);
        field.requestFocus();
        // The field asked for the keyboard: Android's IMMS would then show M15's own window, which
        // Robolectric cannot give a window token to, so the views stand in this window instead.
        ReflectionHelpers.setField(service, "mShowInputRequested", true);
        bind();
    }

    /** Starts input in the field, as Android does when the field gains focus. */
    public void bind() {
        EditorInfo info = new EditorInfo();
        // startInput on the service's interface runs onStartInput, which resets the composing word
        // and reloads a dirty word list. onStartInputView is called directly because no input
        // window is shown here.
        InputMethod im = service.onCreateInputMethodInterface();
        im.startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        idle(0);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public Keyboard.Key key(int code) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            // Only the first code of each key is compared; the first match wins.
            if (key.codes[0]==code) return key;
        }
        // Tests that merely call key use this throw as the check that the key is on the keyboard
        // now shown.
        throw new IllegalArgumentException("no key " + code);
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Touches the key's centre for holdMs, then lets go. */
    public void press(int code, long holdMs) {
        Keyboard.Key key = key(code);
        // Key coordinates are inside the view's padding, so the padding is added to hit the key's
        // centre.
        float x = keyboard.getPaddingLeft() + key.x + key.width/2f;
        float y = keyboard.getPaddingTop() + key.y + key.height/2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(holdMs);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(0);
    }

    public void tap(int code) { press(code, 50); }

    /**
     * A 1000 ms hold is long enough for the keyboard view to treat the touch as a long press,
     * while a 50 ms tap is not.
     */
    public void longPress(int code) { press(code, 1000); }

    /** Types text on the keyboard: shift before each capital, then the key of each character. */
    public void type(String text) {
        // Each capital gets a shift tap because shift drops after one letter by default. Other
        // characters are tapped by their own code, so a character with no key on the current
        // keyboard throws.
        for (char c : text.toCharArray()) {
            if (Character.isUpperCase(c)) tap(Keyboard.KEYCODE_SHIFT);
            tap(Character.toLowerCase(c));
        }
    }
}
