/*
 * An Android input method that shows three keyboards (qwerty, m15 and emoji) in a
 * LatinKeyboardView and turns each key code it receives into edits of the bound field. Letters
 * collect in a composing word, which the field shows as composing text and which is matched
 * against the user's words to fill the candidate bar. Any other key, switching keyboards, moving
 * the cursor or leaving the field first commits that word. The user's words and the per-key
 * settings come from the app's private preferences. The settings screen sets userDictDirty, and
 * each new input start reloads the words once when it is set.
 */
package com.rallenex.m15;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import app.candidate.CandidateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The input method service that Android starts. It shows the keyboards in a LatinKeyboardView and
 * the user's words in a CandidateView, and turns the codes that both send into edits of the field.
 */
public class M15 extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    /**
     * Set in onCreateInputView, which the host calls before input starts; onKey, typeCharacter and
     * showKeyboard use it without a null check.
     */
    private LatinKeyboardView inputView;
    private CandidateView candidateView;
    private CustomKeyboard qwertyKeyboard;
    private CustomKeyboard m15Keyboard;
    private CustomKeyboard emojiKeyboard;
    /**
     * Runs 0 to 4 and only chooses the m15 keyboard's mode label.
     */
    private int mode = 0;
    /**
     * Keeps shift on after each letter; a tap on shift clears it.
     */
    private boolean capsLock = false;
    /**
     * The letters typed since the last commit; the field shows them as composing text, which a
     * later commitText replaces.
     */
    private StringBuilder composing = new StringBuilder();
    private List<String> userWords = new ArrayList<String>();
    /**
     * The list last given to the bar; pickCandidate reads the bar's index from this list, so it
     * must stay the one shown.
     */
    private List<String> candidates = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once here; later changes from the settings screen are picked up in onStartInput.
        loadUserDict(prefs());
    }

    private SharedPreferences prefs() {
        // The same file SettingsTest reads and the settings screen writes: named after the package
        // and private to the app.
        return getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    // The settings screen stores the words joined with single spaces.
    private void loadUserDict(SharedPreferences prefs) {
        String userDict = prefs.getString("userDict", "");
        // An empty setting gives an empty list rather than one empty word; "apple cat" gives
        // [apple, cat].
        userWords = userDict.length()>0 ? Arrays.asList(userDict.split(" ")) : new ArrayList<String>();
    }

    @Override
    public View onCreateInputView() {
        qwertyKeyboard = new CustomKeyboard(this, R.xml.qwerty);
        m15Keyboard = new CustomKeyboard(this, R.xml.m15);
        emojiKeyboard = new CustomKeyboard(this, R.xml.emoji);
        // Starts on qwerty; the other keyboards are only shown through showKeyboard.
        inputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        inputView.setKeyboard(qwertyKeyboard);
        inputView.setOnKeyboardActionListener(this);
        return inputView;
    }

    @Override
    public View onCreateCandidatesView() {
        candidateView = new CandidateView(this);
        candidateView.setService(this);
        return candidateView;
    }

    @Override
    public void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        // Any word left over from an earlier field is dropped here; onFinishInput has already
        // committed it.
        composing.setLength(0);
        SharedPreferences prefs = prefs();
        // The flag is cleared after the reload, so later starts skip it until the settings screen
        // sets it again; commit() writes before the next start reads.
        if (prefs.getBoolean("userDictDirty", false)) {
            loadUserDict(prefs);
            prefs.edit().putBoolean("userDictDirty", false).commit();
        }
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        ((CustomKeyboard) inputView.getKeyboard()).updateActionKey(getResources(), info.imeOptions);
        inputView.invalidateAllKeys();
    }

    @Override
    public void onFinishInput() {
        InputConnection ic = getCurrentInputConnection();
        // Commits a word in progress so it stays in the field being left.
        if (ic!=null) commitComposing(ic);
        super.onFinishInput();
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // With no field bound, keys are ignored.
        if (ic==null) return;
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                // Delete shortens the composing word and refreshes the bar; it removes a character
                // from the field only when no word is being composed.
                if (composing.length()>0) {
                    composing.setLength(composing.length()-1);
                    ic.setComposingText(composing, 1);
                    updateCandidates();
                } else {
                    ic.deleteSurroundingText(1, 0);
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                // A tap on shift ends caps lock and toggles shift, so after a caps lock one tap
                // turns shift off.
                capsLock = false;
                inputView.setShifted(!inputView.isShifted());
                break;
            case -2048: // Long-press shift: caps lock
                capsLock = true;
                inputView.setShifted(true);
                break;
            case -20: showKeyboard(m15Keyboard, ic); break;
            case -21: showKeyboard(qwertyKeyboard, ic); break;
            case -145: showKeyboard(emojiKeyboard, ic); break;
            case -31: // Mode key: the input modes only switch and label
                // The mode runs 0→1→…→4→0, so five taps bring back the first label.
                mode = (mode+1)%5;
                m15Keyboard.setModeLabel(mode);
                inputView.invalidateAllKeys();
                break;
            case -100: // Long-press options
                Intent intent = new Intent(this, SettingActivity.class);
                // A service has no task of its own, so Android needs NEW_TASK to start an activity
                // from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case -32767: // Long-press space
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                break;
            // Return commits the word first. A field with IME_ACTION_GO and no
            // IME_FLAG_NO_ENTER_ACTION gets performEditorAction(GO), and nothing is typed. A field
            // whose action is NONE or UNSPECIFIED gets "\n".
            case 10:
                commitComposing(ic);
                int options = getCurrentInputEditorInfo().imeOptions;
                int action = options&EditorInfo.IME_MASK_ACTION;
                if ((options&EditorInfo.IME_FLAG_NO_ENTER_ACTION)==0 && action!=EditorInfo.IME_ACTION_NONE
                        && action!=EditorInfo.IME_ACTION_UNSPECIFIED) {
                    ic.performEditorAction(action);
                } else {
                    ic.commitText("\n", 1);
                }
                break;
            default:
                // A tap on the full-stop key (keyCodes is null only for long presses) gives the
                // comma that the key shows when tapFullStop is off.
                if (primaryCode==46 && keyCodes!=null && !prefs().getBoolean("tapFullStop", true)) primaryCode = 44;
                typeCharacter(primaryCode, ic);
        }
    }

    /**
     * Letters, with shift applied, go into the composing word. Any other code commits that word
     * first and is then committed on its own.
     */
    private void typeCharacter(int code, InputConnection ic) {
        if (Character.isLetter(code)) {
            if (inputView.isShifted()) code = Character.toUpperCase(code);
            composing.appendCodePoint(code);
            ic.setComposingText(composing, 1);
            // Settings are read on each key, so a change takes effect at the next letter. Shift
            // drops after one letter unless caps lock is on or auto_lc_words is off.
            if (!capsLock && prefs().getBoolean("auto_lc_words", true)) inputView.setShifted(false);
            updateCandidates();
            return;
        }
        commitComposing(ic);
        // Full-width symbols only apply on the m15 keyboard with chineseFWSymbol set; digits and
        // letters keep their form.
        if (inputView.getKeyboard()==m15Keyboard && prefs().getBoolean("chineseFWSymbol", false)) {
            if (code=='.') code = '。';
            else if (code>32 && code<127 && !Character.isLetterOrDigit(code)) code += 0xFEE0;
        }
        // toChars splits code points above U+FFFF into a surrogate pair, so 0x1F600 commits as two
        // chars.
        ic.commitText(new String(Character.toChars(code)), 1);
    }

    /**
     * Commits the word before switching. Each keyboard carries its own action key label, so it is
     * updated for the current field first.
     */
    private void showKeyboard(CustomKeyboard keyboard, InputConnection ic) {
        commitComposing(ic);
        keyboard.updateActionKey(getResources(), getCurrentInputEditorInfo().imeOptions);
        inputView.setKeyboard(keyboard);
    }

    /**
     * The bar is cleared even when nothing was composing; candidateView is null until the host
     * asks for the candidates view.
     */
    private void commitComposing(InputConnection ic) {
        if (composing.length()>0) {
            ic.commitText(composing, 1);
            composing.setLength(0);
        }
        if (candidateView!=null) candidateView.clearCandidates();
    }

    // Shows the user words that start with the composing word, case ignored, in the list's order.
    private void updateCandidates() {
        // Matching is skipped until the bar exists.
        if (candidateView==null) return;
        String typed = composing.toString().toLowerCase();
        candidates = new ArrayList<String>();
        for (String word : userWords) {
            // With an empty composing word nothing matches, so deleting the last letter clears the
            // bar; "hel" keeps hello and help and drops world.
            if (typed.length()>0 && word.toLowerCase().startsWith(typed)) candidates.add(word);
        }
        if (candidates.isEmpty()) {
            candidateView.clearCandidates();
        } else {
            // The bar is only shown when there is at least one match.
            setCandidatesViewShown(true);
            candidateView.setCandidates(candidates, false, false);
        }
    }

    /** Called by CandidateView when a word in the bar is picked: it replaces the composing word. */
    public void pickCandidate(int index) {
        InputConnection ic = getCurrentInputConnection();
        if (ic==null) return;
        // commitText replaces the composing text in the field, so "hel" becomes "help" rather than
        // "helhelp".
        ic.commitText(candidates.get(index), 1);
        composing.setLength(0);
        candidateView.clearCandidates();
    }

    public void onPress(int primaryCode) {
        // Swipes from LatinKeyboardView move the cursor one step.
        int keyCode;
        switch (primaryCode) {
            case -1024: keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case -1025: keyCode = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case -1026: keyCode = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case -1027: keyCode = KeyEvent.KEYCODE_DPAD_UP; break;
            // All other presses do nothing here; the characters they type arrive through onKey.
            default: return;
        }
        InputConnection ic = getCurrentInputConnection();
        if (ic==null) return;
        // The word is committed before the cursor moves, so it stays where it was typed.
        commitComposing(ic);
        sendDownUpKeyEvents(keyCode);
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic==null) return;
        commitComposing(ic);
        // Text that a key sends as a string goes in after the current word has been committed.
        ic.commitText(text, 1);
    }

    public void onRelease(int primaryCode) {}
    public void swipeLeft() {}
    public void swipeRight() {}
    public void swipeDown() {}
    public void swipeUp() {}
}
