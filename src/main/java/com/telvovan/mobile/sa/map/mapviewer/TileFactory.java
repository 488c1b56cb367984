package com.telvovan.mobile.sa.map.mapviewer;

import android.graphics.PointF;

/**
 * Turns positions into pixels of the Mercator world bitmap and back, and hands out its tiles.
 */
public abstract class TileFactory {
    private final TileFactoryInfo info;

    protected TileFactory(TileFactoryInfo info) {
        this.info = info;
    }

    public TileFactoryInfo getInfo() {
        return info;
    }

    public int getTileSize(int zoom) {
        return info.getTileSize(zoom);
    }

    /** The map size in tiles: as many rows as columns. */
    public Dimension getMapSize(int zoom) {
        int tiles = info.getMapWidthInTilesAtZoom(zoom);
        return new Dimension(tiles, tiles);
    }

    public PointF geoToPixel(GeoPosition c, int zoom) {
        PointF center = info.getMapCenterInPixelsAtZoom(zoom);
        double x = center.x + c.getLongitude() * info.getLongitudeDegreeWidthInPixels(zoom);
        double e = Math.sin(Math.toRadians(c.getLatitude()));
        e = Math.max(-0.9999, Math.min(0.9999, e));
        double y = center.y - 0.5 * Math.log((1 + e) / (1 - e)) * info.getLongitudeRadianWidthInPixels(zoom);
        return new PointF((float) x, (float) y);
    }

    public GeoPosition pixelToGeo(PointF pixel, int zoom) {
        PointF center = info.getMapCenterInPixelsAtZoom(zoom);
        double lon = (pixel.x - center.x) / info.getLongitudeDegreeWidthInPixels(zoom);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((pixel.y - center.y) / -info.getLongitudeRadianWidthInPixels(zoom))) - Math.PI / 2);
        return new GeoPosition(lat, lon);
    }

    public abstract Tile getTile(int x, int y, int zoom);
}
