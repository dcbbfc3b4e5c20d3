/*
 * Extends the platform Keyboard so that, while the layout XML is parsed, keys with certain codes
 * are captured into fields and can be relabelled later. createKeyFromXml runs inside the
 * superclass constructor. It builds every key as a CustomKey and records the enter key, two mode
 * keys and up to fourteen code-indexed keys. setModeLabel, setLetterLabel and updateActionKey then
 * change the labels or icons of the captured keys, and setting the mode label switches the enter
 * key to the alternate string set.
 */
package com.rallenex.m15;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

public class CustomKeyboard extends Keyboard {
    // No initializer: Keyboard's constructor calls createKeyFromXml, which can set this through
    // setModeLabel before field initializers would run.
    private boolean altLabels;
    /**
     * Indexed by key code minus 65, so codes 65..78 fill slots 0..13; a slot stays null if the
     * layout lacks that code.
     */
    private Key[] letterKeys;
    /**
     * Slot 0 holds the key with code -30 and slot 1 the key with code -31; only slot 1 is ever
     * relabelled.
     */
    private Key[] modeKeys;
    private Key enterKey;

    public CustomKeyboard(Context context, int layoutTemplateResId) {
        super(context, layoutTemplateResId);
        context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);   
    }

    /**
     * Labels the mode key for modes 0..4; any other mode gives an empty label. It also turns on
     * altLabels, so later action labels come from the _c strings.
     */
    public void setModeLabel(int mode) {
        if (modeKeys[1]==null) return; // Not mounted
        altLabels = true;
        String modeMsg = "";
        switch (mode) {
            case 0: modeMsg = "廣東"; break;
            case 1: modeMsg = "速成"; break;
            case 2: modeMsg = "北京"; break;
            case 3: modeMsg = "倉頡"; break;
            case 4: modeMsg = "筆畫"; break;
        }
        modeKeys[1].label = modeMsg;
    }

    void updateActionKey(Resources res, int imeOptions) {
        if (enterKey==null) return;

        CharSequence actionLabel = null;
        // The no-enter-action flag sits outside the action bits, so a field that sets it never
        // equals an action constant and falls to the default case, which keeps the return icon.
        switch (imeOptions&(EditorInfo.IME_MASK_ACTION|EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                actionLabel = res.getText(altLabels ? R.string.label_go_key_c : R.string.label_go_key);
                enterKey.iconPreview = null;
                enterKey.icon = null;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enterKey.icon = res.getDrawable(R.drawable.sym_keyboard_search);
                enterKey.iconPreview = res.getDrawable(R.drawable.sym_keyboard_search);
                enterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                actionLabel = res.getText(altLabels ? R.string.label_send_key_c : R.string.label_send_key);
                enterKey.iconPreview = null;
                enterKey.icon = null;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                actionLabel = res.getText(altLabels ? R.string.label_next_key_c : R.string.label_next_key);
                enterKey.iconPreview = null;
                enterKey.icon = null;
                break;
            default:
                // Keep Return
                enterKey.icon = res.getDrawable(R.drawable.sym_keyboard_return);
                enterKey.iconPreview = res.getDrawable(R.drawable.sym_keyboard_return);
                enterKey.label = null;
                break;
        }
        // Runs after every case. Text actions end with a label and no icon, while the search and
        // default cases end with a null label, so only the icon shows.
        enterKey.label = actionLabel;
    }

    /**
     * charNo is a slot index, not a key code: slot 0 is the key with code 65.
     */
    public void setLetterLabel(int charNo, String label) {
        if (letterKeys[charNo]==null) return; // Not mounted
        letterKeys[charNo].label = label;
    }

    /* For the cancel key (code -3) the touch point is shifted
     * by 10 pixels before the hit test.
     */
    static class CustomKey extends Keyboard.Key {
        public CustomKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        @Override
        public boolean isInside(int x, int y) {
            // Testing y minus 10 moves the cancel key's accepted touch area 10 pixels down.
            if (codes[0]==KEYCODE_CANCEL) y-=10;
            return super.isInside(x, y);
        }
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        // Allocated on the first key because this runs inside super(...), before the subclass
        // constructor body.
        if (letterKeys==null) letterKeys = new Key[15];
        if (modeKeys==null) modeKeys = new Key[2];

        Key key = new CustomKey(res, parent, x, y, parser);

        if (key.codes!=null) {
            if (key.codes[0]==10) {
                enterKey = key;
            } else if (key.codes[0]==-30) {
                modeKeys[0]=key;
            } else if (key.codes[0]==-31) {
                modeKeys[1]=key;
                setModeLabel(0);
            } else if (key.codes[0]>=65 && key.codes[0]<=78) {
                int keyCode = key.codes[0];
                // For codes 65..78 the mask changes nothing; code 72, for example, lands in slot
                // 7.
                letterKeys[(keyCode&0xFF)-65] = key;
            } else if (key.codes.length==1 && key.codes[0]>0xFFFF) {
                // Code point outside the BMP: label it with its surrogate pair
                int theChar = key.codes[0] - 0x10000;
                // For code 0x10437, theChar is 0x437, which gives the high unit 0xD801 and the low
                // unit 0xDC37.
                char[] chars = {
                    (char) (0xD800 | (theChar>>10)),
                        (char) (0xDC00 | (theChar&0x03FF))
                };
                key.label = new String(chars);
            }

        }

        return key;
    }   
}
