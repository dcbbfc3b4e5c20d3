/*
 * Tests the settings screen against the same private preferences M15 reads. The tests cover
 * opening with stored values, adding words, picking a listed word into the edit field, and saving
 * every control when the screen stops. CHECKS and NAMES run in parallel: the checkbox at index i
 * stores the boolean NAMES[i]. The static helpers prefs, add and words are also used by KeysTest
 * and WordsTest to change settings and words in the middle of a test.
 */
package com.rallenex.m15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int[] CHECKS = {R.id.chkFullStop, R.id.chkChineseSym, R.id.chkVibrate,
            R.id.chkSound, R.id.chkCapLongPress, R.id.chkStrongEffect, R.id.chkAutoLC};
    private static final String[] NAMES = {"tapFullStop", "chineseFWSymbol", "Vibrate", "SoundOn",
            "capLockLongPress", "strongEffect", "auto_lc_words"};

    /**
     * The same file M15.prefs opens: named after the package, private to the app.
     */
    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    static void add(SettingActivity activity, String word) {
        ((EditText) activity.findViewById(R.id.editWord)).setText(word);
        activity.findViewById(R.id.addbutton).performClick();
    }

    static List<Object> words(SettingActivity activity) {
        Adapter adapter = ((ListView) activity.findViewById(R.id.wordList)).getAdapter();
        List<Object> words = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) words.add(adapter.getItem(i));
        return words;
    }

    private static boolean checked(SettingActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static Object fontSize(SettingActivity activity) {
        return ((Spinner) activity.findViewById(R.id.candidate_fontsize)).getSelectedItem();
    }

    @Test
    public void opensWithTheStoredSettings() {
        SharedPreferences.Editor ed = prefs().edit().putString("userDict", "apple cat")
                .putInt("colorTheme", 4).putInt("list_fontsize", 3);
        // Odd indices are stored true and even ones false, so each checkbox must read its own key
        // rather than a default.
        for (int i = 0; i < NAMES.length; i++) ed.putBoolean(NAMES[i], i%2==1);
        ed.commit();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(R.id.redColor, ((RadioGroup) activity.findViewById(R.id.keyboardColour)).getCheckedRadioButtonId());
        for (int i = 0; i < CHECKS.length; i++) assertEquals(i%2==1, checked(activity, CHECKS[i]));
        // list_fontsize 3 shows as "Big"; under Traditional Chinese the same index shows "大".
        assertEquals("Big", fontSize(activity));
        assertEquals(Arrays.asList("apple", "cat"), words(activity));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.TRADITIONAL_CHINESE);
        try {
            assertEquals("大", fontSize(Robolectric.setupActivity(SettingActivity.class)));
        } finally {
            // The default locale is restored even if the assertion fails, so later tests keep
            // theirs.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void addButtonKeepsTheListSortedAndRejectsShortNumericAndRepeatedWords() {
        prefs().edit().putString("userDict", "apple cat").commit();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        // "bat" is added. "CAT" is rejected as a repeat of "cat", "ab" as too short, and "123" and
        // "000" as numeric. " d o g " loses its spaces to become "dog". The list stays sorted.
        for (String word : new String[] {"bat", "CAT", "ab", "123", "000", " d o g "}) add(activity, word);
        assertEquals(Arrays.asList("apple", "bat", "cat", "dog"), words(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.editWord)).getText().toString());
    }

    @Test
    public void tappingAListedWordPutsItInTheField() {
        prefs().edit().putString("userDict", "apple cat").commit();
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.wordList);
        // Position 1 of the stored "apple cat" is "cat".
        list.performItemClick(null, 1, 1);
        assertEquals("cat", ((EditText) activity.findViewById(R.id.editWord)).getText().toString());
    }

    @Test
    public void leavingStoresEverySetting() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        ((RadioGroup) activity.findViewById(R.id.keyboardColour)).check(R.id.greenColor);
        for (int id : CHECKS) ((CheckBox) activity.findViewById(id)).toggle();
        ((Spinner) activity.findViewById(R.id.candidate_fontsize)).setSelection(4);
        add(activity, "zebra");
        // Settings are written when the screen pauses and stops, not as each control changes.
        controller.pause().stop();

        SharedPreferences prefs = prefs();
        assertEquals(5, prefs.getInt("colorTheme", 0));
        // These are the values read when a key is missing; toggling every checkbox once must store
        // the opposite of each.
        boolean[] defaults = {true, false, true, true, false, false, true};
        for (int i = 0; i < NAMES.length; i++) assertEquals(!defaults[i], prefs.getBoolean(NAMES[i], defaults[i]));
        assertEquals(4, prefs.getInt("list_fontsize", 2));
        assertEquals("zebra", prefs.getString("userDict", ""));
        // userDictDirty tells M15.onStartInput to reload the words at the next input start.
        assertTrue(prefs.getBoolean("userDictDirty", false));
    }
}
