/*
 * Acts as a Canvas for code that draws through it, forwarding each overridden call to the delegate
 * canvas. The delegate must be set before any of these calls runs. Size, save and restore,
 * transforms and clips all act on the delegate, so the overridden calls share its state. A bitmap
 * draw given no paint gets a shared paint with FILTER_BITMAP_FLAG, so scaled or rotated bitmaps
 * are filtered, while a caller's own paint is passed unchanged.
 */
package com.welmelio.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A Canvas that passes each drawing call on to another one, the delegate, with bitmap filtering
 * on so that rotated content stays smooth.
 */
public class SmoothCanvas extends Canvas {
	/**
	 * Public and not final, so the owner sets it and can point the same wrapper at another target
	 * between draws.
	 */
	public Canvas delegate;

	/**
	 * Used only for bitmap draws that pass a null paint; it is shared and not changed in this
	 * class.
	 */
	private final Paint mSmooth = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Width and height report the delegate's size, so code that sizes itself from this canvas sees
	 * the real target.
	 */
	@Override public int getWidth() { return delegate.getWidth(); }
	@Override public int getHeight() { return delegate.getHeight(); }
	@Override public boolean isHardwareAccelerated() { return delegate.isHardwareAccelerated(); }
	/**
	 * Save counts come from the delegate, so a count returned by save matches restoreToCount on
	 * that same delegate.
	 */
	@Override public int save() { return delegate.save(); }
	@Override public int getSaveCount() { return delegate.getSaveCount(); }
	@Override public void restore() { delegate.restore(); }
	@Override public void restoreToCount(int saveCount) { delegate.restoreToCount(saveCount); }
	@Override public void translate(float dx, float dy) { delegate.translate(dx, dy); }
	@Override public void scale(float sx, float sy) { delegate.scale(sx, sy); }
	@Override public void rotate(float degrees) { delegate.rotate(degrees); }
	@Override public void concat(Matrix matrix) { delegate.concat(matrix); }
	/**
	 * Each clip returns the delegate's result, which tells whether the clip left is non-empty.
	 */
	@Override public boolean clipRect(float left, float top, float right, float bottom) { return delegate.clipRect(left, top, right, bottom); }
	@Override public boolean clipRect(int left, int top, int right, int bottom) { return delegate.clipRect(left, top, right, bottom); }
	@Override public boolean clipRect(Rect rect) { return delegate.clipRect(rect); }
	@Override public boolean clipRect(RectF rect) { return delegate.clipRect(rect); }
	@Override public void drawColor(int color) { delegate.drawColor(color); }
	@Override public void drawRect(float left, float top, float right, float bottom, Paint paint) { delegate.drawRect(left, top, right, bottom, paint); }
	@Override public void drawRect(Rect r, Paint paint) { delegate.drawRect(r, paint); }
	@Override public void drawRect(RectF r, Paint paint) { delegate.drawRect(r, paint); }
	@Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) { delegate.drawLine(startX, startY, stopX, stopY, paint); }
	@Override public void drawCircle(float cx, float cy, float radius, Paint paint) { delegate.drawCircle(cx, cy, radius, paint); }
	@Override public void drawPath(Path path, Paint paint) { delegate.drawPath(path, paint); }
	@Override public void drawText(String text, float x, float y, Paint paint) { delegate.drawText(text, x, y, paint); }
	@Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { delegate.drawText(text, start, end, x, y, paint); }
	/**
	 * A null paint becomes the filtering paint; a paint that is given is used as is, so its own
	 * filter setting decides.
	 */
	@Override public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) { delegate.drawBitmap(bitmap, left, top, paint == null ? mSmooth : paint); }
	@Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { delegate.drawBitmap(bitmap, src, dst, paint == null ? mSmooth : paint); }
	@Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { delegate.drawBitmap(bitmap, src, dst, paint == null ? mSmooth : paint); }
	@Override public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) { delegate.drawBitmap(bitmap, matrix, paint == null ? mSmooth : paint); }
}
