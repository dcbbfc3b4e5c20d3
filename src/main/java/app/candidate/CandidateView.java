/*
 * Shows a horizontally scrollable strip of candidate words and reports the chosen one to the M15
 * service through pickCandidate. setCandidates copies the list and calls layoutItems, which fills
 * the shared itemOffsets and itemWidths arrays; indexAt and scrolling read those arrays. onDraw
 * applies the colour theme, draws each word and finds the touched item, storing it in
 * pressedIndex, and onTouchEvent then picks that index on release. Scrolling is animated by
 * onDraw, which calls animateScroll until the scroll position reaches targetScrollX. setService
 * must be called before any touch can pick a word.
 */
package app.candidate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.rallenex.m15.M15;
import com.rallenex.m15.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CandidateView extends View {

	/**
	 * Static, so each constructor rewrites it for every instance; it is the horizontal padding
	 * added on both sides of each word.
	 */
	private static int textPadding = 10;

	private static final List<String> emptyList = new ArrayList<String>();

	private Rect padding;
	private int touchX = -1;

	private Drawable selector;
	/**
	 * Caps both layout arrays; words past this count are neither laid out, drawn nor hit-tested.
	 */
	private final static int MAX_WORDS = 512;

	private int[] itemWidths = new int[MAX_WORDS];
	private int[] itemOffsets = new int[MAX_WORDS];
	private int contentWidth;
	/**
	 * Scroll position that animateScroll moves toward in 20 px steps.
	 */
	private int targetScrollX;

	private float density = 1;
	private int accentColor;
	private int verticalPadding;
	private int normalColor;
	private int otherColor;
	/**
	 * Index of the item under the finger, set during onDraw and consumed by onTouchEvent; -1 means
	 * none.
	 */
	private int pressedIndex;
	/**
	 * Set by any scroll and cleared on ACTION_DOWN; while true, onDraw draws no selector and
	 * ACTION_UP picks nothing.
	 */
	private boolean dragging;

	private boolean highlighted = false;

	private M15 service;

	private GestureDetector gestureDetector;

	private List<String> candidates;
	private Context context;
	public CandidateView(Context context) {
		super(context);
		this.context = context;

		density = context.getResources().getDisplayMetrics().density;
		textPadding = Math.round(10*density);
		selector = context.getResources().getDrawable(android.R.drawable.list_selector_background);
		// Forces the pressed look so the selector always draws as a highlight behind the touched
		// word.
		selector.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused,
                android.R.attr.state_window_focused,android.R.attr.state_pressed});
		final Resources resources = context.getResources();
		setBackgroundColor(resources.getColor(R.color.candidate_background));
		normalColor = resources.getColor(R.color.candidate_normal);
		resources.getColor(R.color.candidate_recommended);
		otherColor = resources.getColor(R.color.candidate_other);
		accentColor = resources.getColor(R.color.main_blue);
		verticalPadding = resources
				.getDimensionPixelSize(R.dimen.candidate_vertical_padding);

		gestureDetector = new GestureDetector(this.context,
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					// Scrolls only when content overflows the view, the drag is mostly horizontal
					// and the step exceeds 20 px; otherwise the event falls through to the tap
					// handling in onTouchEvent.
					if (contentWidth > getWidth()) {
						if (Math.abs(distanceX) > Math.abs(distanceY)) {
							if (distanceX > 20||distanceX < -20) {
								scrollByDelta(distanceX, false);
								return true;
							}
						}
					}
					return false;
				}
		});
		setHorizontalFadingEdgeEnabled(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	/**
	 * Measures each word with the preference-driven paint and records its start and width in
	 * content coordinates. For example, at density 2 with two words measuring 60 px, textPadding
	 * is 20, so each width is 100, offsets are 40 and 140, and contentWidth is 240 + 40 = 280.
	 */
	private void layoutItems() {
		contentWidth = 0;
		if (candidates == null) {
			return;
		}
		// The background padding is read once and cached; onDraw uses its top edge for the
		// selector.
		if (padding == null) {
			padding = new Rect(0, 0, 0, 0);
			if (getBackground() != null) {
				getBackground().getPadding(padding);
			}
		}
		final int topMargin = Math.round(20*density);
		int offsetX = topMargin;
		final int count = Math.min(candidates.size(), MAX_WORDS);
		final Paint paintTop = getFontSizePaint();
		for (int i = 0; i < count; i++) {
			CharSequence word = candidates.get(i);
			int itemWidth = (int) paintTop.measureText(word, 0, word.length()) + 2 * textPadding;
			itemOffsets[i] = offsetX;
			itemWidths[i] = itemWidth;
			offsetX += itemWidth;
		}
		contentWidth = offsetX+ Math.round(20*density);
		// Content narrower than the view must sit at scroll 0; otherwise any pending target scroll
		// is continued.
		if (contentWidth < getWidth()) {
			if (getScrollX() > 0) {
				scrollTo(0, 0);
			}
		} else {
			if (targetScrollX != getScrollX()) {
				animateScroll();
			}
		}
	}

	/**
	 * Binary search of the laid-out ranges for the item containing x; when isRawXOnScreen is true,
	 * x is already a content coordinate and the current scroll is not added. An exact hit on an
	 * item's right edge still counts as that item. Returns -1 when the loop ends without a match.
	 */
	private int indexAt(float x, boolean isRawXOnScreen) {
		final int count = Math.min(candidates.size(), MAX_WORDS);
		int left = getScrollX();
		float offsetX = isRawXOnScreen ? x : left + x;
		// binary search over the laid-out item ranges
		int lowerIndex = 0;
		int upperIndex = count;
		while (lowerIndex < upperIndex) {
			int centerIndex = (upperIndex + lowerIndex) / 2;
			if (offsetX < itemOffsets[centerIndex]) {
				upperIndex = centerIndex;
				continue;
			}
			if (!(offsetX > itemOffsets[centerIndex]
					+ itemWidths[centerIndex])) {
				return centerIndex;
			}
			lowerIndex = centerIndex;
		}
		return -1;
	}

	private void resetSelection() {
		touchX = -1;
		invalidate();
	}

	/**
	 * Builds a fresh Paint on each call, so a font size change in preferences applies at the next
	 * layout or draw.
	 */
	private Paint getFontSizePaint(){
		final Resources resources = context.getResources();
		float desiredFontHeight = resources
		.getDimensionPixelSize(R.dimen.candidate_font_height);
		SharedPreferences sp = context.getSharedPreferences(context
				.getPackageName(), Context.MODE_PRIVATE);
		int fsize = sp.getInt("list_fontsize", -1);
		// -1 means the preference is unset, and the dimension resource is used; otherwise the size
		// is (fsize-2)*4+22 sp, so fsize 3 gives 26 sp.
		if(fsize!=-1){
			desiredFontHeight = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
                (fsize-2)*4+22, resources.getDisplayMetrics());
		}

		final Paint paintTop = new Paint();
		paintTop.setColor(normalColor);
		paintTop.setAntiAlias(true);
		paintTop.setTextSize(desiredFontHeight);
		paintTop.setStrokeWidth(0);
		return paintTop;
	}

	/**
	 * Scrolls by dx pixels, clamped to the range 0 to contentWidth minus view width; hitting
	 * either limit disables snapping. For example, with width 400, contentWidth 1000, scroll 500
	 * and dx 200, ax becomes 700, and 700+400 >= 1000 clamps it to 600.
	 */
	private void scrollByDelta(float dx, boolean autoSnap) {
		dragging = true;
		int ax = (int)(getScrollX() + dx);
		if (ax < 0) {
			ax = 0;
			autoSnap = false;
		}
		if (ax + getWidth() >= contentWidth) {
			ax = contentWidth - getWidth();
			autoSnap = false;
		}
		// Snapping moves to 20dp before the right end of the item at the new position; a result of
		// index 0 or -1 snaps to 0.
		if (autoSnap) {
			int scrollAt = 0;
			final int scrollIndexAt = indexAt(ax, true);
			if (scrollIndexAt > 0) {
				if (dx < 0) {
					scrollAt = itemOffsets[scrollIndexAt]
							+ itemWidths[scrollIndexAt] - Math.round(20*density);
				} else {
					scrollAt = itemOffsets[scrollIndexAt]
							+ itemWidths[scrollIndexAt] -Math.round(20*density);
				}
			}
			ax = scrollAt;
		}
		// Keeping the target equal to the new position stops onDraw from animating back.
		targetScrollX = ax;
		scrollTo(ax, getScrollY());
		invalidate();
	}

	/**
	 * Moves one 20 px step toward targetScrollX, landing exactly on it when a step would reach or
	 * pass it. For example, from 0 to a target of 50 the steps are 20, 40, then 50. The invalidate
	 * triggers another onDraw, which calls this again until the target is reached.
	 */
	private void animateScroll() {
		final int dir = getScrollX() > targetScrollX	? -20 : 20;
		int ax = getScrollX() + dir;
		if (dir > 0) {
			if (ax < targetScrollX) {
				// Do nothing
			} else {
				ax = targetScrollX;
				requestLayout();
			}
		} else {
			if (ax > targetScrollX) {
				// Do nothing
			} else {
				ax = targetScrollX;
				requestLayout();
			}
		}
		scrollTo(ax, getScrollY());
		invalidate();
	}

	@Override
	public int computeHorizontalScrollRange() {
		return contentWidth;
	}

    public void clearCandidates() {
        candidates = emptyList;
        touchX = -1;
        pressedIndex = -1;
        invalidate();
    }

    /**
     * The incoming list is copied, so later changes by the caller do not affect what is drawn;
     * null leaves the shared empty list in place.
     */
    public void setCandidates(List<String> candidateList,
            boolean completions, boolean typedWordValid) {
    	highlighted = false;
    	this.clearCandidates();
        if (candidateList != null) {
            candidates = new ArrayList<String>(candidateList);
        }
        // done to get current scroll pos before layout/scroll to 0,0
        scrollTo(0, 0);
        targetScrollX = 0;
        layoutItems();
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Themes 2 and 3 resolve to 0 or 1 by the hour, with 6 through 18 inclusive counted as
		// day: theme 2 gives 1 by day and 0 at night, and theme 3 the reverse. Themes outside the
		// switch keep 0xBB000000 and the last colours used.
		int type = sp.getInt("colorTheme", 0);
		int backgroundColor = 0xBB000000;
		// themes 2 and 3 switch between 0 and 1 by time of day
		if(type==2||type==3)
		{
			int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			boolean isDayTime = nowHour>=6&&nowHour<=18;
			if((!isDayTime&&type!=2)||(isDayTime&&type==2)){
				type = 1;
			}else{
				type = 0;
			}
		}
		switch(type){
			case 0://black
			backgroundColor=0xEE000000;
			normalColor=0xFFFFFFFF;
			otherColor=0xFF999999;
			break;
			case 1:
			backgroundColor=0xEEFFFFFF;
			normalColor=0xFF000000;
			otherColor=0xFF333333;
			break;
			case 4:
			backgroundColor=0xEEFFCCCC;
			normalColor=0xFF000000;
			otherColor=0xFF661111;
			break;
			case 5:
			backgroundColor=0xEECCFFCC;
			normalColor=0xFF000000;
			otherColor=0xFF116611;
			break;
			case 6:
			backgroundColor=0xEECCCCFF;
			normalColor=0xFF000000;
			otherColor=0xFF111166;
			break;
		}
		setBackgroundColor(backgroundColor);

    	super.onDraw(canvas);

        if (candidates == null) {
            return;
        }

        if (padding == null) {
            padding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) {
                getBackground().getPadding(padding);
            }
        }
        
        int x = Math.round(15*density);
        final int count = Math.min(candidates.size(), MAX_WORDS);
        
        final Rect bounds = padding;
        final Paint paintTop = getFontSizePaint();
        final int touchX = this.touchX;
        final int scrollX = getScrollX();
        final boolean scrolled = dragging;

		final int height = getHeight();
        // Centres the text vertically: ascent is negative, so subtracting it moves the baseline
        // down from the top of the text box.
        final int baseline = (int) ((height - paintTop.getTextSize()) / 2 - paintTop
				.ascent());

        for (int i = 0; i < count; i++) {
            CharSequence word = candidates.get(i);

            final int itemWidth = itemWidths[i];

            paintTop.setColor(normalColor);
                // touchX is in view coordinates, so adding scrollX converts it to the content
                // position being compared with x.
                if (touchX + scrollX >= x&&touchX + scrollX < x + itemWidth&&!scrolled) {
                	canvas.translate(x, 0);
                	selector.setBounds(0, bounds.top, itemWidth, height);
                	selector.draw(canvas);
                	canvas.translate(-x, 0);
                	// The hit test lives here, so a tap is only picked after a redraw has run
                	// following ACTION_DOWN.
                	pressedIndex = i;
                }
            paintTop.setColor(highlighted ? otherColor:normalColor);
            canvas.drawText(word, 0, word.length(), x + textPadding, baseline, paintTop);
            paintTop.setColor(otherColor);
            // separator after the item
            canvas.drawLine(x+itemWidth+0.5f*density, padding.top+20*density, x+itemWidth+0.5f*density,height-20*density, paintTop);

            paintTop.setFakeBoldText(false);
            x += itemWidth;
        }
        
        
        // Repeats the scroll check from layoutItems so that each frame advances animateScroll
        // until the target is reached.
        if(contentWidth<getWidth())
    	{
    		if(getScrollX()>0)
    			scrollTo(0, 0);
    	}
    	else if(targetScrollX != getScrollX())
    	{
    		animateScroll();
    	}
        
        
        // overlays on the edges where more content is scrolled out
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xEFFFFFFF);
        bgPaint.setStyle(Paint.Style.FILL);
        // The canvas is already translated by the scroll, so adding scrollX keeps these strips at
        // the visible edges; the right strip appears only when more than 20dp of content lies
        // beyond the edge.
        if(scrollX>0)
        canvas.drawRect(scrollX, 0, scrollX +Math.round(20*density), height, bgPaint);
        if(scrollX+getWidth()+Math.round(20*density)<contentWidth){
        	canvas.drawRect(scrollX+getWidth()-Math.round(20*density), 0, scrollX +getWidth(), height, bgPaint);
        }
            bgPaint.setStyle(Paint.Style.STROKE);
            bgPaint.setColor(accentColor);
            bgPaint.setStrokeWidth(2*density);
            if(scrollX>0){
            	float ax = scrollX;
            	//<
            	canvas.drawLine(ax+4*density, height/2, ax+15*density, height/2-10*density, bgPaint);
            	//<
            	canvas.drawLine(ax+4*density, height/2, ax+15*density, height/2+10*density, bgPaint);

            }
            if(scrollX+getWidth()+Math.round(20*density)<contentWidth){
            	float ax = scrollX+getWidth()-4*density;
            	float ay = height/2;
            	float right = scrollX+getWidth();
            	//>
            	canvas.drawLine(ax, ay, right-density*15, ay-density*10, bgPaint);
            	canvas.drawLine(ax, ay, right-density*15, ay+density*10, bgPaint);
            }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes the parent's constraint, with 50dp as the preferred size; height fits one
        // line of text plus vertical and selector padding.
        int measuredWidth = resolveSize(Math.round(density * 50), widthMeasureSpec);
        final Rect padding = new Rect();
        selector.getPadding(padding);
        int desiredHeight = (int)getFontSizePaint().getTextSize();
        int measuredHeight = resolveSize(desiredHeight + verticalPadding * 2 +
                padding.top + padding.bottom, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        // Layout is redone here because a new measured width changes whether the content
        // overflows.
        layoutItems();
    }
    
    

    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	
    	// A scroll consumed by the gesture detector ends handling here, so no tap logic runs for
    	// that event.
    	if (gestureDetector.onTouchEvent(me)) {
			return true;
		}
    	
        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();
        touchX = x;
        
        switch (action) {
            case MotionEvent.ACTION_MOVE:
            	// The inner check runs only when the finger has moved to or above the top of the
            	// strip, which picks the pressed word immediately.
            	if(y<=0)
            	if(pressedIndex>=0){
            		service.pickCandidate(pressedIndex);
            		pressedIndex=-1;
            	}
            	invalidate();
            	break;
            case MotionEvent.ACTION_DOWN:
            	dragging = false;
            	invalidate();
            	SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    			boolean vibrate = sp.getBoolean("Vibrate", true);
    			if(vibrate){
    				// Vibrates on a separate thread for 15 ms, or 30 ms with strongEffect;
    				// durations are 20 and 40 ms when the manufacturer name matches the checked
    				// string.
    				new Thread(new Runnable() {
						@Override
						public void run() {
							SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	    					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    					boolean sony = Build.MANUFACTURER.toLowerCase().contains("sony");
	    					boolean strong = sp.getBoolean("strongEffect", false);
	    					vibrator.vibrate(sony ? (strong ? 40L : 20L) : (strong ? 30L : 15L));
						}
					}).start();
    				
    			}
            	if(x < Math.round(20*density)&&getScrollX()>0){
            		return true;
            	}
            	break;
            case MotionEvent.ACTION_UP:
            	// A tap within 20dp of an edge pages by the view width less 80dp, with snapping;
            	// at density 1 and width 400 that is 320 px. Any other tap picks the item found by
            	// the last draw.
            	if(!dragging){
	            	float width = getWidth();
	            	width-= 80*density;
	            	if(x < Math.round(20*density)&&getScrollX()>0){
	            		scrollByDelta(-width, true);
	            		return true;
	            	}
	            	if(x > getWidth()-Math.round(20*density)&&contentWidth>getScrollX()+getWidth()){
	            		scrollByDelta(width, true);
	            		return true;
	            	}
	            	if(pressedIndex>=0)
            		service.pickCandidate(pressedIndex);
            	}
            	pressedIndex = -1;
            	resetSelection();
            	
            	requestLayout();
                break;
        }
        return true;
    }

	public void setService(M15 m15Service) {
		service = m15Service;
	}
    
}
