package com.telvovan.mobile.sa.map.mapviewer;

import android.graphics.PointF;

/**
 * Describes a tile set. Zoom 0 is the most detailed level: at zoom z the world is
 * tileSize * 2^(totalMapZoom - z) pixels wide and as many tiles wide as 2^(totalMapZoom - z).
 */
public class TileFactoryInfo {
    private final int tileSize;
    private final boolean yt2b;

    protected String baseURL;
    private final String xparam;
    private final String yparam;
    private final String zparam;

    private final double[] longitudeDegreeWidthInPixels;
    private final double[] longitudeRadianWidthInPixels;
    private final PointF[] mapCenterInPixelsAtZoom;
    private final int[] mapWidthInTilesAtZoom;

    /**
     * @param minimumZoomLevel and maximumZoomLevel are not read: callers pick the zoom
     * @param xr2l true if tile x numbers run left to right (the only order the factories use)
     * @param yt2b true if tile y numbers run top to bottom; otherwise the default URL counts them from the bottom
     */
    public TileFactoryInfo(int minimumZoomLevel, int maximumZoomLevel, int totalMapZoom, int tileSize,
            boolean xr2l, boolean yt2b, String baseURL, String xparam, String yparam, String zparam) {
        this.tileSize = tileSize;
        this.yt2b = yt2b;
        this.baseURL = baseURL;
        this.xparam = xparam;
        this.yparam = yparam;
        this.zparam = zparam;

        longitudeDegreeWidthInPixels = new double[totalMapZoom + 1];
        longitudeRadianWidthInPixels = new double[totalMapZoom + 1];
        mapCenterInPixelsAtZoom = new PointF[totalMapZoom + 1];
        mapWidthInTilesAtZoom = new int[totalMapZoom + 1];
        for (int z = 0; z <= totalMapZoom; z++) {
            double width = (double) tileSize * (1L << (totalMapZoom - z));
            longitudeDegreeWidthInPixels[z] = width / 360.0;
            longitudeRadianWidthInPixels[z] = width / (2.0 * Math.PI);
            mapCenterInPixelsAtZoom[z] = new PointF((float) (width / 2), (float) (width / 2));
            mapWidthInTilesAtZoom[z] = 1 << (totalMapZoom - z);
        }
    }

    public int getTileSize(int zoom) {
        return tileSize;
    }

    public double getLongitudeDegreeWidthInPixels(int zoom) {
        return longitudeDegreeWidthInPixels[zoom];
    }

    public double getLongitudeRadianWidthInPixels(int zoom) {
        return longitudeRadianWidthInPixels[zoom];
    }

    public PointF getMapCenterInPixelsAtZoom(int zoom) {
        return mapCenterInPixelsAtZoom[zoom];
    }

    public int getMapWidthInTilesAtZoom(int zoom) {
        return mapWidthInTilesAtZoom[zoom];
    }

    public String getTileUrl(int x, int y, int zoom) {
        if (!yt2b)
            y = mapWidthInTilesAtZoom[zoom] - 1 - y;
        return baseURL + "&" + xparam + "=" + x + "&" + yparam + "=" + y + "&" + zparam + "=" + zoom;
    }
}
