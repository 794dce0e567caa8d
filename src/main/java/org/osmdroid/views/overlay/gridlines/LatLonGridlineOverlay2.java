/*
 * Draws a latitude/longitude grid over an osmdroid map, with the spacing picked from the zoom
 * level and multiplied by scale. draw starts at the grid line nearest the view center and walks
 * outward in both directions for each axis. It projects each grid coordinate to pixels and stops
 * once a line falls outside the circle that encloses the view's diagonal. Lines are drawn in a
 * first pass and boxed, rotated text labels in a second, using the paints set up in the
 * constructor. The shared geoPoint and screenPoint objects are overwritten for every grid point.
 */
package org.osmdroid.views.overlay.gridlines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import java.text.DecimalFormat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.LinearRing;
import org.osmdroid.views.overlay.Overlay;

public class LatLonGridlineOverlay2 extends Overlay {

	// ===========================================================
	// Fields
	// ===========================================================

	protected DecimalFormat formatter = new DecimalFormat("#.#####");
	/**
	 * Multiplies both grid spacings, so 2.0 doubles the distance between lines at every zoom
	 * level.
	 */
	protected float scale=1.0f;
	protected Paint linePaint = new Paint();
	protected Paint fillPaint = new Paint();
	protected Paint labelPaint = new Paint();

	/**
	 * Scratch objects reused for each grid point that is projected, so their contents only hold
	 * the latest step.
	 */
	protected GeoPoint geoPoint = new GeoPoint(0.0, 0.0);
	protected Point screenPoint = new Point();

	// ===========================================================
	// Constructors
	// ===========================================================

	public LatLonGridlineOverlay2()
	{
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);

		fillPaint.setStyle(Paint.Style.FILL);

		labelPaint.setAntiAlias(true);
		// Labels get white bold stroke text drawn over a black filled box from fillPaint, so they
		// stay readable over any map tile.
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		linePaint.setColor(Color.BLACK);
		labelPaint.setColor(Color.WHITE);
		fillPaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(1);
		labelPaint.setTextSize(32);

	}

	// snaps to the grid and keeps the result within the latitude limits of the tile system
	private static double snapToGrid(double value, double gridSize)
	{
		// For example, snapToGrid(84.9, 30) rounds 2.83 to 3, giving 90, which is above the limit,
		// so one grid step is taken off and the result is 60.
		double newValue = Math.round(value/gridSize)*gridSize;
		while (newValue > 85.05112877980658)
			newValue -= gridSize;
		while (newValue < -85.05112877980658)
			newValue += gridSize;
		return newValue;
	}

	@Override
	public final void draw(final Canvas canvas, final Projection projection) {

		// When disabled, nothing is drawn at all.
		if (!isEnabled()) {
			return;
		}

		// get grid size steps based on zoom level

		double gridSizeLat;
		// The zoom level is cut down to a whole number, so a fractional zoom uses the spacing of
		// the level below it. Levels above 28 fall to the default case, and from zoom 7 on each
		// level halves the spacing.
		final int zoom = (int)projection.getZoomLevel();
		switch (zoom) {
			case 0:
			case 1:
				gridSizeLat = 30.0;
				break;
			case 2:
				gridSizeLat = 15.0;
				break;
			case 3:
				gridSizeLat = 9.0;
				break;
			case 4:
				gridSizeLat = 6.0;
				break;
			case 5:
				gridSizeLat = 3.0;
				break;
			case 6:
				gridSizeLat = 2.0;
				break;
			case 7:
				gridSizeLat = 1.0;
				break;
			case 8:
				gridSizeLat = 0.5;
				break;
			case 9:
				gridSizeLat = 0.25;
				break;
			case 10:
				gridSizeLat = 0.1;
				break;
			case 11:
				gridSizeLat = 0.05;
				break;
			case 12:
				gridSizeLat = 0.025;
				break;
			case 13:
				gridSizeLat = 0.0125;
				break;
			case 14:
				gridSizeLat = 0.00625;
				break;
			case 15:
				gridSizeLat = 0.003125;
				break;
			case 16:
				gridSizeLat = 0.0015625;
				break;
			case 17:
				gridSizeLat = 0.00078125;
				break;
			case 18:
				gridSizeLat = 0.000390625;
				break;
			case 19:
				gridSizeLat = 0.0001953125;
				break;
			case 20:
				gridSizeLat = 9.765625E-5;
				break;
			case 21:
				gridSizeLat = 4.8828125E-5;
				break;
			case 22:
				gridSizeLat = 2.44140625E-5;
				break;
			case 23:
				gridSizeLat = 1.220703125E-5;
				break;
			case 24:
				gridSizeLat =  6.103515625E-6;
				break;
			case 25:
				gridSizeLat =  3.0517578125E-6;
				break;
			case 26:
				gridSizeLat =  1.52587890625E-6;
				break;
			case 27:
				gridSizeLat =  7.62939453125E-7;
				break;
			case 28:
				gridSizeLat =  3.814697265625E-7;
				break;
			default:
				gridSizeLat =  1.9073486328125E-7;
				break;
		}

		double gridSizeLon = gridSizeLat*scale;
		gridSizeLat = gridSizeLat*scale;

		GeoPoint center = projection.getCurrentCenter();
		// For example, a center longitude of 10.37 with a 1.0 grid rounds to 10.0. Longitude needs
		// no clamping here, unlike latitude.
		double firstGridLon =  gridSizeLon  * Math.round(center.getLongitude()/gridSizeLon);
		double firstGridLat = snapToGrid(center.getLatitude(), gridSizeLat);

		double mapScale = projection.getWorldMapSize();
		float width = projection.getWidth();
		float widthHalf = (float)(width/2.0);
		float height = projection.getHeight();
		float heightHalf = (float)(height/2.0);
		// Lines are extended by the full diagonal each way, so they still cross the whole view at
		// any rotation.
		float diagonal = (float)Math.sqrt(width*width+height*height);
		double halfDiagonal = diagonal/2.0f;
		double halfDiagonalSquared = halfDiagonal*halfDiagonal;


		float latTextOffsetX = width/5.0f;
		float latTextOffsetY = height/5.0f;
		String text;

		float labelDescent = labelPaint.descent() + 0.5f;
		// The label box height is ascent plus descent, each rounded up by half a pixel.
		float labelTextHeight = (-labelPaint.ascent() + 0.5f) + labelDescent;

		for (int pass = 0; pass <= 1; ++pass) {

			// First pass draws the lines, second pass draws the labels on top of them
			for (int dim = 0; dim <=1; ++dim) { // 0 = Lat 1 = Lon

				// Counters the map orientation, and longitude labels get an extra 90 degrees so
				// their text runs along the vertical lines.
				float rot = (float)(-projection.getOrientation()+(dim==0?0:90));
				for (int dir = 0; dir <=1; ++dir) { // 0 = increasing 1 = decreasing

					// draw horizontal/vertical grid lines
					// start at center and traverse outward to ensure grid lines up on Lat/Lon = 0
					double offset = (dir == 0) ? gridSizeLat : -gridSizeLat;
					// x carries the previous line's screen coordinate on the stepping axis and
					// starts at the view center.
					int x = (dim == 0) ? Math.round(heightHalf) : Math.round(widthHalf);
					double lat= firstGridLat;
					double lon = firstGridLon;
					boolean bOnScreen = true;
					int screenStep = 0;
					while (bOnScreen) {

						// step through lat/longs
						if (screenStep > 0) {
							if (dim == 1) {
								lon += offset;
								// wrap longitude into -180..180
								while (lon < -180.0) {
									lon += 360.0;
								}
								while (lon > 180.0) {
									lon -= 360.0;
								}
							} else {
								lat += offset;
								// wrap latitude to the other limit of the tile system
								if (lat > 85.05112877980658) {
									// Stepping past a pole limit jumps to the grid line nearest
									// the opposite limit. For example, with a 30 grid, -85.05
									// snaps to -90, which is out of range, so the walk continues
									// at -60.
									lat = snapToGrid(-85.05112877980658,gridSizeLat);
								} else if (lat < -85.05112877980658) {
									lat = snapToGrid(85.05112877980658,gridSizeLat);

								}
							}
						}
						geoPoint.setCoords(lat, lon);
						projection.toPixels(geoPoint, screenPoint);
						if (dim == 0) {
							// The projected value is matched against the previous line, given the
							// world size in pixels.
							screenPoint.y = (int) Math.round(LinearRing.getCloserValue(x, screenPoint.y, mapScale));
							if (screenStep > 0) {
								// keep the line on the stepping side of the previous one
								if (offset < 0.0D) {
									// These loops shift the line by whole world heights so that
									// each line stays on the stepping side of the previous one,
									// which keeps the walk moving in one direction.
									while (screenPoint.y < x) {
										screenPoint.y = (int)( (double)screenPoint.y + mapScale);
									}
								} else {
									while (screenPoint.y > x) {
										screenPoint.y = (int)( (double)screenPoint.y - mapScale);
									}
								}
							}
							x = screenPoint.y;
						} else {
							x = (int) Math.round(LinearRing.getCloserValue( x, screenPoint.x, mapScale));
							screenPoint.x =x;
						}
						// Step 0 of the decreasing walk is the same center line the increasing
						// walk already drew, so it is skipped, but the loop still goes on.
						if (!((0 == screenStep) && (1 == dir))) {

							// line end points reach across the whole rotated view
							float lineStartX;
							float lineStartY;
							float lineEndX;
							float lineEndY;
							double distanceSquared;
							if (dim == 0) {
								lineStartY = screenPoint.y;
								lineEndY = lineStartY;
								lineStartX = widthHalf - diagonal;
								lineEndX = widthHalf + diagonal;
								distanceSquared = (lineStartY - heightHalf) * (lineStartY - heightHalf);
							} else {
								lineStartX = screenPoint.x;
								lineEndX = lineStartX;
								lineStartY = heightHalf - diagonal;
								lineEndY = heightHalf + diagonal;
								distanceSquared = (lineStartX - widthHalf) * (lineStartX - widthHalf);
							}
							// The walk ends when a line lies farther from the center than half the
							// diagonal. For a 1080x1920 view, the half diagonal is about 1101, so
							// a latitude line at y=2100 (1140 from center) stops it.
							bOnScreen = distanceSquared <= halfDiagonalSquared?true:false;

							if (bOnScreen) {
								if (pass == 0) {
									canvas.drawLine(lineStartX,lineStartY,lineEndX,lineEndY, linePaint);
								} else {
									// draw lat/long labels
									double val = (dim == 0) ? lat : lon;
									text = formatter.format(val);
									// Zero gets no hemisphere letter, positive values get N or E,
									// and negative values get S or W.
									if (val == 0.0) {
										// no hemisphere suffix on zero
									} else if (val > 0.0) {
										text += (dim == 0) ? "N" : "E";
									} else {
										text += (dim == 0) ? "S" : "W";
									}
									float posX = lineStartX;
									float posY = lineStartY;
									if (0 == dim) {
										// Latitude labels sit at a fixed x of one fifth of the
										// width, and longitude labels at a fixed y four fifths
										// down the view.
										posX = latTextOffsetX;
									} else {
										posY = height - latTextOffsetY;
									}
									float labelTextWidth = 0.5F+labelPaint.measureText(text);

									if (rot != 0.0f) {
										canvas.save();
										canvas.rotate(rot,posX,posY);
									}
									canvas.drawRect( posX - (labelTextWidth/2) , posY - (labelTextHeight/2) ,
											posX + (labelTextWidth/2) , posY + (labelTextHeight/2), fillPaint );
									// The baseline is placed so that the text sits vertically
									// centered in the filled box.
									canvas.drawText( text, posX, posY + (labelTextHeight/2) - labelDescent, labelPaint);
									if (rot != 0.0f) {
										canvas.restore();
									}
								}
							}
						}
						++screenStep;
					}
				}

			}
		}
	}


}
