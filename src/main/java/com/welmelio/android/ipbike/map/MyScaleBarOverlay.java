/*
 * Draws a map scale bar into a bitmap and shows it as this ImageView's image. onDraw reads the
 * bound MapView's zoom and centre latitude and calls updateScaleBar only when the zoom or the
 * whole degree of latitude changes. updateScaleBar measures the ground distance across xdpi or
 * ydpi pixels at the screen centre, formats it with formatDistance and paints the bars and labels.
 * setMapView must be called before anything is drawn, and the unit setters force a rebuild by
 * resetting the cached zoom.
 */
package com.welmelio.android.ipbike.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welmelio.android.ipbike.R;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.constants.GeoConstants;
import org.osmdroid.views.MapView;

/**
 * Android version of the Scale Bar, with optional horizontal and vertical bars.
 */
public class MyScaleBarOverlay extends ImageView implements GeoConstants {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final Logger LOG = org.slf4j.LoggerFactory.getLogger(MyScaleBarOverlay.class);

	// ===========================================================
    // Fields
    // ===========================================================

	public float xdpi;
    /**
     * xdpi and ydpi are the on-screen lengths in pixels of the horizontal and vertical bars; they
     * start from display metrics and may be replaced by the device overrides in init.
     */
    public float ydpi;
    public float density;

    protected final Paint paint = new Paint();

    /**
     * Width in dp until init multiplies it by density; for example density 1.5 gives 3 px.
     */
    float mLineWidth = 2;
    /**
     * Also serves as the base text size in dp in init.
     */
    final int mBarHeight = 20;

    /**
     * Screen size from display metrics rather than the view size; its centre is where the scale is
     * sampled.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    int mMinZoomLevel = 0;
    /**
     * The unit setters leave at most one of these two flags set; both false means metric.
     */
    boolean mImperialUnits = false;
    boolean mNauticalUnits = false;
    /**
     * Horizontal alone is the default; the enable flags take effect only at the next rebuild.
     */
    boolean mHorizontalEnabled = true;
    boolean mVerticalEnabled = false;

    /**
     * Current rendered bar, recycled and replaced on each rebuild.
     */
    protected Bitmap bitmap = null;
    protected Canvas canvas = null;

    /**
     * Cached state that decides when onDraw rebuilds; -1 forces a rebuild on the next draw.
     * mLastLatitude holds latitude in microdegrees (E6).
     */
    private int mLastZoomLevel = -1;
    private float mLastLatitude = 0;

    /**
     * Stays null until setMapView, so onDraw does nothing before then.
     */
    private MapView mapView = null;
    private MapView.Projection mProjection;
    
    private final Context context;


    private Paint barPaint;
    private Paint textPaint;

    /**
     * Constructor
     * @param context
     */
    public MyScaleBarOverlay(final Context context) {
        super(context);
    	this.context = context;
        this.init();
    }

    /**
     * Constructor to use when putting overlay in a layout xml
     * @param context
     * @param attrs
     */
    public MyScaleBarOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    	this.context = context;
        this.init();
    }

    /**
     * Constructor to use when putting overlay in a layout xml
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MyScaleBarOverlay(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    	this.context = context;
        this.init();
    }

    /**
     * Initialize controls
     */
    public void init() {
    	// dummy not to lock onto any MapView yet
    	mapView = null;
        // setup line paint
        barPaint = new Paint();
        barPaint.setColor(Color.BLACK);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAlpha(255);
        xdpi = context.getResources().getDisplayMetrics().xdpi;
        ydpi = context.getResources().getDisplayMetrics().ydpi;
        density = context.getResources().getDisplayMetrics().density;
        // Converts the dp width to pixels.
        mLineWidth = (float) (mLineWidth * density);
        // setup text paint
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAlpha(255);
        // Text size is mBarHeight dp, for example 20 × 1.5 = 30 px.
        textPaint.setTextSize((float) (mBarHeight * density));


        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context.getResources().getDisplayMetrics().heightPixels;

	    String manufacturer = null;
	    // Build.MANUFACTURER is read reflectively; if the lookup fails, manufacturer stays null
	    // and neither override below matches.
	    try {
			Field manuField = Build.class.getField("MANUFACTURER");
			manufacturer = (String)manuField.get(null);
		} catch (Exception e) {
			// field not available, manufacturer stays null
		}

	    // device specific dpi overrides
	    if ( "motorola".equals(manufacturer) && "DROIDX".equals(Build.MODEL) ) {
	    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	// A non-zero orientation means the display is rotated, so the divisors swap between
	    	// width and height; for example a width of 960 gives xdpi 960 / 3.75 = 256.
	    	if ( display.getOrientation() > 0) {
	    		xdpi = (float) (mScreenWidth/3.75);
	    		ydpi = (float) (mScreenHeight/2.1);
	    	} else {
 	    		xdpi = (float) (mScreenWidth/2.1);
	    		ydpi = (float) (mScreenHeight/3.75);
	    	}
		} else if ("motorola".equals(manufacturer) && "Droid".equals(Build.MODEL)) {
			// Fixed values for this model replace the display metrics.
			xdpi = 264;
    		ydpi = 264;
		}
        LOG.trace("ScaleBar init xdpi :{}" , xdpi);
    }

    /**
     * Bind the ScaleBar to a MapView object.
     * 
     * @param pMapView a mapview that the overlay will be bound to
     */
    public void setMapView(final MapView pMapView) {
    	mapView = pMapView;
    }

    /**
     * Set the minimum zoom level at which the scale bar is shown.
     *
     * @param aZoom the minimun zoom level.
     */
    public void setMinZoom(final int aZoom) {
    	// Below this zoom the bar is neither rebuilt nor drawn.
    	mMinZoomLevel = aZoom;
    }

    /**
     * Converted from dp like the initial width; takes effect at the next rebuild.
     */
    public void setLineWidth(float something) {
    	mLineWidth = (float) (something * density);
    }

    /**
     * Converted from dp; takes effect at the next rebuild.
     */
    public void setTextSize(float aTextSize) {
        textPaint.setTextSize((float) (aTextSize * density));
    }

    /**
     * Resetting mLastZoomLevel makes the next onDraw see a zoom change and rebuild with the new
     * units.
     */
    public void setImperialUnits() {
    	mImperialUnits = true;
    	mNauticalUnits = false;
        mLastZoomLevel = -1;
    }

    public void setNauticalUnits() {
    	mNauticalUnits = true;
    	mImperialUnits = false;
        mLastZoomLevel = -1;
    }

    /**
     * With both flags false, formatDistance produces metric output.
     */
    public void setNoUnits() {
    	mNauticalUnits = false;
    	mImperialUnits = false;
        mLastZoomLevel = -1;
    }

    public void setHorizontalEnabled(boolean aEnabled) {
    	mHorizontalEnabled = aEnabled;
    }

    public void setVerticalEnabled(boolean aEnabled) {
    	mVerticalEnabled = aEnabled;
    }


    /**
     * @return Paint used for scale line
     */
    public Paint getBarPaint() {
        return barPaint;
    }

    /**
     * Set the Paint that will be used to draw the Scale Bar lines
     * 
     * @param pBarPaint the Paint object to use
     */
    public void setBarPaint(final Paint pBarPaint) {
        // Rejecting null keeps updateScaleBar from drawing with a null paint.
        if(pBarPaint == null) {
            throw new IllegalArgumentException("pBarPaint argument cannot be null");
        }
        barPaint = pBarPaint;
    }

    /**
     * @return Paint the Paint used to draw the text
     */
    public Paint getTextPaint() { return textPaint; }

    /**
     * Set the Paint that will be used to draw the label next to the Scale bar
     * 
     * @param pTextPaint the Paint object to use
     */
    public void setTextPaint(final Paint pTextPaint) {
        if(pTextPaint == null) {
            throw new IllegalArgumentException("pTextPaint argument cannot be null");
        }
        textPaint = pTextPaint;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

	@Override
	protected void onDraw(final Canvas canvas) {
		if (mapView == null) {
			return;
        }

		int zoomLevel = mapView.getZoomLevel();
		if (zoomLevel < mMinZoomLevel) {
			return;
		}
		try {
			if (zoomLevel >= mMinZoomLevel) {

	    		final MapView.Projection projection = mapView.getProjection();

	    		if (projection == null) {
	    			return;
	    		}

				// Screen centre from display metrics, used for the latitude test.
				final IGeoPoint center = projection.fromPixels(mScreenWidth / 2, mScreenHeight / 2);
				// this allows to update the bar when latitude difference exceeds 1degree,
				// that needed to update distances for longitude (ie top and bottom have different scale)
				if ((zoomLevel != mLastZoomLevel) || (((int) (center.getLatitudeE6() / 1E6)) != ((int) (mLastLatitude / 1E6)))) {
					// Latitude is truncated to whole degrees, so moving from 51.2° to 51.9° keeps
					// 51 and skips the rebuild, while 52.1° triggers one; a zoom change also
					// triggers one.
					mLastZoomLevel = zoomLevel;
					mLastLatitude =  center.getLatitudeE6();
					updateScaleBar(mapView);
				}
			}
		} catch (Exception e) {
		}

		// Exceptions while sampling are ignored; the ImageView still draws the last bitmap that
		// updateScaleBar set.
		super.onDraw(canvas);

	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }

	// ===========================================================
	// METHODS
	// ===========================================================

	/**
	 * Updates the scale bar bitmap on specified map.
	 *
	 * @param aMap the {@link MapView} to update.
	 */
	public void updateScaleBar(final MapView aMap) {
		// Can also be called directly with any MapView; that map's projection is stored.
		if (aMap == null) {
			return;
		}

		mProjection = aMap.getProjection();

		if (mProjection == null) {
			return;
		}
		// Points half of xdpi either side of the centre, so the distance spans exactly the bar's
		// pixel length; distanceTo gives whole metres.
		final IGeoPoint left = mProjection.fromPixels(mScreenWidth / 2 - xdpi / 2, mScreenHeight / 2);
		final IGeoPoint right = mProjection.fromPixels(mScreenWidth / 2 + xdpi / 2, mScreenHeight / 2);
		final int horizMetersPerDpi = ((GeoPoint) left).distanceTo(right);

		// The same measurement over ydpi pixels, for the vertical bar.
		final IGeoPoint top = mProjection.fromPixels(mScreenWidth / 2, mScreenHeight / 2 - ydpi / 2);
		final IGeoPoint bottom = mProjection.fromPixels(mScreenWidth / 2, mScreenHeight / 2 + ydpi / 2);
		final int vertMetersPerDpi = ((GeoPoint) top).distanceTo(bottom);

		// The old bitmap is recycled before a new one is created, so only one is held at a time.
		if (bitmap != null) {
			canvas = null;
			bitmap.recycle(); // just to be sure the old one is freed
			bitmap = null;
		}

		String loc_string;
		Rect loc_bounds;
		loc_string = formatDistance(horizMetersPerDpi, mImperialUnits, mNauticalUnits);
		loc_bounds = new Rect();
		textPaint.getTextBounds(loc_string, 0, loc_string.length(), loc_bounds);
		String vert_loc_string = formatDistance(vertMetersPerDpi, mImperialUnits, mNauticalUnits);
		Rect vert_loc_bounds = new Rect();
		textPaint.getTextBounds(vert_loc_string, 0, vert_loc_string.length(), vert_loc_bounds);
		// With the horizontal bar, the width is xdpi plus one line width for its right tick;
		// without it, the width only has room for the rotated vertical label, 1.2 text heights
		// plus two lines. For example xdpi 240 and line width 3 give 243 px.
		int new_x = (int) (mHorizontalEnabled ? xdpi + mLineWidth : loc_bounds.height() * 1.2 + 2 * mLineWidth);
		int new_y = (int) (mVerticalEnabled ? ydpi + mLineWidth : vert_loc_bounds.height() * 1.2 + 2 * mLineWidth);
		LOG.trace("ScaleBar new bitmap. x :{} y :{}" , new_x,new_y);
		bitmap = Bitmap.createBitmap(new_x, new_y, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		// Clears the new bitmap to transparent, so only the bars and text show over the map.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		if (mHorizontalEnabled) {
			// A fifth of the text height is the gap between the bar and the label baseline.
			int textHeight = (int) (loc_bounds.height() / 5.0);

			// Top line across the bar, then the right end tick down to the label baseline; the
			// left tick is drawn only when the vertical bar does not already occupy the left edge.
			canvas.drawRect(0, 0, xdpi, mLineWidth, barPaint);
			canvas.drawRect(xdpi, 0, xdpi + mLineWidth, loc_bounds.height() + mLineWidth + textHeight, barPaint);
			if (!mVerticalEnabled) canvas.drawRect(0, 0, mLineWidth, loc_bounds.height() + mLineWidth + textHeight, barPaint);
			canvas.drawText(loc_string, xdpi / 2 - loc_bounds.width() / 2, loc_bounds.height() + mLineWidth + textHeight, textPaint);
		}
		if (mVerticalEnabled) {
			int textHeight = (int) (vert_loc_bounds.height() / 5.0);

			// Vertical bar down the left edge with a tick at its bottom, plus a top tick only when
			// no horizontal bar shares that corner.
			canvas.drawRect(0, 0, mLineWidth, ydpi, barPaint);
			canvas.drawRect(0, ydpi, vert_loc_bounds.height() + mLineWidth + textHeight, ydpi
					+ mLineWidth, barPaint);
			if (!mHorizontalEnabled) {
				canvas.drawRect(0, 0, vert_loc_bounds.height() + mLineWidth + textHeight, mLineWidth,barPaint);
			}
			// Rotating the canvas -90° about this point makes the label read bottom to top beside
			// the bar, centred on its length.
			float rotateX = vert_loc_bounds.height() + mLineWidth + textHeight;
			float rotateY = (float) (ydpi / 2 + vert_loc_bounds.width() / 2);
			canvas.rotate(-90, rotateX, rotateY);
			canvas.drawText(vert_loc_string, rotateX, rotateY + textHeight, textPaint);

		}

		setImageBitmap(bitmap);
	}

	protected String formatDistance(final int meters, final boolean aImperialUnits, final boolean aNauticalUnits) {
		String result;
		// The branch follows the unit fields: imperial is checked before nautical, and metric is
		// the fallback.
		if (this.mImperialUnits) {
			// 8046.72 m is 5 miles: from there whole miles are shown, from 0.2 miles truncated
			// tenths, below that feet. For example 1000 m gives 6.21, truncated to 0.6 miles.
			if (meters >= 8046.72) {
				final int miles = (int) (meters / 1609.344);
		        result = context.getString(R.string.unit_format_miles, miles);
			} else if (meters >= 321.8688) {
				final double miles = ((int) (meters / 160.9344)) / 10.0;
		        result = context.getString(R.string.unit_format_miles, miles);
			} else {
				final int feet = (int) (3.2808399 * meters);
		        result = context.getString(R.string.unit_format_feet, feet);
			}
		}

		else if (mNauticalUnits) {
			// 9260 m is 5 nautical miles and 370.4 m is 0.2; shorter distances fall back to feet.
			if (meters >= 9260.0) {
				final int nauticalMiles = (int) (meters / 1852.0);
		        result = context.getString(R.string.unit_format_nautical, nauticalMiles);
			} else if (meters >= 370.4) {
				final double nauticalMiles = ((int) (meters / 185.2)) / 10.0;
		        result = context.getString(R.string.unit_format_nautical, nauticalMiles);
			} else {
				final int feet = (int) (3.2808399 * meters);
		        result = context.getString(R.string.unit_format_feet, feet);
			}
		} else {
			// 5000 m and above shows whole km, 200 m and above truncated tenths (1234 m gives 1.2
			// km), and anything below that shows metres.
			if (meters >= 5000) {
				final int km = (meters / 1000);
		        result = context.getString(R.string.unit_format_kilometers, km);
			} else if (meters >= 200) {
				final double km = ((int) (meters / 100.0)) / 10.0;
		        result = context.getString(R.string.unit_format_kilometers, km);
			} else {
		        result = context.getString(R.string.unit_format_meters, meters);
			}
		}

        return result;
	}

}
