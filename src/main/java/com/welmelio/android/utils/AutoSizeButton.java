/*
 * Button that draws its own label, placed by gravity. When the label overflows horizontally, it
 * shrinks the text of every AutoSizeButton in the same LinearLayout by one pixel per draw pass.
 * The static colour fields and enableOverrideColours act as shared style state. init reads them
 * once per button at construction, building a gradient state-list background, padding and a cached
 * text ColorStateList. enableOverrideColours must therefore be called before buttons are created
 * for the override to reach them.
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

import androidx.appcompat.widget.AppCompatButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AppCompatButton subclass that shrinks the text of its AutoSizeButton
 * siblings until its text fits its width
 */
public class AutoSizeButton extends AppCompatButton {
	private static final Logger Logger = LoggerFactory.getLogger(AutoSizeButton.class);

	private static boolean sOverrideColours = false;
	/**
	 * Shared by all buttons and built lazily by the first init after enableOverrideColours clears
	 * it. Later edits to the text colour fields take effect only after another
	 * enableOverrideColours call.
	 */
	public static ColorStateList sTextColorStateList = null;
	/**
	 * Dp to pixel factor for padding, stroke width and corner radius; with scale 2 the padding is
	 * 10 px and the enabled outline of 2 becomes 4 px.
	 */
	private static float sDisplayScale = 1f;

	public static boolean sDoneStateDump = false;

	/**
	 * ARGB colours, read only when a button's background or the cached text colour list is built,
	 * so changes reach only buttons created afterwards.
	 */
	public static int sEnabledBgTop = 0xff6060ff;
	public static int sEnabledBgBottom = 0xff000080;
	public static int sDisabledBg = 0x80c0c0c0;
	public static int sPressedBg = 0xffe06000;
	public static int sEnabledStroke = 0xffff8000;
	public static int sDisabledStroke = 0xff6060ff;
	public static int sPressedStroke = 0xff6060ff;
	public static int sEnabledText = 0xffffffff;
	public static int sDisabledText = 0xff404040;
	public static int sPressedText = 0xff6060ff;

	/**
	 * @param v
	 *            whether to override the default button colours
	 * @param scale
	 *            optional Dp to pixel scale
	 */
	public static void enableOverrideColours(boolean v, float scale) {
		sOverrideColours = v;
		sDisplayScale = scale;
		sTextColorStateList = null;
		Logger.debug("enableOverrideColours scale {}", scale);
	}

	/**
	 * Builds a rounded rectangle filled with a two-colour bottom-to-top linear gradient of
	 * startGradient and fillColor. The outline width is scaled and then cast to whole pixels, so
	 * outline 2 at scale 1.5 gives a 3 px stroke; the corner radius stays fractional.
	 */
	private static GradientDrawable getMyShape(int fillColor,
			int startGradient, int edgeColor, int radius, int outlineSize) {
		int startColor = startGradient;
		int mainColor = fillColor;
		int colors[] = { startColor, mainColor };
		GradientDrawable mMyGrad = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP, colors);
		mMyGrad.mutate();
		mMyGrad.setStroke((int) (sDisplayScale * outlineSize), edgeColor);
		mMyGrad.setShape(GradientDrawable.RECTANGLE);
		mMyGrad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		mMyGrad.setCornerRadius(sDisplayScale * radius);
		return mMyGrad;
	}

	/**
	 * StateListDrawable uses the first entry whose states match, so pressed is checked before
	 * disabled and the empty catch-all entry must stay last. Pressed uses a 4 dp outline with 2 dp
	 * corners; the others use 2 dp and 10 dp.
	 */
	private static StateListDrawable getMyStateListDrawable() {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.mutate();

		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getMyShape(sPressedBg, sPressedBg, sPressedStroke, 2, 4));
		stateListDrawable
				.addState(new int[] { -android.R.attr.state_enabled }, getMyShape(
						sDisabledBg, sDisabledBg, sDisabledStroke, 10,2));
		stateListDrawable.addState(new int[] {}, getMyShape(
				sEnabledBgBottom, sEnabledBgTop, sEnabledStroke, 10,2));

		return stateListDrawable;
	}

	/**
	 * ColorStateList is also first-match, so a pressed, enabled button gets the pressed colour
	 * rather than the enabled one; the empty state at the end is the fallback.
	 */
	private static void setupDefaultStyle() {
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled },
				new int[] { android.R.attr.state_focused },
				new int[] { -android.R.attr.state_enabled },
				new int[] {}
		};

		int[] colors = new int[] {
                AutoSizeButton.sPressedText,
                AutoSizeButton.sEnabledText,
                AutoSizeButton.sEnabledText,
                sDisabledText,
                AutoSizeButton.sEnabledText };
		sTextColorStateList = new ColorStateList(states, colors);
	}

	public AutoSizeButton(Context context) {
		super(context);
		init();
	}

	public AutoSizeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		doAttribs(context, attrs);
	}

	public AutoSizeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		doAttribs(context, attrs);
	}

	private void doAttribs(Context context, AttributeSet attrs) {
	}

	/**
	 * Allocates mBounds for onDraw. Only when override is on does it apply 5 dp padding per side,
	 * a fresh state-list background and the shared text colours.
	 */
	private void init() {
		mBounds = new Rect();
		if (sOverrideColours) {
			if (sTextColorStateList == null) {
				setupDefaultStyle();
			}
			setPadding((int) (5 * sDisplayScale), (int) (5 * sDisplayScale),
					(int) (5 * sDisplayScale), (int) (5 * sDisplayScale));
			this.setBackgroundDrawable(getMyStateListDrawable());
			if (sTextColorStateList != null) {
				setTextColor(sTextColorStateList);
			}
		}
	}

	/**
	 * Reused by every draw to hold the bounds of the digit 0, whose top is negative: the distance
	 * above the baseline.
	 */
	Rect mBounds = null;
	protected int mMainXOffset = 0;
	protected int mMainYOffset = 0;

	/**
	 * Draws the label itself without calling super.onDraw. The baseline comes from the height of 0
	 * rather than of the actual text, so labels sit at the same height whatever their letters.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int[] mPosItemIconLoc = new int[2];
		getLocationOnScreen(mPosItemIconLoc);
		int height = getHeight();
		int width = getWidth();
		if ((getPaint() != null) && (getText() != null)) {

			Paint paint = getPaint();
			CharSequence text = getText();
			int gravity = getGravity();
			ColorStateList mTextCsl = getTextColors();
			paint.setColor(mTextCsl.getColorForState(
					getDrawableState(), mTextCsl.getDefaultColor()));

			paint.setAntiAlias(true);

			float textlen = paint.measureText(text.toString());
			paint.getTextBounds("0", 0, 1, mBounds);

			int y = 0;
			switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.TOP:
					y = -mBounds.top + mMainYOffset;
					break;
				case Gravity.BOTTOM:
					y = height - mBounds.bottom - mMainYOffset;
					break;
				default:
					// Centres the digit height on the middle: a height of 40 and a 0 top of -10
					// give a baseline at 25.
					y = (height / 2) + (-mBounds.top / 2);
					break;
			}

			int x = 0;
			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.LEFT:
					x = mMainXOffset;
					break;
				case Gravity.RIGHT:
					x = (width - ((int) textlen)) - mMainXOffset;
					break;
				default:
					// Centred text: a width of 100 and text 120 px wide give x = 50 - 60 = -10,
					// which takes the shrink path.
					x = (width / 2) - ((int) (textlen / 2));
					break;
			}
			// An x below 1 means the text does not fit. Nothing is drawn this pass; every sibling
			// shrinks by 1 px and invalidate redraws. This repeats until the text fits or the size
			// is 2 px or less. When the size cannot shrink, the text is drawn as it is.
			if (x < 1) {
				Logger.debug(
						"AutoSizeButton onDraw Lable :{} X :{} Y :{} Gravity :{} text :'{}' size :{}",
						text.toString(), x, y, gravity, text.toString(),
						getTextSize());
				float before = getTextSize();
				shrinkText();
				// The size only drops when the parent is a visible LinearLayout, since shrinkText
				// changes sizes only then; otherwise the overflowing text is drawn at its negative
				// x.
				if (getTextSize() < before) {
					if (getTextSize() > 2) {
						// Hopefully force remeasure & redraw
						invalidate();
					}
				} else {
					canvas.drawText(text.toString(), x, y, paint);
				}
			} else {
				canvas.drawText(text.toString(), x, y, paint);
			}
		}
	}

	private void growText() {
		ViewParent parent = getParent();
		if ((parent != null) && (parent instanceof LinearLayout)) {
			LinearLayout parentLayout = (LinearLayout) parent;

			if (parentLayout.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < parentLayout.getChildCount(); i++) {
					View aChild = parentLayout.getChildAt(i);
					if ((aChild != null)
							&& (aChild instanceof AutoSizeButton)) {
						AutoSizeButton button = (AutoSizeButton) aChild;
						float start = button.getTextSize();
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, start + 1);
						float end = button.getTextSize();
						Logger.debug(
								"AutoSizeButton.growText from :{} to :{} to :",
								start, end);

					} else {
						Logger.trace("growText Child not AutoSizeButton");
					}
				}
			}
			// Hopefully force remeasure of combined text widths.
			parentLayout.requestLayout();
		} else {
			Logger.trace("afterTextChanged parent not LinearLayout");
		}

	}

	/**
	 * Lowers the text of every AutoSizeButton child of the parent, this button included, by 1 px,
	 * so siblings keep their size differences rather than being made equal. COMPLEX_UNIT_PX makes
	 * the step one pixel regardless of font scaling. Layout is requested even when the parent is
	 * not visible.
	 */
	private void shrinkText() {
		ViewParent parent = getParent();
		if ((parent != null) && (parent instanceof LinearLayout)) {
			LinearLayout parentLayout = (LinearLayout) parent;

			if (parentLayout.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < parentLayout.getChildCount(); i++) {
					View aChild = parentLayout.getChildAt(i);
					if ((aChild != null)
							&& (aChild instanceof AutoSizeButton)) {
						AutoSizeButton button = (AutoSizeButton) aChild;
						float start = button.getTextSize();
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, start - 1);
						float end = button.getTextSize();
						Logger.info(
								"AutoSizeButton.shrinkText from :{} to :{} to :",
								start, end);

					} else {
						Logger.trace("shrinkText Child not AutoSizeButton");
					}
				}
			}
			// Hopefully force remeasure of combined text widths.
			parentLayout.requestLayout();
		} else {
			Logger.trace("afterTextChanged parent not LinearLayout");
		}

	}

}
