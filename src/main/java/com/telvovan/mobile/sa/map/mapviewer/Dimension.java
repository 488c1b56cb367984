package com.telvovan.mobile.sa.map.mapviewer;

/**
 * A width and height, here the size of the map in tiles.
 */
public class Dimension {
    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
