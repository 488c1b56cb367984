package com.telvovan.mobile.sa.map.mapviewer.wms;

import com.telvovan.mobile.sa.map.mapviewer.DefaultTileFactory;
import com.telvovan.mobile.sa.map.mapviewer.TileFactoryInfo;

/**
 * Tiles from a WMS server. Its zoom z is TileFactoryOverlay's 19 - Maps zoom, so the world at z,
 * tileSize * 2^(T - z) pixels, must equal the Maps v1 world 256 * 2^(18 - z): T = 26 - log2(tileSize)
 * (17 for 512-pixel tiles).
 */
public class WMSTileFactory extends DefaultTileFactory {
    public WMSTileFactory(final WMSService wms, final int tileSize) {
        super(new TileFactoryInfo(0, totalMapZoom(tileSize), totalMapZoom(tileSize), tileSize, true, true, "", "x", "y", "zoom") {
            @Override
            public String getTileUrl(int x, int y, int zoom) {
                // tiles counted from the top-left corner become tiles counted from the centre, y to the north
                int zz = totalMapZoom(tileSize) - zoom;
                int half = (1 << zz) / 2;
                return wms.toWMSURL(x - half, half - 1 - y, zz, tileSize);
            }
        });
    }

    private static int totalMapZoom(int tileSize) {
        return 26 - Integer.numberOfTrailingZeros(tileSize);
    }
}
