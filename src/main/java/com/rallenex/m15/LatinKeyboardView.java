/*
 * Draws a custom soft keyboard and adds swipe and long-press behaviour on top of the stock
 * KeyboardView. The constructor reads a long-press table from a raw JSON resource and builds two
 * pools of tap-sound players. onDraw repaints every key itself on each pass, reading the theme and
 * full-stop settings from the SharedPreferences named after the package, and calls findKeyInfo to
 * draw long-press hints. onLongPress uses the same table to choose the code it sends. onTouchEvent
 * records where and when a touch starts, turns long drags into directional codes, and sets
 * swipeFired so that onLongPress and the following ACTION_UP hold back the normal popup and key
 * release.
 */
package com.rallenex.m15;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatinKeyboardView extends KeyboardView
{
	/**
	 * Defaults that the constructor replaces from the package version name. onDraw draws both in
	 * the bottom corners.
	 */
	String versionName = "1.8";
	String versionDate = "(20130310)";
	
	/**
	 * Set once a drag has sent a directional code. While it is true, onLongPress shows no popup,
	 * ACTION_UP is turned into ACTION_CANCEL, and the move thresholds drop from 120 px to 40 px.
	 */
	private boolean swipeFired = false;
	/**
	 * True only between ACTION_DOWN and an up event; moves outside that window go straight to the
	 * base class.
	 */
	private boolean swipeTracking = false;
	/**
	 * Origin for measuring drag distance. After each swipe it is moved to the current point, so
	 * the next swipe is measured from there.
	 */
	private float touchStartX;
	private float touchStartY;
	/**
	 * Event time of ACTION_DOWN; the first swipe of a touch only fires once more than 250 ms have
	 * passed since it.
	 */
	private long touchStartTime;
	
	/**
	 * Stays null if the constructor fails before loading it. findKeyInfo then catches the
	 * resulting exception and returns null, so no hints are drawn and long presses fall back to
	 * the base class.
	 */
	private JSONArray longPressKeys = null;
	Context context;
	
	/**
	 * Sixteen players per pool let several taps overlap; the sound thread starts the first player
	 * in the pool that is not already playing.
	 */
	private MediaPlayer[] tapSounds = new MediaPlayer[16];
	private MediaPlayer[] strongTapSounds = new MediaPlayer[16];
	
	public LatinKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		this.setPreviewEnabled(true);
				
		try
		{
		    // Version parsing, table loading and sound loading share this one try, so a failure at
		    // any step skips all the steps after it.
		    PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(
	        	context.getPackageName(), 0);
	        String packageVersion = info.versionName;
	        // The package version name must hold two space-separated parts, name then date. With
	        // no space, versionParts[1] throws after versionName is set, and the shared try also
	        // skips loading the long-press table and the sounds.
	        String[] versionParts = packageVersion.split(" ");
	        versionName = versionParts[0];
	        versionDate = versionParts[1];
	        
	        //Read the longpress keys.
	    	longPressKeys = new JSONArray(readRawResource(context, R.raw.long_press_keys));
	    	
	    	//Load the sounds.
	        for(int index = 0; index < 16; index++)
	        {
	        	// A per-slot try: a failure prints its trace and the loop goes on to the next
	        	// index, leaving that slot as far as it was filled.
	        	try
	    		{
	        		//Make the two sounds.
	        		tapSounds[index] = MediaPlayer.create(context.getApplicationContext(), R.raw.kbtap);
	    	        tapSounds[index].setLooping(false);
	    	        tapSounds[index].setVolume(1.0f, 1.0f);
	    	        strongTapSounds[index] = MediaPlayer.create(context.getApplicationContext(), R.raw.kbtap_s);
	    	        strongTapSounds[index].setLooping(false);
	    	        strongTapSounds[index].setVolume(1.0f, 1.0f);
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();
	    		}
	        }
		}
		catch (Exception ex)
		{
			// On failure the view keeps the default version strings and whatever it loaded before
			// the exception.
			Log.v("HERE", ex.toString());
		}
	}
	
	/**
	 * Builds a new scaled copy on every call. Any exception from scaling or drawing is swallowed,
	 * so the key is drawn without the picture.
	 */
	private void drawScaledBitmap(Canvas c, Bitmap b, int x, int y, int w, int h)
	{
		try
		{
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, w, h, true);
			c.drawBitmap(scaledBitmap, x, y, null);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Linear scan that returns the first entry whose "keycode" matches, so later duplicates are
	 * never seen. It returns null when there is no match, when the table is null, or when reading
	 * any entry throws, since one bad entry ends the whole scan.
	 */
	private JSONObject findKeyInfo(int keyCode)
	{
		try
		{
	    	for (int i = 0; i < longPressKeys.length(); i++)
	    	{
	    		JSONObject keyEntry = longPressKeys.getJSONObject(i);

	    		if (keyEntry.getInt("keycode") == keyCode)
	    		{
	    			return keyEntry;
	    		}
	    	}
		}
		catch (Exception ex)
		{
			return null;
		}
    	
    	return null;
	}
	
	/**
	 * Reads the resource as UTF-8, line by line, and puts '\n' after each line, so any non-empty
	 * result ends with a newline. It returns null on IOException.
	 */
	private String readRawResource(Context context, int resource)
	{  
		 try
		 {  
		     InputStream in = context.getResources().openRawResource(resource);  
		     Reader reader = new InputStreamReader(in, "UTF-8");
		     BufferedReader bufReader = new BufferedReader(reader);
		     StringBuilder text = new StringBuilder();
		 
		     String line;
		     while ((line = bufReader.readLine()) != null) 
		     {
		         text.append(line);
		         text.append('\n');
		     }
		 
		     bufReader.close();
		     return text.toString();
		 } 
		 catch (IOException e)
		 {  
		     return null;
		 }  
	 }
	 
	/**
	 * Replaces the base drawing entirely, since super.onDraw is never called. Preferences are read
	 * again on every redraw, so a changed setting shows on the next invalidate.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		SharedPreferences prefs = context.getSharedPreferences(
		context.getPackageName(), Context.MODE_PRIVATE);
		boolean tapFullStop = prefs.getBoolean("tapFullStop", true);
		int colorCode = prefs.getInt("colorTheme", 0);
		boolean inverseColor = false;
		
		//Get the color scheme.
		if ((colorCode == 2) || (colorCode == 3))
		{
			//Dynamic color scheme. Check the time.
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			if ((hour >= 6) && (hour <= 18))
			{
				//Day.
				if (colorCode == 2)
				{
					colorCode = 1;
				}
				else
				{
					colorCode = 0;
				}
			}
			else
			{
				//Night.
				if (colorCode == 2)
				{
					colorCode = 0;
				}
				else
				{
					colorCode = 1;
				}
			}
		}
		
		//Default color scheme.
		int qwertyColor = Color.BLACK;
		int charCodeColor = Color.rgb(0x77, 0x77, 0x77);
		int symbolSpecialColor = Color.rgb(0xCC, 0xCC, 0xCC);
		int shiftColor = Color.rgb(0x33, 0x77, 0x33);
		int shiftColorActive = Color.rgb(0x77, 0x70, 0x70);
		int bgColor = Color.rgb(0x33, 0x33, 0x33);
		int funcKeyColor = Color.rgb(0x70, 0x70, 0x77);
		int symbolColor = Color.WHITE;
		
		// Codes 1, 4, 5 and 6 replace the defaults and set inverseColor, which picks the kp_
		// drawables. Code 0 and any other value keep the defaults.
		if (colorCode > 0)
		{
			if (colorCode == 1)
			{
				//Really light.
				inverseColor = true;
				qwertyColor = Color.parseColor("#FFFFFFFF");
				charCodeColor = Color.parseColor("#FFCCCCCC");
				symbolSpecialColor = Color.parseColor("#FF333333");
				funcKeyColor = Color.parseColor("#FFC7C7CC");
				shiftColor = Color.parseColor("#FFCCFFCC");
				shiftColorActive = Color.parseColor("#FFCCC7C7");
				bgColor = Color.parseColor("#FFEEEEEE");
				symbolColor = Color.parseColor("#FF000000");
			}
			else if (colorCode == 4)
			{
				inverseColor = true;
				bgColor = Color.parseColor("#FFEEAAAA");
				charCodeColor = Color.parseColor("#FFCCAAAA");
				shiftColor = Color.parseColor("#FFCCFFCC");
				shiftColorActive = Color.parseColor("#FFCCCCAA");
				funcKeyColor = Color.parseColor("#FFEECCCC");
				symbolSpecialColor = Color.parseColor("#FF333333");
				symbolColor = Color.parseColor("#FF000000");
				qwertyColor = Color.parseColor("#FFFFEEEE");
			}
			else if (colorCode == 5)
			{
				inverseColor = true;
				bgColor = Color.parseColor("#FFAAEEAA");
				charCodeColor = Color.parseColor("#FFAACCAA");
				shiftColor = Color.parseColor("#FFFFCCCC");
				shiftColorActive = Color.parseColor("#FFAACCCC");
				funcKeyColor = Color.parseColor("#FFCCEECC");
				symbolSpecialColor = Color.parseColor("#FF333333");
				symbolColor = Color.parseColor("#FF000000");
				qwertyColor = Color.parseColor("#FFEEFFEE");
			}
			else if (colorCode == 6)
			{
				inverseColor = true;
				bgColor = Color.parseColor("#FFAACCFF");
				charCodeColor = Color.parseColor("#FF88AACC");
				shiftColor = Color.parseColor("#FFCCFFCC");
				shiftColorActive = Color.parseColor("#FFCCAACC");
				funcKeyColor = Color.parseColor("#FF88AAEE");
				symbolSpecialColor = Color.parseColor("#FF333333");
				symbolColor = Color.parseColor("#FF000000");
				qwertyColor = Color.parseColor("#FFCCEEFF");
			}
		}
		
		//Draw background.
		Paint p = new Paint();
		p.setStrokeWidth(0);
		p.setColor(bgColor);
		// The background is filled before anti-aliasing is turned on; text and rounded keys after
		// this point are anti-aliased.
		canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		p.setAntiAlias(true);
		
		//Draw versionName, versionDate.
		p.setColor(symbolColor);
		p.setTextSize(8 * getResources().getDisplayMetrics().density);
		// Text is 8 dp high with its baseline on the bottom edge, and each string sits 40 px in
		// from its side.
		canvas.drawText(versionName, 40, getHeight(), p);
		canvas.drawText(versionDate, getWidth() - p.measureText(versionDate) - 40, getHeight(), p);

		//Get our list of keys.
		Keyboard k = getKeyboard();
		
		List<Key> keys = k.getKeys();
		for (int i = 0; i < keys.size(); i++)
		{
			Key key = keys.get(i);
			p.setColor(charCodeColor);

			// Fill colour by first code: ASCII letters get qwertyColor, a shift key while shifted
			// gets shiftColorActive, codes of 0 or below and 10 (newline) get funcKeyColor, and
			// the rest get charCodeColor. The shift test must come before the <= 0 test because
			// KEYCODE_SHIFT is negative; an unshifted shift key falls through to funcKeyColor.
			if (((key.codes[0] >= 65) && (key.codes[0] <= 90)) ||
				((key.codes[0] >= 97) && (key.codes[0] <= 122)))
			{
				p.setColor(qwertyColor);
			}
			else if ((key.codes[0] == Keyboard.KEYCODE_SHIFT) && (k.isShifted()))
			{
				p.setColor(shiftColorActive);
			}
			else if ((key.codes[0] <= 0) || (key.codes[0] == 10))
			{
				p.setColor(funcKeyColor);
			}
			
			// Keys that are not pressed are filled at half alpha. Alpha goes back to 255 after the
			// rectangle so that later text and icons are opaque.
			if (!key.pressed)
			{
				p.setAlpha(127);				
			}

			// Inset 2 dp at the top and left and 4 dp at the right and bottom. For example, with
			// density 2 a 100×80 key at (0,0) gives the rectangle (4,4)-(92,72) with 8 px corners.
			RectF r = new RectF(key.x + (2 * getResources().getDisplayMetrics().density), key.y + (2 * getResources().getDisplayMetrics().density), key.x + key.width - (4 * getResources().getDisplayMetrics().density), key.y + key.height - (4 * getResources().getDisplayMetrics().density));
			canvas.drawRoundRect(r, 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, p);
			p.setAlpha(255);
			
			// A shifted shift key also gets a 12 dp square marker, 8 dp in from its top-left
			// corner.
			if ((key.codes[0] == Keyboard.KEYCODE_SHIFT) && (k.isShifted()))
			{
				p.setColor(shiftColor);
				RectF r2 = new RectF(key.x + (8 * getResources().getDisplayMetrics().density), key.y + (8 * getResources().getDisplayMetrics().density), key.x + (20 * getResources().getDisplayMetrics().density), key.y + (20 * getResources().getDisplayMetrics().density));
				canvas.drawRoundRect(r2, 4 * getResources().getDisplayMetrics().density, 4 * getResources().getDisplayMetrics().density, p);
			}
			
			// Codes -20 and -21 draw two centred caption lines plus a small "Tab" label, and skip
			// icon and label drawing. Centring halves the key width less 2 dp.
			if (key.codes[0] == -20)
			{
				p.setTextSize(5.5f * getResources().getDisplayMetrics().density);
				p.setTextScaleX(1);
				p.setColor(symbolColor);
				canvas.drawText("M15", key.x + ((key.width - (2 * getResources().getDisplayMetrics().density)) - p.measureText("M15")) / 2, key.y + (12 * getResources().getDisplayMetrics().density), p);
				canvas.drawText("Input", key.x + ((key.width - (2 * getResources().getDisplayMetrics().density)) - p.measureText("Input")) / 2, key.y + (20 * getResources().getDisplayMetrics().density), p);
				p.setTextSize(5.5f * getResources().getDisplayMetrics().density);
				p.setTextScaleX(1.5f);
				p.setColor(symbolSpecialColor);
				canvas.drawText("Tab", key.x + key.width - p.measureText("Tab") - (7 * getResources().getDisplayMetrics().density), key.y + key.height - (17 * getResources().getDisplayMetrics().density), p);
			}
			else if (key.codes[0] == -21)
			{
				//QWERTY key.
				p.setTextSize(5.5f * getResources().getDisplayMetrics().density);
				p.setTextScaleX(1);
				p.setColor(symbolColor);
				
				canvas.drawText("QWERTY", key.x + ((key.width - (2 * getResources().getDisplayMetrics().density)) - p.measureText("QWERTY")) / 2, key.y + (12 * getResources().getDisplayMetrics().density), p);
				canvas.drawText("Input", key.x + ((key.width - (2 * getResources().getDisplayMetrics().density)) - p.measureText("Input")) / 2, key.y + (20 * getResources().getDisplayMetrics().density), p);
				p.setTextSize(5.5f * getResources().getDisplayMetrics().density);
				p.setTextScaleX(1.5f);
				p.setColor(symbolSpecialColor);
				canvas.drawText("Tab", key.x + key.width - p.measureText("Tab") - (13 * getResources().getDisplayMetrics().density), key.y + ((key.height * 5) / 6), p);
			}
			else if (key.icon != null)
			{
				//Draw the icon instead of the main key.
				Bitmap b = null;
				if (key.codes[0] == Keyboard.KEYCODE_SHIFT)
				{
					int shiftDrawable = R.drawable.sym_keyboard_shift;
					if (inverseColor)
					{
						shiftDrawable = R.drawable.kp_keyboard_shift;
					}
					b = BitmapFactory.decodeResource(this.getResources(), shiftDrawable);
				}
				else if (key.codes[0] == Keyboard.KEYCODE_DELETE)
				{
					int deleteDrawable = R.drawable.sym_keyboard_delete;
					if (inverseColor)
					{
						deleteDrawable = R.drawable.kp_keyboard_delete;
					}
					b = BitmapFactory.decodeResource(this.getResources(), deleteDrawable);
				}
				else if (key.codes[0] == 10)
				{
					int returnDrawable = R.drawable.sym_keyboard_return;
					if (inverseColor)
					{
						returnDrawable = R.drawable.kp_keyboard_return;
					}
					b = BitmapFactory.decodeResource(this.getResources(), returnDrawable);
				}
				else if (key.codes[0] == 32)
				{
				    //Space.
				    int spaceDrawable = R.drawable.sym_keyboard_space;
				    if (inverseColor)
				    {
				    	spaceDrawable = R.drawable.kp_keyboard_space;
				    }
					b = BitmapFactory.decodeResource(this.getResources(), spaceDrawable);
				}
				
				if (b != null)
				{
					// Starts at 32 dp and scales by the bitmap's aspect ratio. desiredH is used as
					// the drawn width and desiredW as the drawn height, capped at the key width
					// less 10 dp. Example at density 2 with a 40×20 bitmap and a 100 px key: 64
					// and 128 are capped to 80 wide by 40 high, then centred.
					float desiredW = 32 * getResources().getDisplayMetrics().density;
					float desiredH = (desiredW * b.getWidth()) / b.getHeight();
					if (desiredH > (key.width - (10 * getResources().getDisplayMetrics().density)))
					{
						desiredH = key.width - (10 * getResources().getDisplayMetrics().density);
						desiredW = (desiredH * b.getHeight()) / b.getWidth();
					}
					drawScaledBitmap(canvas, b, (int)(key.x + ((key.width - desiredH) / 2)), (int)(key.y + ((key.height - desiredW) / 2)), (int)desiredH, (int)desiredW);
				}
				
				// The space key also gets a 12 dp switch image near its bottom-right corner.
				if (key.codes[0] == 32)
				{
				    //Space. Draw the switch.
				    int switchDrawable = R.drawable.sym_keyboard_switch;
				    if (inverseColor)
				    {
				    	switchDrawable = R.drawable.kp_keyboard_switch;
				    }
					Bitmap switchBitmap = BitmapFactory.decodeResource(this.getResources(), switchDrawable);
					drawScaledBitmap(canvas, switchBitmap, (int)(key.x + key.width - (18 * getResources().getDisplayMetrics().density)), (int)(key.y + key.height - (key.height / 4) - (8 * getResources().getDisplayMetrics().density)), (int)(12 * getResources().getDisplayMetrics().density), (int)(12 * getResources().getDisplayMetrics().density));
				}
			}
			else if (key.label != null)
			{
				String keyText = key.label.toString();
				// Every label is uppercased while the keyboard is shifted, not only letters.
				if (k.isShifted())
				{
					keyText = keyText.toUpperCase();
				}
				
				// The full-stop key shows "," when tapFullStop is off. Its long-press hint below
				// always shows the other character.
				if (key.codes[0] == 46)
				{
					//tapFullStop.
					if (!tapFullStop)
					{
						keyText = ",";
					}
				}
								
				//Scale text size - just in case.
				float keyTextSize = key.height / getResources().getDisplayMetrics().density;
				p.setTextSize(keyTextSize);
				p.setTextScaleX(1);
				Rect bounds = new Rect();
				p.getTextBounds(keyText, 0, keyText.length(), bounds);
				
				JSONObject keyInfo = findKeyInfo(key.codes[0]);
				// Target box is 60% of the key height and 70% of its width. It is reduced by 12 dp
				// on each side when a hint will be drawn, which happens only for single-code keys
				// that have a table entry.
				float desiredHeight = key.height * 0.6f;
				float desiredWidth = key.width * 0.7f;
				
				// The stacked form is used only on keys taller than they are wide; the three
				// symbols sit at 1/3, 1/2 and 5/6 of the height.
				if ((keyText.equals("@_/")) && (key.width < key.height))
				{
					//Special case: three symbols combined on the same key.
					p.setTextSize(12 * getResources().getDisplayMetrics().density);
					p.setColor(symbolColor);
					p.setTextAlign(Align.CENTER);
					canvas.drawText("@", key.x - (2 * getResources().getDisplayMetrics().density) + (key.width / 2), key.y + (key.height / 3), p);
					canvas.drawText("_", key.x - (2 * getResources().getDisplayMetrics().density) + (key.width / 2), key.y + (key.height / 2), p);
					canvas.drawText("/", key.x - (2 * getResources().getDisplayMetrics().density) + (key.width / 2), key.y + ((key.height * 5) / 6), p);
					p.setTextAlign(Align.LEFT);
				}
				else
				{
					//Leave room for the long-press hint.
					if ((keyInfo != null) && (key.codes.length == 1))
					{
						desiredHeight -= 12 * getResources().getDisplayMetrics().density;
						desiredWidth -= 12 * getResources().getDisplayMetrics().density;
					}
					
					//If this is too big, reduce its size step by step.
					while ((bounds.width() > desiredWidth) || (bounds.height() > desiredHeight))
					{
						keyTextSize -= 2 * getResources().getDisplayMetrics().density;
						p.setTextSize(keyTextSize);
						p.getTextBounds(keyText, 0, keyText.length(), bounds);
					}
					
					p.setColor(symbolColor);
					p.setTextAlign(Align.CENTER);
					
					// With a hint present, the main label moves 6 dp left and up to leave the
					// bottom-right corner free.
					if ((keyInfo != null) && (key.codes.length == 1))
					{
						canvas.drawText(keyText, key.x - (2 * getResources().getDisplayMetrics().density) + (key.width / 2) - (6 * getResources().getDisplayMetrics().density), key.y + (key.height / 2) + (keyTextSize / 4) - (6 * getResources().getDisplayMetrics().density), p);
					}
					else
					{
						canvas.drawText(keyText, key.x - (2 * getResources().getDisplayMetrics().density) + (key.width / 2), key.y + (key.height / 2) + (keyTextSize / 4), p);
					}
					
					p.setTextAlign(Align.LEFT);
							
					//Draw long-press text.
					if ((keyInfo != null) && (key.codes.length == 1))
					{
						// Exceptions from missing or mistyped JSON fields are swallowed, so that
						// key just shows no hint.
						try
						{
							if (keyInfo.has("type"))
							{
								if (keyInfo.getString("type").equalsIgnoreCase("fullstop"))
								{
									keyText = tapFullStop ? "," : ".";
									
									p.setTextSize(9 * getResources().getDisplayMetrics().density);
									p.setTextScaleX(1.5f);
									p.setColor(symbolSpecialColor);
									canvas.drawText(keyText, key.x + key.width - p.measureText(keyText) - (13 * getResources().getDisplayMetrics().density), key.y + key.height - (17 * getResources().getDisplayMetrics().density), p);
									p.setTextScaleX(1);
								}
								else if (keyInfo.getString("type").equalsIgnoreCase("options"))
								{
									Bitmap b = null;
									if (inverseColor)
									{
										b = BitmapFactory.decodeResource(this.getResources(), R.drawable.kp_keyboard_setting);
									}
									else
									{
										b = BitmapFactory.decodeResource(this.getResources(), R.drawable.sym_keyboard_setting);
									}
									drawScaledBitmap(canvas, b, (int)(key.x + key.width - (18 * getResources().getDisplayMetrics().density)), (int)(key.y + key.height - (key.height / 4) - (8 * getResources().getDisplayMetrics().density)), (int)(12 * getResources().getDisplayMetrics().density), (int)(12 * getResources().getDisplayMetrics().density));
								}
								else if (keyInfo.getString("type").equalsIgnoreCase("code") && keyInfo.has("code"))
								{
									//Emoji.
									if (keyInfo.getInt("code") == -145)
									{
										// Character.toChars gives a surrogate pair for a code
										// point above the BMP, so keyText is two chars long.
										char[] emoji = Character.toChars(0x1f600);
										keyText = new String(emoji);
										p.setTextSize(9 * getResources().getDisplayMetrics().density);
										p.setColor(symbolSpecialColor);
										canvas.drawText(keyText, key.x + key.width - p.measureText(keyText) - (13 * getResources().getDisplayMetrics().density), key.y + key.height - (17 * getResources().getDisplayMetrics().density), p);
										p.setTextScaleX(1);
									}
								}
								else if (keyInfo.getString("type").equalsIgnoreCase("key") && keyInfo.has("output"))
								{
									keyText = keyInfo.getString("output");
									
									p.setTextSize(9 * getResources().getDisplayMetrics().density);
									p.setTextScaleX(1.5f);
									p.setColor(symbolSpecialColor);
									canvas.drawText(keyText, key.x + key.width - p.measureText(keyText) - (13 * getResources().getDisplayMetrics().density), key.y + key.height - (17 * getResources().getDisplayMetrics().density), p);
									p.setTextScaleX(1);
								}
							}
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
	    }
	}
	
	/**
	 * Returning true tells the base class the press is handled, so no popup appears. Checks run in
	 * order: swipe, vibration, shift and space, the table, then the default.
	 */
	@Override
	protected boolean onLongPress(Key popupKey)
	{
		if (swipeFired)
		{
			swipeFired = false;
			return true; //Don't want to popup the long-press keyboard while swiping.
		}
		SharedPreferences prefs = context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
		
				
		if (prefs.getBoolean("Vibrate", true))
		{
			// Vibration runs on a short-lived thread. It lasts 80 or 40 ms when Build.MANUFACTURER
			// contains the brand checked here and 60 or 30 ms otherwise, the longer value applying
			// when strongEffect is set.
			new Thread(new Runnable()
			{
				public void run()
				{
					SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
					String brand = Build.MANUFACTURER;
					
		    		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					if (brand.toLowerCase().contains("sony"))
					{
						if (prefs.getBoolean("strongEffect", false))
						{
							vibrator.vibrate(80);
						}
						else
						{
							vibrator.vibrate(40);
						}
					}
					else
					{
						if (prefs.getBoolean("strongEffect", false))
						{
							vibrator.vibrate(60);
						}
						else
						{
							vibrator.vibrate(30);
						}
					}
				}
			}).start();
		}
					
		// A long press on shift sends -2048 only when capLockLongPress is set; otherwise it falls
		// through to the table lookup. A long press on space always sends -32767.
		if (popupKey.codes.length == 1)
		{
			if (popupKey.codes[0] == Keyboard.KEYCODE_SHIFT)
			{
				if (prefs.getBoolean("capLockLongPress", false))
				{
					getOnKeyboardActionListener().onKey(-2048, null);
					return true;
				}
			}
			else if (popupKey.codes[0] == 32)
			{
				getOnKeyboardActionListener().onKey(-32767, null);
				return true;
			}
		}
    	
    	// Table actions all return true. For "fullstop" the sent code is 44 (',') when tapFullStop
    	// is on and 46 ('.') when it is off. An empty "output" makes charAt throw; the catch then
    	// lets the call fall through to super.
    	JSONObject keyInfo = findKeyInfo(popupKey.codes[0]);
    	if ((keyInfo != null) && (popupKey.codes.length == 1))
    	{
    		try
    		{
	    		if (keyInfo.has("type"))
	    		{
	    			if (keyInfo.getString("type").equalsIgnoreCase("options"))
    				{
    					getOnKeyboardActionListener().onKey(-100, null);
    					return true;
    				}
    				else if (keyInfo.getString("type").equalsIgnoreCase("fullstop"))
    				{
    					if (prefs.getBoolean("tapFullStop", true))
    					{
    						getOnKeyboardActionListener().onKey(44, null);
    					}
    					else
    					{
    						getOnKeyboardActionListener().onKey(46, null);
    					}
    					return true;
    				}
	    			else if (keyInfo.getString("type").equalsIgnoreCase("key") && keyInfo.has("output"))
					{
						getOnKeyboardActionListener().onKey(keyInfo.getString("output").charAt(0), null);
						return true;
					}
	    			else if (keyInfo.getString("type").equalsIgnoreCase("code") && keyInfo.has("code"))
					{
	    				boolean skip = false;
	    				int keyCode = keyInfo.getInt("code");
	    				// Code -145 is not sent below API 18, but true is still returned, so
	    				// nothing is typed and no popup opens.
	    				if (keyCode == -145)
	    				{
	    					//Emoji. Skip for SDK < 18.
	    					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
	    					{
	    						skip = true;
	    					}
	    				}
	    				
	    				if (!skip)
	    				{
	    					getOnKeyboardActionListener().onKey(keyCode, null);
	    				}
						return true;
					}
	    		}
    		}
    		catch (Exception ex)
    		{
    		}
    	}
    	// The base class handles keys without a table action, including popup keyboards.
    	return super.onLongPress(popupKey);
	}
		
	/**
	 * Updates the swipe state and otherwise hands the event to the base class. An early return of
	 * true consumes the event, so the base class never sees that move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		switch (me.getAction())
		{
			// After a swipe, the passed event itself is rewritten to ACTION_CANCEL so the base
			// class does not release the key under the finger.
			case MotionEvent.ACTION_UP:
				if (swipeFired)
				{
					me.setAction(MotionEvent.ACTION_CANCEL);
				}
				swipeFired = false;
				swipeTracking = false;
				break;
				
			// getAction is not masked, so pointer-up events carry the pointer index in bits 8 and
			// up. The three cases cover pointer indexes 0, 1 and 2; lifting one of them ends swipe
			// tracking.
			case MotionEvent.ACTION_POINTER_UP:
			case (MotionEvent.ACTION_POINTER_UP + 256):
			case (MotionEvent.ACTION_POINTER_UP + 512):
				//A secondary pointer was lifted.
				swipeFired = false;
				swipeTracking = false;
				break;
			case MotionEvent.ACTION_DOWN:
				
				//Start a touch.
				touchStartX = me.getX(0);
				touchStartY = me.getY(0);
				touchStartTime = me.getEventTime();
				swipeFired = false;
				swipeTracking = true;
				
				SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				// Tap vibration is half the long-press length: 40 or 20 ms for the matched brand
				// and 30 or 15 ms otherwise.
				if (prefs.getBoolean("Vibrate", true))
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
							String brand = Build.MANUFACTURER;
				    		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
							if (brand.toLowerCase().contains("sony"))
							{
								if (prefs.getBoolean("strongEffect", false))
								{
									vibrator.vibrate(40);
								}
								else
								{
									vibrator.vibrate(20);
								}
							}
							else
							{
								if (prefs.getBoolean("strongEffect", false))
								{
									vibrator.vibrate(30);
								}
								else
								{
									vibrator.vibrate(15);
								}
							}
						}
					}).start();					
				}
				
				if (prefs.getBoolean("SoundOn", true))
				{
					// The thread keeps looping over the 16 slots until it starts a player.
					// strongEffect is read on each check and selects the strong pool or the normal
					// pool.
					new Thread(new Runnable()
					{
						public void run()
						{
							int successCount = 0;
							SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
							//Keep looking until a free player is found.
							while (successCount == 0)
							{
								for(int index = 0; index < 16; index++)
								{
									if ((!strongTapSounds[index].isPlaying()) && (prefs.getBoolean("strongEffect", false)))
									{
										strongTapSounds[index].start();
								        successCount = 1;
								        
								        break;
									}
									else
									{
										if ((!tapSounds[index].isPlaying()) && (!prefs.getBoolean("strongEffect", false)))
										{
											tapSounds[index].start();
									        successCount = 1;
									        
									        break;
										}
									}
								}
							}	
						}
					}).start();
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				//For any movement.
				if (swipeTracking)
				{
					// Before a swipe fires, a move within 120 px on both axes is passed to the
					// base class. After one fires, a move within 40 px is swallowed. Example: from
					// (100,100), a move to (190,130) is ignored, while (250,120) goes past the
					// threshold.
					if (me.getPointerCount() == 1)
					{
						//Single basic swipe from the touch start.
						if (((Math.abs(touchStartX - me.getX(0)) <= 120) && (!swipeFired)) || ((Math.abs(touchStartX - me.getX(0)) <= 40) && (swipeFired)))
						{
							if (((Math.abs(touchStartY - me.getY(0)) <= 120) && (!swipeFired)) || ((Math.abs(touchStartY - me.getY(0)) <= 40) && (swipeFired)))
							{
								if (swipeFired)
								{
									//Cancel. Too small to process.
									return true;	
								}
								break;
							}
						}
						
						//If the swipe was quick (when not already swiping), back off.
						if ((!swipeFired) && ((me.getEventTime() - touchStartTime) <= 250))
						{
							break;
						}
						
						//Swipe has passed the threshold.
						//Right, left
						if ((Math.abs(touchStartX - me.getX(0))) > ((Math.abs(touchStartY - me.getY(0)))))
						{
							if (touchStartX < me.getX(0))
							{
								getOnKeyboardActionListener().onPress(-1024);
							}
							else
							{
								getOnKeyboardActionListener().onPress(-1025);
							}
						}
						else
						{
							//Up, down
							if (touchStartY < me.getY(0))
							{
								getOnKeyboardActionListener().onPress(-1026);
							}
							else
							{
								getOnKeyboardActionListener().onPress(-1027);
							}
						}
						
						// Resetting the origin means each further swipe needs another 40 px from
						// this point.
						touchStartX = me.getX(0);
						touchStartY = me.getY(0);
						
						swipeFired = true;
						return true;
					}
					else
					{
						// With more than one pointer, moves are swallowed only after a swipe has
						// fired; before that they go to the base class.
						if (swipeFired)
						{
							return true;
						}
					}
				}
				break;
		}
		
		return super.onTouchEvent(me);
	}
}
