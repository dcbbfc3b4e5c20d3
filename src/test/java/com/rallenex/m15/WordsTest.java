/*
 * Tests M15's suggestion bar. Words stored in the preferences are typed, and the test reads the
 * CandidateView's private candidates list to see what is offered. It then touches the bar to pick
 * a word, deletes letters and types a space, checking the field and the list after each step. One
 * test also checks that words added in the settings screen reach M15 at the next bind.
 */
package com.rallenex.m15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.candidate.CandidateView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    private static List<String> shown(Host host) {
        return ReflectionHelpers.getField(host.candidates, "candidates");
    }

    private static void touch(CandidateView bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches at half the bar's height, so only x chooses the word.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight()/2f, 0));
    }

    @Test
    public void touchingASuggestedWordCommitsIt() {
        SettingsTest.prefs().edit().putString("userDict", "hello help world").commit();
        Host host = new Host();
        // "hel" matches hello and help but not world, in the stored order.
        host.type("hel");
        assertEquals(Arrays.asList("hello", "help"), shown(host));

        CandidateView bar = host.candidates;
        int[] widths = ReflectionHelpers.getField(bar, "itemWidths");
        // Skips a 15 dp margin (rounded to pixels) and the first word's width, then half the
        // second word's width, landing in the middle of "help".
        float x = Math.round(15*bar.getResources().getDisplayMetrics().density) + widths[0] + widths[1]/2f;
        touch(bar, MotionEvent.ACTION_DOWN, x);
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(bar, MotionEvent.ACTION_UP, x);
        // The picked word replaces the composing "hel", and the bar is cleared.
        assertEquals("help", host.field.getText().toString());
        assertEquals(Arrays.asList(), shown(host));
    }

    @Test
    public void aBarOfMoreWordsThanItLaysOutStillDraws() {
        StringBuilder words = new StringBuilder();
        // Every word starts with "w", so typing "w" offers all 600. The test passes only if
        // drawing a bar of more words than fit does not throw. trim removes the leading space so
        // no empty word is stored.
        for (int i = 0; i < 600; i++) words.append(" w").append(i);
        SettingsTest.prefs().edit().putString("userDict", words.toString().trim()).commit();
        Host host = new Host();
        host.type("w");
        assertEquals(600, shown(host).size());
        CandidateView bar = host.candidates;
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aWordAddedInTheSettingsIsSuggestedOnceInputStartsAgain() {
        // The Host is built first, so M15 has loaded an empty word list before the settings screen
        // adds "zebra".
        Host host = new Host();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingsTest.add(settings.get(), "zebra");
        settings.pause().stop();
        host.bind();
        host.type("ZE");
        // Binding again reloads the words because the settings screen set userDictDirty. "ZE"
        // matches "zebra" with case ignored.
        assertEquals(Arrays.asList("zebra"), shown(host));
        // The default of true means this passes only if M15 wrote the flag back as false.
        assertFalse(SettingsTest.prefs().getBoolean("userDictDirty", true));
    }

    @Test
    public void deleteShortensTheWordAndTheBarFollows() {
        SettingsTest.prefs().edit().putString("userDict", "hello help world").commit();
        Host host = new Host();
        host.type("hez");
        assertEquals(Arrays.asList(), shown(host));
        host.tap(Keyboard.KEYCODE_DELETE);
        assertEquals(Arrays.asList("hello", "help"), shown(host));
        // A space is not a letter, so it commits the composing "he", clears the bar and is then
        // committed on its own.
        host.type(" ");
        assertEquals("he ", host.field.getText().toString());
        assertEquals(Arrays.asList(), shown(host));
    }
}
