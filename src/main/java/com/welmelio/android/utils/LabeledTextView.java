/*
 * Draws a single-line text with up to COUNT small labels, each placed inside the view by its own
 * gravity and pixel offsets, plus one optional label drawn straight after the main text.
 * Construction creates the label arrays in init and then fills labels 0 and 1 from XML attributes;
 * setters change them afterwards. onMeasure sizes the view from a cached text width that text,
 * size and appended-label changes reset to -1. When the text is too wide to fit, onDraw calls
 * shrinkText, which lowers the font by one pixel (for this view or its horizontal LinearLayout
 * siblings) and redraws until it fits. Setting more than one line hands measuring and drawing back
 * to the TextView code.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabeledTextView extends AppCompatTextView {

    private static final Logger Logger =
            LoggerFactory.getLogger(LabeledTextView.class);
    /**
	 * Number of extra lables the view supports
	 */
	private static final int COUNT = 3;

	/**
	 * Color given to every label paint in init, and the fallback color when a labelColor attribute
	 * is absent.
	 */
	private static final int DEFAULT_COLOR = 0xffa0a0a0;

    /**
     * Label data
     */
    protected Paint mLablePaint[];
    /**
     * Parallel per-label arrays, all indexed by label id from 0 to COUNT-1; the accessors do no
     * range check, so any other index throws ArrayIndexOutOfBoundsException.
     */
    protected String mLable[];
    protected int mLableGravity[];
    protected int mXOffset[];
    protected int mYOffset[];
    /**
     * A factor of 0 keeps a label's size fixed; any other value makes doAutoSize set the label
     * size to main text size times this factor.
     */
    protected float mAutoScale[];
    protected boolean mLabelEnabel[];

    /**
	 * Main text offsets and current text
	 */
    protected int mMainXOffset = 0;
    protected int mMainYOffset = 0;
    /**
     * Last text accepted by setEfficentText, compared against on the next call.
     */
    protected String mText = "";

    /**
     * Cached wanted width in pixels, including padding and the appended label; -1 makes the next
     * onMeasure recompute it.
     */
    protected int mMyWidth = -1;

    // index of the label drawn directly after the main text, -1 for none
    protected int mApendedLable = -1;

	/**
	 * Has no field initializer, so a value stored through setMaxLines while the superclass
	 * constructor runs is not overwritten afterwards.
	 */
	protected boolean mMultiLine;

	// Temp used in onDraw
	Rect mBounds = null;
	/**
	 * onMeasure writes its trace logs only while the text equals this value.
	 */
	private static final Object TARGET_STRING = "TEST";

	public LabeledTextView(Context context) {
		super(context);
		init();
	}

	public LabeledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init must run before doAttribs, because doAttribs writes into the arrays init creates.
		init();
        doAttribs(context,attrs);
	}

	public LabeledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
        doAttribs(context,attrs);
	}



	// create n number of labeled fields
	private void init() {
		mText = "";
		mMainXOffset = 0;
		mMainYOffset = 0;
		mMyWidth = -1;
		mApendedLable = -1;

		mBounds = new Rect();

        // Each slot gets its own Paint, so size, color and typeface of one label never affect
        // another.
        mLablePaint = new Paint[COUNT];
        mLable = new String[COUNT];
        mLableGravity = new int[COUNT];
        mXOffset = new int[COUNT];
        mYOffset = new int[COUNT];
        mAutoScale = new float[COUNT];
        mLabelEnabel = new boolean[COUNT];

		for (int i = 0; i < COUNT; i++) {
            mLablePaint[i] = new Paint();
            mLablePaint[i].setTextSize(10);
            mLablePaint[i].setColor(DEFAULT_COLOR);
            mLablePaint[i].setTextAlign(Paint.Align.LEFT);
			mLablePaint[i].setStyle(Paint.Style.FILL);
            mLablePaint[i].setTypeface(Typeface.DEFAULT_BOLD);
            mLablePaint[i].setAntiAlias(true);
            mLable[i] = null;
            mLableGravity[i] = Gravity.BOTTOM | Gravity.RIGHT;
            mXOffset[i] = 0;
            mYOffset[i] = 0;
            // Default auto-scale: with a 36 px main text, doAutoSize gives each label 36 *
            // 0.22222222, about 8 px.
            mAutoScale[i] = 0.22222222f;
            mLabelEnabel[i] = true;
		}
	}

    private void doAttribs(Context context, AttributeSet attrs)  {

        // Only labels 0 and 1 are read from attributes; label 2 keeps the init defaults until its
        // setters are called.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledTextView);

        // main
        int tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_mainXoffset,99999);
        // The default passed to the read is compared here, so a missing attribute leaves the
        // offset as init set it; an actual value equal to that default is ignored as well.
        if (tmp2 != 99999 ) {
            setMainXOffset(tmp2);
        }
        tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_mainYoffset,99999);
        if (tmp2 != 99999 ) {
            setMainYOffset(tmp2);
        }

        // label 0
        CharSequence tmp = a.getString(R.styleable.LabeledTextView_label0);
        if (tmp != null) {
            setLableText(0,tmp.toString());
        }
        // Always applied: an absent color attribute still resets the label to DEFAULT_COLOR.
        setLableColor(0, a.getColor(R.styleable.LabeledTextView_labelColor0,DEFAULT_COLOR));
        float tmp3 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelSize0,0);
        // Because the auto-scale factor starts nonzero, the next doAutoSize replaces a size set
        // here unless labelAutoSize or setAutoScale has changed the factor.
        if (tmp3 > 0.0f ) {
            setLableTextSize(0, tmp3);
        }
        tmp3 = a.getFloat(R.styleable.LabeledTextView_labelAutoSize0,0);
        if (tmp3 > 0.0f ) {
            setAutoScale(0,tmp3);
        }
        int tmp1 = a.getInt(R.styleable.LabeledTextView_labelAlign0,Gravity.BOTTOM | Gravity.RIGHT);
        // Only a positive gravity value is stored; otherwise the init default of bottom-right
        // stays.
        if (tmp1 > 0 ) {
            this.setLableGravity(0,tmp1);
        }

        tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelXoffset0,99999);
        if (tmp2 != 99999 ) {
            setXOffset(0,tmp2);
        }
        tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelYoffset0,99999);
        if (tmp2 != 99999 ) {
            setYOffset(0,tmp2);
        }

        // label 1
        tmp = a.getString(R.styleable.LabeledTextView_label1);
        if (tmp != null) {
            setLableText(1,tmp.toString());
        }
        setLableColor(1, a.getColor(R.styleable.LabeledTextView_labelColor1,DEFAULT_COLOR));
        tmp3 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelSize1,0);
        if (tmp3 > 0.0f ) {
            setLableTextSize(1, tmp3);
        }
        tmp3 = a.getFloat(R.styleable.LabeledTextView_labelAutoSize1,0);
        if (tmp3 > 0.0f ) {
            setAutoScale(1,tmp3);
        }
        tmp1 = a.getInt(R.styleable.LabeledTextView_labelAlign1,Gravity.BOTTOM | Gravity.RIGHT);
        if (tmp1 > 0 ) {
            this.setLableGravity(1,tmp1);
        }

        tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelXoffset1,99999);
        if (tmp2 != 99999 ) {
            setXOffset(1,tmp2);
        }
        tmp2 = a.getDimensionPixelSize(R.styleable.LabeledTextView_labelYoffset1,99999);
        if (tmp2 != 99999 ) {
            setYOffset(1,tmp2);
        }
        // The TypedArray is released back to the framework, so no attribute may be read after this
        // call.
        a.recycle();
    }

	/**
	 * Sets the text only when it differs from the current one.
	 * 
	 * @param text_in
	 */
	public void setEfficentText(CharSequence text_in) {
		// A null argument is ignored and leaves both the text and the cache unchanged.
		if (text_in != null) {
			// Also compares with the text the view currently shows, so text changed directly
			// through setText since the last call is still replaced.
			if ((mText == null) || (!mText.equals(text_in)) || (!mText.contentEquals(getText()))) {
				mText = text_in.toString();
				invalidate();
				// The cache is cleared so the next onMeasure measures the new text.
				mMyWidth = -1; // signal new max width
				setText(text_in);
			}

		}
	}

    public void setTypeface(int pos, Typeface new_typeface) {
        if (mLablePaint != null) {
            // A slot that setLablePaint set to null is skipped instead of dereferenced.
            if (mLablePaint[pos] != null) {
                mLablePaint[pos].setTypeface(new_typeface);
            }
        }
    }

	// new text needs a new width
	@Override
	public void setText(CharSequence text_in, BufferType type) {
		// Any text change clears the cached width before the superclass stores the text and
		// requests layout.
		mMyWidth = -1;
		super.setText(text_in, type);
	}

    public boolean getLabelEnabel(int index) {
        return mLabelEnabel[index];
    }

    public void setLabelEnabel(int index, boolean enabel) {
        mLabelEnabel[index] = enabel;
    }

    public float getAutoScale(int index) {
        return mAutoScale[index];
    }

    /**
     * Sets the value to scale main text size to to get the label size index
     * @param index
     * @param scale
     */
    public void setAutoScale(int index, float scale) {
        mAutoScale[index] = scale;
        // Resizes at once from the current main size; a factor of 0 is stored, but doAutoSize then
        // skips the label, so its present size stays.
        doAutoSize();
    }

    public Paint getLablePaint(int pos) {
        return mLablePaint[pos];
    }

    public void setLablePaint(int pos, Paint mLablePaint) {
        // The given Paint replaces the one onDraw and onMeasure use; null makes both skip this
        // label.
        this.mLablePaint[pos] = mLablePaint;
    }

    public CharSequence getLableText(int pos) {
        return mLable[pos];
    }

    public void setLableText(int pos, String mLable) {
        // A null text hides the label, because onDraw and onMeasure skip null labels.
        this.mLable[pos] = mLable;
    }

    public int getLableGravity(int pos) {
        return mLableGravity[pos];
    }

    /**
     * Sets the gravity used to position the label
     * @param labelid
     * @param labelGravity
     */
    public void setLableGravity(int labelid , int labelGravity) {
        // onDraw reads the vertical and horizontal parts of this value through the gravity masks;
        // a part matching neither edge centers the label on that axis.
        this.mLableGravity[labelid] = labelGravity;
    }

    public int getLableColor(int pos) {
        return mLablePaint[pos].getColor();
    }

    public float getLableTextSize(int pos ) {
        return mLablePaint[pos].getTextSize();
    }

    public void setLableColor(int pos,int color) {
        mLablePaint[pos].setColor(color);
    }

    public void setLableTextSize(int pos,float textSize) {
        // While the label's auto-scale factor is nonzero, the next main text-size change
        // overwrites this size.
        mLablePaint[pos].setTextSize(textSize);
    }

    public int getXOffset(int pos) {
        return mXOffset[pos];
    }

    /**
     * Sets the X pixel offset for the label
     * @param labelid
     * @param xOffset
     */
    public void setXOffset(int labelid, int xOffset) {
        this.mXOffset[labelid] = xOffset;
    }

    public int getYOffset(int pos) {
        return mYOffset[pos];
    }

    /**
     * Sets the Y pixel offset for the label
     * @param pos
     * @param yOffset
     */
    public void setYOffset(int pos, int yOffset) {
        this.mYOffset[pos] = yOffset;
    }

    public int getMainXOffset() {
        return mMainXOffset;
    }

    public void setMainXOffset(int mMainXOffset) {
        this.mMainXOffset = mMainXOffset;
    }

    public int getMainYOffset() {
        return mMainYOffset;
    }

    public void setMainYOffset(int mMainYOffset) {
        this.mMainYOffset = mMainYOffset;
    }

    public int getApendedLable() {
        return mApendedLable;
    }

    public void setApendedLable(int mApendedLable) {
        // The appended label adds to the wanted width, so the cache is cleared and a new layout
        // pass is requested.
        this.mApendedLable = mApendedLable;
        mMyWidth = -1;
        requestLayout();
    }

    @Override
    public void setTextSize(float size) {

        // The superclass sets the size first, so getTextSize in doAutoSize sees the new value.
        super.setTextSize(size);
        mMyWidth = -1;
        doAutoSize();
    }

    public void doAutoSize() {
        float base = getTextSize();
        for (int i=0; i < COUNT; i++) {
            // Labels with factor 0 keep their size; for example a 24 px main text and factor 0.5
            // give a 12 px label.
            if (mAutoScale[i] != 0f) {
                mLablePaint[i].setTextSize(base * mAutoScale[i]);
            }
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit,size);
        mMyWidth = -1;
        doAutoSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int[] myLoc = new int[2];
        this.getLocationOnScreen(myLoc);
        final int my_height = this.getHeight();
        final int my_width = this.getWidth();


		// Area for labels

        for (int count =0; count < COUNT; count++) {
			// A label is drawn only if enabled, its text is not null and it has a paint.
			if ((mLabelEnabel[count]) && (mLable[count] != null) && (mLablePaint[count] != null)) {
                final float labelHeight =  mLablePaint[count].descent() - mLablePaint[count].ascent();
                final float labelWidth = mLablePaint[count].measureText(mLable[count]);

                // Bounds of the actual glyphs, so top and bottom alignment uses the ink edges
                // rather than the font ascent and descent.
                mLablePaint[count].getTextBounds(mLable[count],0,mLable[count].length(),mBounds);
                int y = 0;
                switch (mLableGravity[count] & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.TOP:
                        // bounds.top is negative, so the ink top lands at mYOffset: a top of -10
                        // with offset 2 gives a baseline at 12.
                        y = -mBounds.top+mYOffset[count];
                        break;
                    case Gravity.BOTTOM:
                        // Puts the ink bottom mYOffset pixels above the view's bottom edge.
                        y = my_height - mBounds.bottom-mYOffset[count];
                        break;
                    default:
                        y = (my_height / 2) + ( (int) (labelHeight / 2.0f));
                }
                int x = 0;
                switch (mLableGravity[count] & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.LEFT:
                        x = mXOffset[count];
                        break;
                    case Gravity.RIGHT:
                        // Right edge at mXOffset from the right: width 200, label width 40, offset
                        // 4 gives x = 156.
                        x = my_width - ((int) labelWidth) - mXOffset[count];
                        break;
                    default:
                        x = (my_width / 2) - ( (int) (labelWidth / 2.0f));
                }

                canvas.drawText(mLable[count],x,y,  mLablePaint[count]);
			}
		}

        // Single-line text is drawn here instead of by TextView, so the main offsets and the
        // appended label can be applied.
        if (!mMultiLine) {
            if ((getPaint() != null) && (getText() != null)) {
                Paint mPaint = getPaint();
                String text = getText().toString();
                final int mMyGravity = getGravity();
                mPaint.setColor(getTextColors().getDefaultColor());
                mPaint.setAntiAlias(true);
                float textWidth = mPaint.measureText(text);
                // The bounds of the digit 8 give a height for vertical placement that does not
                // change with the text's own glyphs.
                mPaint.getTextBounds("8", 0, 1, mBounds);

                float apendWidth = 0;
                // The appended label's width counts in the horizontal placement only if its index
                // is in range and it has text and a paint.
                if ((mApendedLable >= 0) && (mApendedLable < COUNT)) {
                    if (mLable[mApendedLable] != null) {
                        if (mLablePaint[mApendedLable] != null) {
                            apendWidth = mLablePaint[mApendedLable].measureText(mLable[mApendedLable]);
                        }
                    }
                }

                int y;
                switch (mMyGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.TOP:
                        y = -mBounds.top + mMainYOffset;
                        break;
                    case Gravity.BOTTOM:
                        y = my_height - mBounds.bottom - mMainYOffset;
                        break;
                    default:
                        // Centers the digit height on the view: height 100 and bounds.top of -20
                        // give a baseline at 60.
                        y = (my_height / 2) + (-mBounds.top / 2);
                }

                int x;
                switch (mMyGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.LEFT:
                        x = mMainXOffset;
                        break;
                    case Gravity.RIGHT:
                        // The text and appended label are placed together, so their combined right
                        // edge sits mMainXOffset from the right.
                        x = my_width - ((int)(apendWidth+textWidth)) - mMainXOffset;
                        break;
                    default:
                        x = (my_width / 2) - ( (int)((apendWidth+textWidth) / 2.0f));
                }

                // A negative x means the text plus appended label is wider than the view.
                if (x < 0) {
                    canvas.drawText(text, x, y, mPaint);
                    Logger.debug("LabeledTextView onDraw Lable :{} X :{} Y :{} Gravity :{} class :{} shrink size :{}",text.toString(),x,y,mMyGravity,text.getClass().toString(),getTextSize());
                    // Each draw with overflow drops the font by one pixel and redraws until the
                    // text fits or the size is 2 px or less.
                    shrinkText();
                    if (getTextSize() > 2.0f){
                        invalidate();
                    }
                } else {

                    canvas.drawText(text, x, y, mPaint);

                    if ((mApendedLable >= 0) && (mApendedLable < COUNT)) {
                        if (mLable[mApendedLable] != null) {
                            if (mLablePaint[mApendedLable] != null) {
                                // The appended label starts at the main text's measured end and
                                // shares its baseline, in its own paint.
                                canvas.drawText(mLable[mApendedLable], x + ( (int) textWidth), y, mLablePaint[mApendedLable]);
                            }
                        }
                    }
                }
            }
        } else {
            // With more than one line, TextView draws the text, on top of the labels drawn above.
            super.onDraw(canvas);
        }
    }


    /**
	 * More than one line falls back to the standard drawing and measuring.
	 * 
	 * @param maxLines
	 */
	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// Any value above 1 switches drawing and measuring back to the TextView code.
		mMultiLine = (maxLines > 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Multi-line views are measured entirely by TextView.
		if (mMultiLine) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int WidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int HeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int WidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int HeightSize = MeasureSpec.getSize(heightMeasureSpec);

		int result_height = 0;
		int result_width = 0;

		Paint mPaint = getPaint();
		String text = getText().toString();

		// Width is cached and recomputed only after a text, size or appended label change. It
		// includes horizontal padding and the appended label.
		if (mMyWidth == -1) {
			mMyWidth = (int) (mPaint.measureText(text) + getPaddingLeft() + getPaddingRight());
			// The appended label adds its measured width only if its index is in range and it has
			// text and a paint.
			if ((mApendedLable >= 0) && (mApendedLable < COUNT)) {
				if (mLable[mApendedLable] != null) {
					if (mLablePaint[mApendedLable] != null) {
						mMyWidth += (int) mLablePaint[mApendedLable].measureText(mLable[mApendedLable]);
					}
				}
			}
		}

		// Height is one line of the main font from ascent to descent plus vertical padding.
		result_height = (int) (mPaint.descent() - mPaint.ascent() + getPaddingBottom() + getPaddingTop());

		int minimum_width = getSuggestedMinimumWidth();
		int minimum_Height = getSuggestedMinimumHeight();

        if (minimum_width > mMyWidth) {
            // A larger suggested minimum replaces the cached width itself, so it stays until the
            // next reset.
            mMyWidth = minimum_width;
            if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' using minWidth :{}", text, minimum_width);
            }
        }

		if (minimum_Height > result_height) {
            if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' using minHeight :{}", text, minimum_Height);
            }
            result_height = minimum_Height;
        }

		switch (WidthMode) {
		case MeasureSpec.AT_MOST:
			// AT_MOST takes the smaller of limit and wanted width: limit 100 and wanted 120 give
			// 100.
			if (WidthSize < mMyWidth) {
				result_width = WidthSize;
			} else {
				result_width = mMyWidth;
			}
			if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' width :{} AT_MOST myWidth :{}",text,result_width,mMyWidth);
			}
			break;
		case MeasureSpec.EXACTLY:
            result_width = WidthSize;
			if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' width :{} EXACTLY",text,WidthSize);
			}
			break;
		case MeasureSpec.UNSPECIFIED:
			result_width = mMyWidth;
			if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' width :{} UNSPECIFIED",text,result_width);
			}
			break;
		default:
			result_width = 0;
			break;
		}
		switch (HeightMode) {
		case MeasureSpec.AT_MOST:
			// Same rule for height: the smaller of the limit and the wanted height is used.
			if (HeightSize > result_height) {
				HeightSize = result_height;
			}
			if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' height :{} AT_MOST myHeight :{}",text,HeightSize,result_height);
			}
			result_height = HeightSize;
			break;
		case MeasureSpec.EXACTLY:
			result_height = HeightSize;
			if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' height :{} EXACTLY",text,result_height);
			}
			break;
		case MeasureSpec.UNSPECIFIED:
            if 	(getText().toString().equals(TARGET_STRING)) {
                Logger.trace("onMeasure text '{}' height :{} UNSPECIFIED",text,result_height);
            }
			break;
		default:
			// Any unknown mode yields zero height; the width switch above does the same.
			result_height = 0;
			break;
		}
		setMeasuredDimension(result_width, result_height);
	}

    private void shrinkText() {
        // A layout width of 0 is the weighted LinearLayout case; only this view is shrunk there.
        if (getLayoutParams().width == 0) {
            int newHeight = getHeight();
            // Pinning the minimum height to the current height keeps the view from shrinking
            // vertically as the font gets smaller.
            setMinimumHeight(newHeight);

            Logger.trace("shrinkText setting setMinimumHeight to :{}",newHeight);
            float oldtextSize = getTextSize();
            // One pixel per call; setTextSize also clears the cached width and rescales the
            // labels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, oldtextSize - 1);
            // log text size
            float textSize = getTextSize();
            Logger.trace("shrinkText from :{} to :{}",oldtextSize, textSize);
        } else {
            ViewParent myParent = getParent();
            // Otherwise shrinking is done for all siblings in a visible horizontal LinearLayout,
            // so they keep the same size; any other parent only gets an info log.
            if ((myParent != null) && (myParent instanceof LinearLayout)) {
                LinearLayout myKid = (LinearLayout) myParent;
                if ((myKid.getVisibility() == View.VISIBLE) &&
                        (myKid.getOrientation() == LinearLayout.HORIZONTAL)) {
                    // Every visible LabeledTextView child, this view included, is pinned to its
                    // height and shrunk by one pixel; other children are left alone.
                    for(int i = 0; i < myKid.getChildCount(); i++) {
                        View grandKid = myKid.getChildAt(i);
                        if ((grandKid != null) && (grandKid instanceof LabeledTextView) ) {
                            LabeledTextView tv = (LabeledTextView) grandKid;
                            if (tv.getVisibility() == View.VISIBLE) {
                                int newHeight = tv.getHeight();
                                tv.setMinimumHeight(newHeight);

                                Logger.trace("shrinkText setting setMinimumHeight to :{}",newHeight);
                                float oldtextSize = tv.getTextSize();
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldtextSize - 1);
                                // log text size
                                float textSize = tv.getTextSize();
                                Logger.trace("shrinkText from :{} to :{}",oldtextSize, textSize);
                            }
                        } else {
                            Logger.trace("shrinkText Child not LabeledTextView");
                        }
                    }
                }
                // do layout
                myKid.requestLayout();
            } else {
                Logger.info("shrinkText parent not LinearLayout");
            }
        }
    }
}
