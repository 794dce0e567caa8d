/*
 * Rotates the drawing of its children by -heading degrees about the view center and shifts it down
 * by offset times the view height. onMeasure gives every child a square spec large enough to cover
 * the view while rotated, grown by the offset factor, and onLayout centers each child, so children
 * may extend past the view bounds. setHeading and setOffset choose between a redraw and a new
 * layout depending on whether the measured size can change.
 */
package com.welmelio.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class RotateView extends ViewGroup {

    /**
     * Factor from side to diagonal of a square, so a child rotated by any angle still covers the
     * view.
     */
    private static final float SQ2 = (float) Math.sqrt(2.0);
    
    /**
     * Reused on every draw; dispatchDraw points its delegate at the current canvas before the
     * children draw.
     */
    private final SmoothCanvas mCanvas = new SmoothCanvas();

    // heading in degrees
    private float mHeading = 0.0f;
    /**
     * Extra fraction added to the child size, also used as the downward shift in fractions of the
     * view height.
     */
    private float mOffset = 0.0f;
    /**
     * Limits the ClassCastException log to the first occurrence for this view.
     */
    private boolean mDoneErrrorLog = false;

    
    public RotateView(Context context) {
        super(context);
    }
    
    public float getHeading() {
        return mHeading;
    }
    
    /**
     * Set heading in degrees. A heading of zero means no rotation.
     * 
     * @param heading heading in degrees
     */
    synchronized public void setHeading(final float heading) {
        // Between two nonzero headings the child size stays the same, so a redraw is enough; going
        // to or from zero changes the SQ2 factor in onMeasure and needs a new layout.
        if ((mHeading != 0.0f) && (heading != 0.0f)) {
            mHeading = heading;
            invalidate(); // calls dispatchDraw again
        } else {
            mHeading = heading;
            requestLayout(); // calls onLayout first & onMeasure
      // then dispatchDraw
        }
    }
    
    /**
    * Get the current offset factor the child size is grown by to accommodate rotation.
    * 
    * @return the offset factor
    */
    public float getOffset() {
        return mOffset;
    }

    /**
    * Set the offset factor the child size is grown by to accommodate rotation.
    * 
    * @param offset_in
    */
    synchronized public void setOffset(final float offset_in) {
        mOffset = offset_in;
        requestLayout(); // calls onLayout first & onMeasure then
     // dispatchDraw
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The translate and rotate below stay inside this save and are undone by restoreToCount,
        // so the view's own later drawing is not rotated.
        final int sc = canvas.save();
        canvas.translate(0.0f, getHeight() * mOffset);
        // Rotation is about the center; a heading of 90 turns the children 90 degrees
        // counterclockwise.
        canvas.rotate(-mHeading, getWidth() * 0.5f, getHeight() * 0.5f);
        mCanvas.delegate = canvas;
        try {
            super.dispatchDraw(mCanvas);
        } catch (ClassCastException e) {
            // The exception ends the children's drawing for this frame; the restore below still
            // runs.
            if (!mDoneErrrorLog) {
                Log.e("IpAndroidUtils", "RotateView caught Exception in dispatchDraw", e );
                mDoneErrrorLog = true;
            }
        }
        canvas.restoreToCount(sc);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            final int childWidth = view.getMeasuredWidth();
            final int childHeight = view.getMeasuredHeight();
            // Children larger than the view get negative left and top values, centering them on
            // the view.
            final int childLeft = (width - childWidth) / 2;
            final int childTop = (height - childHeight) / 2;
            view.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minw = getSuggestedMinimumWidth();
        final int minh = getSuggestedMinimumHeight();
        final int w = getDefaultSize(minw, widthMeasureSpec);
        final int h = getDefaultSize(minh, heightMeasureSpec);
        int measureSpec;
        // Uses the larger side: w 100, h 80, nonzero heading and offset 0.5 give a square of about
        // 100 * 1.414 * 1.5, so 212 px.
        if (w > h) {
            if (mHeading != 0.0f) {
                measureSpec = MeasureSpec.makeMeasureSpec((int) (w * SQ2 * (mOffset + 1.0f)), MeasureSpec.EXACTLY);
            } else {
                measureSpec = MeasureSpec.makeMeasureSpec((int) (w * (mOffset + 1.0f)), MeasureSpec.EXACTLY);
            }
        } else {
            if (mHeading != 0.0f) {
                measureSpec = MeasureSpec.makeMeasureSpec((int) (h * SQ2 * (mOffset + 1.0f)), MeasureSpec.EXACTLY);
            } else {
                measureSpec = MeasureSpec.makeMeasureSpec((int) (h * (mOffset + 1.0f)), MeasureSpec.EXACTLY);
            }
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Width and height specs are identical, so every child is measured as the same exact
            // square.
            getChildAt(i).measure(measureSpec, measureSpec);
        }
        // The view's own size comes from the suggested minimums and the parent's specs, not from
        // its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
