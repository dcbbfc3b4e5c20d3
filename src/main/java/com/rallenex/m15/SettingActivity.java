/*
 * Shows and stores the input method's settings, all kept in the shared preferences file named
 * after the package. onCreate loads the stored values into checkboxes, the colour radio group, the
 * font-size spinner and the user word list. onStop writes the widget states and the word list back
 * in a single commit. Words live in an in-memory list that backs the list view's adapter. The add
 * button filters input and hands it to addWord, and tapping a row copies that word into the edit
 * box.
 */
package com.rallenex.m15;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends Activity {
    private String packageName = "";
    /**
     * Backing list of wordAdapter. addWord changes it in place and then notifies the adapter so
     * the list redraws.
     */
    private ArrayList<String> words = new ArrayList<String>();
    private List<String> fontSizeLabels = new ArrayList<String>();

    ArrayAdapter<String> wordAdapter;

    /**
     * Inserts before the first word that compares greater, so a sorted list stays sorted: adding
     * "banana" to [apple, cherry] gives pos 1. Any case-insensitive match ends the call with no
     * change, which is why the loop keeps scanning after pos is set. Requires wordAdapter, which
     * onCreate sets.
     */
    public void addWord(String word) {
        int pos = -1;
        for (int i=0; i<words.size(); i++) {
            if (words.get(i).equalsIgnoreCase(word)) return;
            if (words.get(i).compareTo(word)>0){
                if (pos==-1) pos=i;
            }
        }

        if (pos!=-1)
            words.add(pos, word);
        else
            words.add(word);

        wordAdapter.notifyDataSetChanged();     
    }


    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.setting);

        packageName = getApplicationContext().getPackageName();
        ListView wordList = findViewById(R.id.wordList);

        SharedPreferences sharedPrefs = 
            getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);   

        String userDict = sharedPrefs.getString("userDict", "");
        int colour = sharedPrefs.getInt("colorTheme", 0);
        boolean tapFullstop = sharedPrefs.getBoolean("tapFullStop", true);
        boolean chineseSym = sharedPrefs.getBoolean("chineseFWSymbol", false);
        boolean vibrate = sharedPrefs.getBoolean("Vibrate", true);
        boolean sound = sharedPrefs.getBoolean("SoundOn", true);
        boolean capLongPress = sharedPrefs.getBoolean("capLockLongPress", false);
        boolean strongEffect = sharedPrefs.getBoolean("strongEffect", false);
        boolean autoLowercase = sharedPrefs.getBoolean("auto_lc_words", true);

        RadioGroup colours = findViewById(R.id.keyboardColour);
        // Stored values 0..6 select a colour button; any other value leaves the group unchecked.
        switch (colour) {
            case 0: colours.check(R.id.darkColor); break;
            case 1: colours.check(R.id.lightColor); break;
            case 2: colours.check(R.id.daylightColor); break;
            case 3: colours.check(R.id.rdaylightColor); break;
            case 4: colours.check(R.id.redColor); break;
            case 5: colours.check(R.id.greenColor); break;
            case 6: colours.check(R.id.blueColor); break;
        }
        ((CheckBox)findViewById(R.id.chkFullStop)).setChecked(tapFullstop);
        ((CheckBox)findViewById(R.id.chkChineseSym)).setChecked(chineseSym);
        ((CheckBox)findViewById(R.id.chkVibrate)).setChecked(vibrate);
        ((CheckBox)findViewById(R.id.chkSound)).setChecked(sound);
        ((CheckBox)findViewById(R.id.chkCapLongPress)).setChecked(capLongPress);
        ((CheckBox)findViewById(R.id.chkStrongEffect)).setChecked(strongEffect);
        ((CheckBox)findViewById(R.id.chkAutoLC)).setChecked(autoLowercase);

        final String[] _fsEN = {"Tiny", "Small", "Normal", "Big", "Large"};
        final String[] _fsCN = {"最小", "小", "一般", "大", "最大"};

        Locale current = Locale.getDefault();
        String lang = current.getLanguage();
        // Both label arrays have five entries in the same order, so a stored spinner position
        // means the same size in either language.
        if (!lang.startsWith("zh")) {
            for (int i = 0; i < 5; i++) fontSizeLabels.add(_fsEN[i]);
        } else {
            for (int i = 0; i < 5; i++) fontSizeLabels.add(_fsCN[i]);
        }
        ArrayAdapter<String> fsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_view, fontSizeLabels);
        fsAdapter.setDropDownViewResource(R.layout.spinner_item);

        Spinner mSpinner = findViewById(R.id.candidate_fontsize);
        mSpinner.setAdapter(fsAdapter);
        // Position 2, the middle entry, is the default when nothing is stored.
        mSpinner.setSelection(sharedPrefs.getInt("list_fontsize", 2));


        // Splitting an empty string yields one empty element, which would otherwise show up as a
        // blank word.
        if (userDict.length()>0) {
            String[] wordlist = userDict.split(" ");
            for (int i=0; i<wordlist.length; i++) {
                words.add(wordlist[i]);
            }
        }

        wordAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, words);
        wordList.setAdapter(wordAdapter);

        wordList.setOnItemClickListener(new OnItemClickListener() {
            //here position is index of String from array which is clicked
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                final EditText editWord = findViewById(R.id.editWord);
                // position indexes words directly because the adapter was built on that same list.
                editWord.setText(words.get(position));
            }
        });

        Button addButton = findViewById(R.id.addbutton);
        addButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                EditText editWord = findViewById(R.id.editWord);
                String word = editWord.getText().toString().trim();
                editWord.setText("");

                // Length is checked after trimming but before inner spaces are removed, so "a b c"
                // passes here and is stored as "abc".
                if (word.length()<=2) return;

                // With no spaces inside words, the space-joined string written in onStop splits
                // back into the same words.
                word = word.replace(" ", "");
                word = word.replace("\n", "");
                // A nonzero integer such as "123" is dropped. Non-numeric text throws, and the
                // exception is caught so that text is kept.
                try {
                    int number = Integer.parseInt(word);
                    if (number!=0) return;
                } catch (Exception e) {}
                // Builds as many '0' characters as word has, so all-zero input like "000", which
                // parsed to 0 above, is also dropped.
                if (word.equals(
                            new String (new char[word.length()]).replace("\0", "0")
                            )) return;

                addWord(word);
            }
        });

        // Half a second after creation the scroll view returns to its top; the Handler uses the
        // looper of the thread running onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ScrollView)findViewById(R.id.container_scroll)).scrollTo(0, 0);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        SharedPreferences sharedPrefs = 
            getApplicationContext().getSharedPreferences(packageName, Context.MODE_PRIVATE);   
        SharedPreferences.Editor ed = sharedPrefs.edit();

        String userDict = "";
        // Joins words with single spaces, the separator onCreate splits on; trim drops the
        // trailing space.
        for (int i=0; i<words.size(); i++) {
            userDict = userDict + words.get(i) + " ";
        }
        ed.putString("userDict", userDict.trim());
        // Set on every stop, whether or not the list changed.
        ed.putBoolean("userDictDirty", true);

        // With no button checked the id is -1, no case matches and the stored colorTheme is left
        // as it was.
        int rg = ((RadioGroup) findViewById(R.id.keyboardColour)).getCheckedRadioButtonId();
        switch (rg) {
            case R.id.darkColor: ed.putInt("colorTheme", 0); break;
            case R.id.lightColor: ed.putInt("colorTheme", 1); break;
            case R.id.daylightColor: ed.putInt("colorTheme", 2); break;
            case R.id.rdaylightColor: ed.putInt("colorTheme", 3); break;
            case R.id.redColor: ed.putInt("colorTheme", 4); break;
            case R.id.greenColor: ed.putInt("colorTheme", 5); break;
            case R.id.blueColor: ed.putInt("colorTheme", 6); break;
        }
        if (rg==R.id.darkColor) {
                ed.putInt("colorTheme", 0);
        } else if (rg==R.id.lightColor) {
                ed.putInt("colorTheme", 1);
        } else if (rg==R.id.daylightColor) {
                ed.putInt("colorTheme", 2);
        }
        ed.putBoolean("tapFullStop", ((CheckBox)findViewById(R.id.chkFullStop)).isChecked());
        ed.putBoolean("chineseFWSymbol", ((CheckBox)findViewById(R.id.chkChineseSym)).isChecked());
        ed.putBoolean("Vibrate", ((CheckBox)findViewById(R.id.chkVibrate)).isChecked());
        ed.putBoolean("SoundOn", ((CheckBox)findViewById(R.id.chkSound)).isChecked());
        ed.putBoolean("capLockLongPress", ((CheckBox)findViewById(R.id.chkCapLongPress)).isChecked());
        ed.putBoolean("strongEffect", ((CheckBox)findViewById(R.id.chkStrongEffect)).isChecked());
        ed.putBoolean("auto_lc_words", ((CheckBox)findViewById(R.id.chkAutoLC)).isChecked());
        ed.putInt("list_fontsize", ((Spinner)findViewById(R.id.candidate_fontsize)).getSelectedItemPosition());
        // commit writes synchronously, so the values are saved before super.onStop runs.
        ed.commit();

        super.onStop();       
    }

}
