/*
 * Centres a Robolectric MapView on a position, adds one power reading a small step away from it to
 * a PowerTrailOverlay, and draws the overlay onto a Canvas whose drawRect override keeps the
 * rectangle it is given. It then projects the reading's own position to pixels and checks that the
 * rectangle contains that pixel. The three calls in cellCoversItsSamples use positive and negative
 * latitudes and longitudes.
 */
package com.telvovan.mobile.sa.map;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trail's square for a reading covers the place the reading was taken, in every hemisphere. */
@RunWith(RobolectricTestRunner.class)
public class PowerTrailTest {

    static void assertCellCoversSample(double lat, double lon) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(activity, "key");
        // GeoPoint takes microdegrees, so degrees are scaled by 1e6 and rounded; for example 48.85
        // becomes 48850000.
        map.getController().setCenter(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6)));
        map.getController().zoomToSpan(0, 0);
        PowerTrailOverlay trail = new PowerTrailOverlay();
        // half a grid step past the corner of the cell, away from zero
        double sampleLat = lat + (lat < 0 ? -0.000005 : 0.000005), sampleLon = lon + (lon < 0 ? -0.000005 : 0.000005);
        trail.addSample(sampleLat, sampleLon, -60f);
        final RectF[] drawn = new RectF[1];
        trail.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // The rectangle is copied so the check does not depend on what the overlay later
                // does with its own RectF. Only the last drawRect call is kept, and a single
                // reading is expected to give a single cell.
                drawn[0] = new RectF(rect);
                // sort() swaps edges so that left <= right and top <= bottom; RectF.contains is
                // false for an inverted rectangle, which a cell with its top edge at a larger
                // pixel y would be.
                drawn[0].sort();
            }
        }, map, false);
        // The sample goes through the same microdegree rounding as the centre. Passing null to
        // toPixels makes the projection return a new Point.
        Point at = map.getProjection().toPixels(new GeoPoint((int) Math.round(sampleLat * 1e6), (int) Math.round(sampleLon * 1e6)), null);
        // On failure the message shows both the rectangle and the point.
        assertTrue(drawn[0] + " " + at, drawn[0].contains(at.x, at.y));
    }

    @Test
    public void cellCoversItsSamples() {
        assertCellCoversSample(48.85, 2.35);
        assertCellCoversSample(-33.86, 151.2);
        assertCellCoversSample(38.8895, -77.0353);
    }
}
