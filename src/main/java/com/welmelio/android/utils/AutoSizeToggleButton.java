/*
 * Draws a toggle button that can take a shared, code-built look, and draws single-line labels
 * itself, placed by gravity. When the label does not fit, the label size of every
 * AutoSizeToggleButton in the same parent is cut by one pixel per pass. enableOverrideColours sets
 * static state (colour flag, display scale, cached text colours) that only init reads, so it has
 * to run before buttons are constructed to affect them. onDraw calls shrinkText, which changes the
 * sibling sizes and requests layout, and then calls invalidate to measure the fit again on the
 * next draw.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSizeToggleButton extends ToggleButton {
	private static final Logger Logger = LoggerFactory.getLogger(AutoSizeToggleButton.class);

	/**
	 * When false, init leaves the platform's own background, padding and text colours in place. It
	 * is read only at construction, so a change affects only buttons created afterwards.
	 */
	private static boolean sOverrideColours = false;

	/**
	 * The colour list shared by every overriding button; null means init rebuilds it from the
	 * s*Text fields. Edits to those fields reach new buttons only after it is reset to null.
	 */
	public static ColorStateList sTextColorStateList = null;
	// Display scale used for padding, stroke widths and corner radii.
	private static float sDisplayScale = 1;

	/**
	 * Clearing the cached list makes the next constructed button rebuild it from the current text
	 * colours; buttons that already exist keep the list they were given.
	 */
	public static void enableOverrideColours( boolean pOverrideColours,float pDisplayScale) {
		sOverrideColours = pOverrideColours;
		sDisplayScale = pDisplayScale;
		sTextColorStateList = null;
		Logger.debug("enableOverrideColours scale {}", pDisplayScale);
	}

	/**
	 * Builds a rounded rectangle whose gradient runs from pCenter at the bottom to pStart at the
	 * top. Stroke and radius are unscaled units times sDisplayScale, with the stroke truncated to
	 * int, e.g. pStrokeSize 4 at scale 1.5 gives a 6 px stroke.
	 */
	private static GradientDrawable getMyShape(int pStart, int pCenter, int pStroke, int pRadius, int pStrokeSize) {
		int[] colors = {pCenter, pStart};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,colors);
		gradientDrawable.mutate();
		gradientDrawable.setStroke((int) (pStrokeSize * sDisplayScale), pStroke);
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setCornerRadius(pRadius * sDisplayScale);
		return gradientDrawable;
	}
	/**
	 * StateListDrawable uses the first entry that matches, so pressed beats disabled and checked,
	 * and the empty set must stay last as the catch-all. Each call builds new shapes, so no two
	 * buttons share one.
	 */
	private static StateListDrawable getMyStateListDrawable() {
		StateListDrawable states = new StateListDrawable();
		states.mutate();
		states.addState(new int[] {android.R.attr.state_pressed},getMyShape(sPressedBg,sPressedBg,sPressedStroke,2,4));
		states.addState(new int[] {-android.R.attr.state_enabled}, getMyShape(sDisabledBg,sDisabledBg,sDisabledStroke,10,2));
		states.addState(new int[] {android.R.attr.state_checked}, getMyShape(sCheckedBgTop,sCheckedBgBottom,sCheckedStroke,2,6));
		states.addState(new int[] {},getMyShape(sEnabledBgBottom,sEnabledBgTop,sEnabledStroke,10,2));
		return states;
	}
	 public static int sEnabledBgTop = 0xFF6060FF;// Light blue
	 public static int sEnabledBgBottom = 0xFF000080;// Navy Blue
	 public static int sDisabledBg = 0x80C0C0C0; // Translucent grey
	 public static int sPressedBg = 0xFFE06000;// Orange
	 public static int sEnabledStroke = 0xFFFF8000; // Orange
	 public static int sDisabledStroke = 0xFF6060FF; // Light blue
	 public static int sPressedStroke = 0xFF6060FF; // Light blue
	 public static int sEnabledText = 0xFFFFFFFF; // white
	 public static int sDisabledText = 0xFF404040;  // dark grey
	 public static int sPressedText = 0xFF6060FF;  // Light blue
	 public static int sCheckedBgTop = 0xFF000080;// Navy Blue
	 public static int sCheckedBgBottom = 0xFF6060FF;// Light blue
	 public static int sCheckedStroke = 0xFFE06000; // Orange
	 public static int sCheckedText = 0xFFE06000; // Orange
	 
	 public static boolean sDoneStateDump = false;

	/**
	 * Same order as the background states, since ColorStateList also takes the first match; the
	 * empty set last is the fallback, and its colour becomes the default colour.
	 */
	private static void setupDefaultStyle() {
		int[][] states = new int[][] {
				new int[] {android.R.attr.state_pressed},
				new int[] {-android.R.attr.state_enabled}, // no tint
				new int[] {android.R.attr.state_checked},
				new int[] {} // default
		};

		int[] colors = new int[] {
				sPressedText,
				sDisabledText,
				sCheckedText,
				sEnabledText,
		};

		sTextColorStateList = new ColorStateList(states, colors);
	}

	public AutoSizeToggleButton(Context context) {
		super(context);
		init();
	}

	/**
	 * init runs after super has applied the XML attributes, so with overriding on, its padding,
	 * background and text colours replace any set in layout XML.
	 */
	public AutoSizeToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		doAttribs(context, attrs);
	}

	public AutoSizeToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		doAttribs(context, attrs);
	}

	/**
	 * mBounds is reused by every onDraw for measuring the reference glyph.
	 */
	private void init() {
		mBounds = new Rect();

		if (sOverrideColours) {
			// set default colors
			if (sTextColorStateList == null) {
				setupDefaultStyle();
			}

			// set padding
			setPadding((int) (5 * sDisplayScale), (int) (5 * sDisplayScale), (int) (5 * sDisplayScale),
					(int) (5 * sDisplayScale));

			setBackgroundDrawable(getMyStateListDrawable());

				if (sTextColorStateList != null) {
					setTextColor(sTextColorStateList);
				}

		}
	}

	/**
	 * Inset from the edge used for TOP, BOTTOM, LEFT and RIGHT gravity; both stay 0 unless a
	 * subclass changes them.
	 */
	protected int mMainXOffset = 0;
	protected int mMainYOffset = 0;
	Rect mBounds = null;

	private void doAttribs(Context context, AttributeSet attrs) {

	}
	@Override
	protected void onDraw(Canvas canvas) {

		int[] location = new int[2];
		getLocationOnScreen(location);

		int my_height = getHeight();
		int my_width = getWidth();
		if(getLineCount() > 1) {
			// Multi-line text is drawn by the default implementation.
			super.onDraw(canvas);
		} else {
			CharSequence text = getText();
		if (getPaint() == null) {
			return;
		}
		if (text == null) {
			return;
		}
		// workout position.
		float text_length;

		Paint tp = getPaint();
		int gravity = getGravity();
		ColorStateList l = getTextColors();
		// The raw paint is not tinted by state on its own, so the colour for the current drawable
		// state is set here, with the default colour when no state matches.
		tp.setColor(l.getColorForState(getDrawableState(),  l.getDefaultColor()));
		tp.setAntiAlias(true);
		text_length = tp.measureText(text.toString());

		// The height of "0" is a fixed reference, so the baseline does not move with the letters
		// in the label; top is negative, above the baseline.
		getPaint().getTextBounds("0", 0, 1, mBounds);

		int y;

		// y is the text baseline. For centre: height 40 and top -14 give y = 20 + 7 = 27, so the
		// glyph spans 13 to 27.
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP:
			y = -mBounds.top + mMainYOffset;
			break;
		case Gravity.BOTTOM:
			y = my_height - mBounds.bottom - mMainYOffset;
			break;
		default:
			y = my_height / 2 - mBounds.top / 2;
		}
		int x;
		// For centre: width 100 and text 60 give x = 20; for RIGHT with offset 0, x = 40.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.LEFT:
			x = mMainXOffset;
			break;
		case Gravity.RIGHT:
			x = my_width - (int) text_length - mMainXOffset;
			break;
		default:
			x = my_width / 2 - ((int) text_length / 2);
		}
		// x < 1 means the text is as wide as or wider than the view. Nothing is drawn this pass
		// unless the text could not be shrunk.
		if (x < 1) {
			Logger.debug("AutoSizeToggleButton onDraw Lable :{} X :{} Y :{} Gravity :{} class :{} size :{}", text.toString(),
					x, y, gravity, text.getClass().toString(), getTextSize());
			float was_size = getTextSize();
			// This button is one of its parent's children, so when shrinkText acts, getTextSize
			// below already shows the smaller size.
			shrinkText();
			// Stops requesting redraws once the size is 2 px or less, so the shrink loop ends
			// there. When nothing shrank, the text is drawn as it is and no redraw is requested.
			if (getTextSize() >= was_size) {
				canvas.drawText(text.toString(), x, y, tp);
			} else if(getTextSize() > 2) {
				invalidate();
			}
		} else {
			canvas.drawText(text.toString(), x, y, tp);
		}
		}
	}
	// Shrinks the text of every AutoSizeToggleButton in the parent layout by one pixel.
    private void shrinkText() {
		// Sizes change only when the direct parent is a visible LinearLayout; otherwise the size
		// stays the same and onDraw draws the text unshrunk. Siblings shrink together, so a row
		// keeps one text size.
		ViewParent parent = getParent();
		if ((parent == null) || (!(parent instanceof LinearLayout))) {
			Logger.trace("afterTextChanged parent not LinearLayout");
		} else {
			LinearLayout linear_layout = (LinearLayout) parent;
			if(linear_layout.getVisibility() == VISIBLE){
				for (int i = 0; i < linear_layout.getChildCount(); i++) {
					View new_view = linear_layout.getChildAt(i);
					if ((new_view == null) || (!(new_view instanceof AutoSizeToggleButton))) {
						Logger.trace("shrinkText Child not AutoSizeToggleButton");
					} else {
						AutoSizeToggleButton t = (AutoSizeToggleButton) new_view;
						float was_size = t.getTextSize();
						// COMPLEX_UNIT_PX makes the step exactly one pixel, e.g. 30 px to 29 px;
						// the one-argument setTextSize would read the value as sp.
						t.setTextSize(TypedValue.COMPLEX_UNIT_PX    , was_size -1);
						float new_size = t.getTextSize();
						Logger.debug("AutoSizeToggleButton.shrinkText from :{} to :{} to :", was_size, new_size);
					}
				}
			}
			// The layout is asked to re-measure even when it is not visible.
			linear_layout.requestLayout();
		}
	}

}
