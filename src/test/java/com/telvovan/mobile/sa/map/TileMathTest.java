package com.telvovan.mobile.sa.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.telvovan.mobile.sa.map.mapviewer.GeoPosition;
import com.telvovan.mobile.sa.map.mapviewer.TileFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The imagery overlay's tile math: its pixels have the Maps v1 scale at the mapped zoom, and the
 * WMS URL of the tile holding a position asks for a box around that position.
 */
@RunWith(RobolectricTestRunner.class)
public class TileMathTest {
    static final double LAT = 38.8895, LON = -77.0353;

    @Test
    public void tilesLineUpWithTheMapAndAskForTheirOwnBox() {
        TileFactoryOverlay overlay = TileFactoryOverlay.createUSDANAIP();
        TileFactory f = overlay.getTileFactory();
        int mapsZoom = 17;
        int z = overlay.googleMapToViewerZoom(mapsZoom);

        // Maps v1 draws the world 256 * 2^(zoom-1) pixels wide: the tiles must use the same scale
        double world = 256.0 * (1 << (mapsZoom - 1));
        PointF fa = f.geoToPixel(new GeoPosition(LAT, LON), z);
        PointF fb = f.geoToPixel(new GeoPosition(LAT + 0.01, LON + 0.01), z);
        assertEquals(0.01 / 360 * world, fb.x - fa.x, 2);
        assertEquals(-world / (2 * Math.PI) * (mercator(LAT + 0.01) - mercator(LAT)), fb.y - fa.y, 2);

        GeoPosition back = f.pixelToGeo(fa, z);
        assertEquals(LAT, back.getLatitude(), 3e-5);
        assertEquals(LON, back.getLongitude(), 3e-5);

        int size = f.getTileSize(z);
        String url = f.getInfo().getTileUrl((int) (fa.x / size), (int) (fa.y / size), z);
        String[] bbox = url.substring(url.indexOf("&bbox=") + 6).split(",");
        double minLon = Double.parseDouble(bbox[0]), minLat = Double.parseDouble(bbox[1]);
        double maxLon = Double.parseDouble(bbox[2]), maxLat = Double.parseDouble(bbox[3]);
        assertTrue(url, minLon <= LON && LON < maxLon && minLat <= LAT && LAT < maxLat);
        // a tile is 512 pixels of a world 256 * 2^16 pixels wide
        assertEquals(360.0 * 512 / (256 << 16), maxLon - minLon, 1e-9);
        assertTrue(url, url.startsWith("http://isse.cr.usgs.gov/") && url.contains("&width=512&height=512"));
    }

    static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }
}
