/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * one resolution level of a tiled image pyramid.
 */
package gov.nasa.worldwind.util;

import gov.nasa.worldwind.geom.LatLon;

public class Level {
    protected final int levelNumber, tileWidth, tileHeight;
    protected final LatLon tileDelta;
    protected final boolean empty;

    public Level(int levelNumber, LatLon tileDelta, int tileWidth, int tileHeight, boolean empty) {
        this.levelNumber = levelNumber;
        this.tileDelta = tileDelta;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.empty = empty;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public LatLon getTileDelta() {
        return tileDelta;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public boolean isEmpty() {
        return empty;
    }
}
