/*
 * Draws a bitmap centred across the axis whose tile mode is CLAMP, repeated along the axis that is
 * REPEAT, with the margins on both sides filled by the bitmap's own edge pixels. draw builds two
 * margin strips on demand: the leading one (left or top) from a mirrored copy, so it carries the
 * original's leading edge, and the trailing one from the bitmap as it is. The strips are rebuilt
 * whenever their size no longer matches the bounds or the bitmap. Any other tile-mode pair uses
 * BitmapDrawable's normal drawing. Everything is drawn with the paint passed to the constructor.
 */
package com.welmelio.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CenterClampedBitmapDrawable extends BitmapDrawable {
	private static final Logger Logger = LoggerFactory.getLogger(CenterClampedBitmapDrawable.class);

	/**
	 * Leading margin strip (left or top); its width or height also sets the offset of the centred
	 * bitmap and the trailing strip.
	 */
	Bitmap mTopLeftClapBitmap = null;
    Bitmap mBottomRightClampBitmap = null;

    /**
     * Stays null after the no-argument constructor; Canvas.drawBitmap accepts a null paint.
     */
    Paint mPaint;

    public CenterClampedBitmapDrawable() {
    }

    /**
     * A null bitmap is logged and reported, but construction still completes.
     */
    public CenterClampedBitmapDrawable(Resources resources, Bitmap cacheBitmap, BitmapDrawable bitmapDrawable, Paint pPaint) {
		super(resources,cacheBitmap);
		mPaint = pPaint;
		if (cacheBitmap == null) {
		    Logger.error("Construct draw bit Bitmap null");
		    AnaliticsWrapper.unexpectedNullHandeler(
		            "CenterClampedBitmapDrawable", "src", "Construct draw bit Bitmap null", null);
		}
	}
    /**
     * Scaling x by -1 flips left to right; createBitmap moves the result back to the origin, so
     * the copy has the same size.
     */
    private Bitmap mirrorImageHorizontal(Bitmap srcBitmap){
        Matrix matrixMirror = new Matrix();
        matrixMirror.setValues(new float[] {
        -1, 0, 0,
         0, 1, 0,
         0, 0, 1
        });
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrixMirror, true);
    }
    

    private Bitmap mirrorImageVerticle(Bitmap srcBitmap){
    Matrix matrixMirror = new Matrix();
    matrixMirror.setValues(new float[] {
    1, 0, 0,
    0, -1, 0,
    0, 0, 1
    });
    return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
    srcBitmap.getHeight(), matrixMirror, true);
    }
    
    /**
     * The strip is one margin wide, e.g. bounds right 500 and bitmap width 200 give 150 px, at the
     * bitmap's height. Bitmap.createBitmap throws when that width is 0 or less, so the bounds must
     * be at least two pixels wider than the bitmap. The clamped shader repeats the source's
     * rightmost column for every x at or past the bitmap width, and that is the region the rect
     * covers.
     */
    public Bitmap drawClampHorizontal(Bitmap getBitmap) {
        int x_width = this.getBounds().right;
        int m_x_width = (x_width - getBitmap.getWidth()) / 2;
        int y_width = getBitmap.getHeight();

        Bitmap mirrorBitmap = Bitmap.createBitmap(m_x_width, y_width, Config.ARGB_8888);
        Canvas mirrorCanvas = new Canvas(mirrorBitmap);

        BitmapShader mirrorShader = new BitmapShader(getBitmap, TileMode.CLAMP,TileMode.CLAMP);

        Paint mirrorPaint = new Paint();
        mirrorPaint.setShader(mirrorShader);
        Rect rect = new Rect(getBitmap.getWidth(), 0, this.getBounds().right / 2 + getBitmap.getWidth(),getBitmap.getHeight()); //longer to cover up edges.
        // shift the canvas so the rect starts at its left edge
         mirrorCanvas.translate(-getBitmap.getWidth(), 0);
        mirrorCanvas.drawRect(rect, mirrorPaint);

        return mirrorBitmap;
    }

    /**
     * Vertical version: bounds bottom 300 and bitmap height 100 give a 100 px strip filled with
     * the source's bottom row.
     */
    public Bitmap drawClampVerticle(Bitmap getBitmap) {
        int x_width = getBitmap.getWidth();
        int y_width = this.getBounds().bottom;
        int m_y_width = (y_width - getBitmap.getHeight()) / 2;

        Bitmap mirrorBitmap = Bitmap.createBitmap(x_width, m_y_width, Config.ARGB_8888);
        Canvas mirrorCanvas = new Canvas(mirrorBitmap);

        BitmapShader mirrorShader = new BitmapShader(getBitmap, TileMode.CLAMP,TileMode.CLAMP);

        Paint mirrorPaint = new Paint();
        mirrorPaint.setShader(mirrorShader);
        Rect rect = new Rect(0, getBitmap.getHeight(), getBitmap.getWidth(),
        this.getBounds().bottom / 2 + getBitmap.getHeight());
        mirrorCanvas.translate(0, -getBitmap.getHeight());
        mirrorCanvas.drawRect(rect, mirrorPaint);

        return mirrorBitmap;
    }

    /**
     * Mirroring first makes the clamped right column the original's left column, matching the
     * bitmap's left edge where the strip meets it.
     */
    private Bitmap drawHorizontalClamp(Bitmap src) {
    return drawClampHorizontal(mirrorImageHorizontal(src));
    }

    private Bitmap drawTopClamp(Bitmap src) {
    return drawClampVerticle(mirrorImageVerticle(src));
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Rows are laid out as leading strip at x 0, then the bitmap at the strip's width, then
        // the trailing strip.
        if ((getTileModeX() == TileMode.CLAMP)  && (getTileModeY() == TileMode.REPEAT)) {
            if((mTopLeftClapBitmap == null) || ((mTopLeftClapBitmap.getWidth() != ((this.getBounds().right - getBitmap().getWidth()) / 2))) || (mTopLeftClapBitmap.getHeight() != getBitmap().getHeight())) {
                mTopLeftClapBitmap = drawHorizontalClamp(getBitmap());
            }

            if((mBottomRightClampBitmap == null) || ((mBottomRightClampBitmap.getWidth() != ((this.getBounds().right - getBitmap().getWidth()) / 2))) || (mBottomRightClampBitmap.getHeight() != getBitmap().getHeight())) {
                mBottomRightClampBitmap = drawClampHorizontal(getBitmap());
            }
            // Rows step by bitmap height from 0 until the bounds height is covered, e.g. height
            // 250 and bitmap 100 give rows at 0, 100 and 200; the last row may run past the
            // bounds.
            for(float ii = 0; ii < this.getBounds().bottom-this.getBounds().top; ii += getBitmap().getHeight()) {
                canvas.drawBitmap(mTopLeftClapBitmap, 0, ii, mPaint);
                canvas.drawBitmap(getBitmap(), mTopLeftClapBitmap.getWidth(),ii, mPaint);
                canvas.drawBitmap(mBottomRightClampBitmap, mTopLeftClapBitmap.getWidth()+getBitmap().getWidth(),ii, mPaint);
            }
        } else if ((getTileModeY() == TileMode.CLAMP)  && (getTileModeX() == TileMode.REPEAT)){
            if((mTopLeftClapBitmap == null) || ((mTopLeftClapBitmap.getHeight() != ((this.getBounds().bottom - getBitmap().getHeight()) / 2))) || (mTopLeftClapBitmap.getWidth() != getBitmap().getWidth())) {
                mTopLeftClapBitmap = drawTopClamp(getBitmap());
            }

            if((mBottomRightClampBitmap == null) || ((mBottomRightClampBitmap.getHeight() != ((this.getBounds().bottom - getBitmap().getHeight()) / 2))) || (mBottomRightClampBitmap.getWidth() != getBitmap().getWidth())) {
                mBottomRightClampBitmap = drawClampVerticle(getBitmap());
            }
            // Columns step by bitmap width in the same way, each holding the top strip, the
            // bitmap, then the bottom strip.
            for(float ii = 0; ii < this.getBounds().right-this.getBounds().left; ii += getBitmap().getWidth()) {
                canvas.drawBitmap(mTopLeftClapBitmap, ii, 0, mPaint);
                canvas.drawBitmap(getBitmap(), ii, mTopLeftClapBitmap.getHeight(), mPaint);
                canvas.drawBitmap(mBottomRightClampBitmap, ii, mTopLeftClapBitmap.getHeight()+getBitmap().getHeight(), mPaint);
            }
        
        } else {
            // Any tile-mode pair other than one CLAMP and one REPEAT, including both CLAMP or
            // neither set, is drawn normally.
            super.draw(canvas);
        }
    }
}
