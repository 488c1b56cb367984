package com.telvovan.mobile.sa.map.mapviewer.wms;

import com.telvovan.mobile.sa.map.mapviewer.util.MercatorUtils;

/**
 * A WMS server and layer. toWMSURL gives the GetMap URL of tile (x, y) at a zoom whose world is
 * tileSize * 2^zoom pixels wide; x and y count from the map centre, y to the north, so tile (x, y)
 * spans x*tileSize..(x+1)*tileSize and y*tileSize..(y+1)*tileSize from the equator and the prime
 * meridian.
 */
public class WMSService {
    private final String baseUrl;
    private final String layer;

    public WMSService(String baseUrl, String layer) {
        this.baseUrl = baseUrl;
        this.layer = layer;
    }

    public String toWMSURL(int x, int y, int zoom, int tileSize) {
        double radius = widthOfWorldInPixels(zoom, tileSize) / (Math.PI * 2);
        String bbox = MercatorUtils.xToLong(x * tileSize, radius) + "," + MercatorUtils.yToLat(y * tileSize, radius) + ","
                + MercatorUtils.xToLong((x + 1) * tileSize, radius) + "," + MercatorUtils.yToLat((y + 1) * tileSize, radius);
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + "service=WMS&request=GetMap&version=1.1.1&srs=EPSG:4326"
                + "&layers=" + layer + "&styles=&format=image/png&bbox=" + bbox + "&width=" + tileSize + "&height=" + tileSize;
    }

    protected int widthOfWorldInPixels(int zoom, int tileSize) {
        return tileSize * (1 << zoom);
    }
}
