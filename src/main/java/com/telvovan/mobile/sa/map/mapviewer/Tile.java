package com.telvovan.mobile.sa.map.mapviewer;

import android.graphics.Bitmap;

/**
 * One map tile: its numbers, its URL (null for a tile off the map) and, once loaded, its image.
 */
public class Tile {
    private final int x;
    private final int y;
    private final int zoom;
    private final String url;
    private volatile Bitmap image = null;

    public Tile(int x, int y, int zoom, String url) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.url = url;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    String getURL() {
        return url;
    }

    public boolean isLoaded() {
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }
}
