/*
 * Draws the device's GPS position on an osmdroid map as a bitmap icon turned to a bearing, in
 * place of the default marker of MyLocationNewOverlay. The position comes from a
 * GpsMyLocationProvider. Callers push the heading through setBearing and a hotspot scale through
 * setScale, and each draw reads both. An application-wide flag picks the person icon or the cross
 * icon. Double taps are swallowed.
 */
package com.welmelio.android.ipbike.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.view.MotionEvent;

import com.welmelio.android.ipbike.IpBikeApplication;
import com.welmelio.android.ipbike.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpLocationOverlay extends MyLocationNewOverlay {
    private static final Logger Logger = LoggerFactory.getLogger(IpLocationOverlay.class);

    private final Bitmap PERSON_ICON;
    private final Bitmap CROSS_ICON;

    private final PointF IPBIKE_HOTSPOT;
    private final PointF CROSS_HOTSPOT;
    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();

    private final Point mMapCoords = new Point();
    private final Matrix directionRotater = new Matrix();

    private float mScale = 1;
    private float mBearing;

    /**
     * Both bitmaps are decoded once here so every draw reuses them. Each hotspot is the pixel in
     * its bitmap that should sit on the location.
     */
    IpLocationOverlay(final Context context,final MapView mapView) {
        super(new GpsMyLocationProvider(context), mapView);

        // Init the icons
        mBearing = 0;

        CROSS_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_cross);
        PERSON_ICON = BitmapFactory.decodeResource(context.getResources(), R.drawable.ip_bike_map_icon);

        CROSS_HOTSPOT = new PointF(12,12);
        IPBIKE_HOTSPOT = new PointF(28,5);
    }

    /**
     * Only the hotspot offsets are multiplied by this value, not the bitmap. For example, 2 turns
     * the (28,5) hotspot into (56,10).
     */
    public void setScale(float aScale) {
        mScale = aScale;
    }

    @Override
    protected void drawMyLocation(final Canvas canvas, final Projection pj, final Location lastFix) {

        // The fix is projected into the reused mMapCoords, so no Point is allocated on each frame.
        pj.toPixels(getMyLocation(), mMapCoords);
        if (mDrawAccuracyEnabled) {
            // Accuracy in metres becomes a pixel radius for the current zoom.
            final float radius = pj.metersToEquatorPixels(lastFix.getAccuracy());

            // The same paint draws a faint fill and then a stronger outline, so alpha and style
            // must be reset before each circle.
            mCirclePaint.setAlpha(50);
            mCirclePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

            mCirclePaint.setAlpha(150);
            mCirclePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
        }

        canvas.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);

        // Rotate the icon around its hotspot, then place the hotspot on the location
        if (!IpBikeApplication.sAlternateMapIcon) {
            // The order of the steps matters. With mScale 1, the icon turns by mBearing around
            // (28,5), shifts by (-28,-5) so the hotspot is at the origin, then moves to the
            // projected location.
            directionRotater.setRotate(mBearing, IPBIKE_HOTSPOT.x * mScale, IPBIKE_HOTSPOT.y * mScale);
            directionRotater.postTranslate(-IPBIKE_HOTSPOT.x * mScale, -IPBIKE_HOTSPOT.y * mScale);
            directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
            canvas.drawBitmap(PERSON_ICON, directionRotater, mPaint);
        } else {
            directionRotater.setRotate(mBearing, CROSS_HOTSPOT.x * mScale, CROSS_HOTSPOT.y * mScale);
            directionRotater.postTranslate(-CROSS_HOTSPOT.x * mScale, -CROSS_HOTSPOT.y * mScale);
            directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
            canvas.drawBitmap(CROSS_ICON, directionRotater, mPaint);
        }
    }

    public void sefColorFiler(ColorFilter filter) {
        mPaint.setColorFilter(filter);
    }

    public void setBearing(float aBearing) {
        mBearing = aBearing;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent event, final MapView mapView) {
        Logger.trace("IpLocationOverlay onDoubleTap");
        return true;
    }
}
