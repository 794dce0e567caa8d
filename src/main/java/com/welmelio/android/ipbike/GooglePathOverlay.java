/*
 * Draws a recorded track on a Google map as one stroked line and skips the parts that fall outside
 * the visible map. Points arrive through addPoint as latitude/longitude pairs in microdegrees and
 * stay until clear replaces the list. Nothing is drawn until setDrawing(true) has been called and
 * at least two points exist. draw then walks the points from the newest back to the oldest and
 * projects them into one Path that is reused on every frame.
 */
package com.welmelio.android.ipbike;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class GooglePathOverlay extends Overlay {

   protected ArrayList<GeoPoint> points;
   protected int pointCount;
   protected Paint paint;
   /**
    * Gate for draw: it is false from construction until setDrawing(true) is called.
    */
   protected boolean drawing ;

   public GooglePathOverlay(int color) {
      paint = new Paint();
      drawing = false;
      path = new Path();
      startPixel = new Point();
      pixel = new Point();
      bounds =  new Rect();
      paint.setColor(color);
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.STROKE);
      clear();
   }

   public Paint getPaint() {
      return paint;
   }

   public void clear() {
      points = new ArrayList<GeoPoint>();
      pointCount = 0;
   }

   public void addPoint(int latitudeE6,int longitudeE6) {
      GeoPoint aPoint = new GeoPoint(latitudeE6,longitudeE6);
      points.add(aPoint);
   }

   public int getPointCount() {
      return points.size();
   }

   // Reused between draws to save allocations.
   private final Path path;
   private final Point startPixel, pixel;
   private final Rect bounds;

   @Override
   public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      try {
         // Runs only on the non-shadow pass, so the line is drawn once per frame.
         if ((shadow == false) && drawing && (points.size() >= 2)) {
         Projection projection = mapView.getProjection();
         int size = points.size();

         GeoPoint gp1;
         GeoPoint gp2 = points.get(size - 1);

         // The two screen corners give the visible area in microdegrees; rect holds longitude as x
         // and latitude as y, and union widens it from one corner to cover both.
         GeoPoint gpBottomRight = projection.fromPixels(0, 0);
         GeoPoint gpTopLeft = projection.fromPixels(mapView.getWidth(), mapView.getHeight());

         Rect rect = new Rect(gpBottomRight.getLongitudeE6(),
               gpBottomRight.getLatitudeE6(), gpBottomRight.getLongitudeE6(),
               gpBottomRight.getLatitudeE6());
         rect.union(gpTopLeft.getLongitudeE6(), gpTopLeft.getLatitudeE6());

         // rewind empties the path but keeps its storage for the next frame.
         path.rewind();

         // last pixel added to the path, null while outside the visible part of the map
         Point lastPixel = null;
         // bounds spans every point since the last drawn one, so a segment that crosses the screen
         // counts as visible even when both of its ends are off it.
         bounds.set(gp2.getLongitudeE6(), gp2.getLatitudeE6(), gp2
               .getLongitudeE6(), gp2.getLatitudeE6());
         for (int i = size - 2; i >= 0; i--) {

            gp1 = gp2;
            gp2 = points.get(i);
            bounds.union(gp2.getLongitudeE6(), gp2.getLatitudeE6());
            // When a segment's box misses the screen, the next visible segment starts a new
            // subpath with moveTo, so no line is drawn across the gap.
            if (!Rect.intersects(rect, bounds)) {

               // we are outside of visible part of map
               lastPixel = null;
               continue;
            } else if (lastPixel == null) {
               // we are back on visible part of map
               // start the path again from the previous point
               lastPixel = projection.toPixels(gp1, startPixel);
               path.moveTo(lastPixel.x, lastPixel.y);
            }

            projection.toPixels(gp2, pixel);

            int dx = (pixel.x - lastPixel.x);
            int dy = (pixel.y - lastPixel.y);

            // Example: a step of dx 1, dy 0 sums to 1 and is skipped, while dx 1, dy 1 sums to 2
            // and is drawn; resetting gp2 to gp1 makes the next segment start from the last drawn
            // point, and bounds keeps growing.
            if ((Math.abs(dx) + Math.abs(dy)) <= 1) {
               // skip this point, too close to previous point
               gp2 = gp1;
               continue;
            }

            // lastPixel is the startPixel object (toPixels returns the point it fills), so copying
            // into it moves the path origin without allocating.
            lastPixel.x = pixel.x;
            lastPixel.y = pixel.y;

            // Shrink bounds back to the point just drawn, so the next box covers only the next
            // segment.
            bounds.set(gp2.getLongitudeE6(), gp2.getLatitudeE6(), gp2
                  .getLongitudeE6(), gp2.getLatitudeE6());
            path.lineTo(pixel.x, pixel.y);
         }
         canvas.drawPath(path, paint);
         } // if (shadow == false)
      } catch (Exception e) {
      }
   }

   public void setDrawing(boolean draw) {
      drawing = draw;
   }
}
