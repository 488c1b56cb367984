/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the levels of a tile pyramid, each halving the tile delta of the one before. Reads the
 * gov.nasa.worldwind.avkey.* values LevelZeroTileDelta, Sector and NumLevels (required),
 * NumEmptyLevels, TileOrigin, TileWidth and TileHeight.
 */
package gov.nasa.worldwind.util;

import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;

public class LevelSet {
    protected final Sector sector;
    protected final LatLon tileOrigin;
    protected final Level[] levels;

    public LevelSet(AVList params) {
        LatLon delta = (LatLon) required(params, "LevelZeroTileDelta");
        this.sector = (Sector) required(params, "Sector");
        int numLevels = (Integer) required(params, "NumLevels");
        Object numEmpty = params.getValue("gov.nasa.worldwind.avkey.NumEmptyLevels");
        Object origin = params.getValue("gov.nasa.worldwind.avkey.TileOrigin");
        Object w = params.getValue("gov.nasa.worldwind.avkey.TileWidth");
        Object h = params.getValue("gov.nasa.worldwind.avkey.TileHeight");
        this.tileOrigin = origin != null ? (LatLon) origin : LatLon.fromDegrees(-90, -180);
        this.levels = new Level[numLevels];
        for (int i = 0; i < numLevels; i++) {
            double f = Math.pow(2, i);
            levels[i] = new Level(i,
                LatLon.fromDegrees(delta.latitude.degrees / f, delta.longitude.degrees / f),
                w != null ? (Integer) w : 512, h != null ? (Integer) h : 512,
                numEmpty != null && i < (Integer) numEmpty);
        }
    }

    protected static Object required(AVList params, String name) {
        Object v = params.getValue("gov.nasa.worldwind.avkey." + name);
        if (v == null) {
            String message = Logging.getMessage("nullValue." + name + "IsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }
        return v;
    }

    public Sector getSector() {
        return sector;
    }

    public LatLon getTileOrigin() {
        return tileOrigin;
    }

    public int getNumLevels() {
        return levels.length;
    }

    public Level getLevel(int levelNumber) {
        return levelNumber >= 0 && levelNumber < levels.length ? levels[levelNumber] : null;
    }

    /** The finest level, or null when the sector lies outside this level set. */
    public Level getLastLevel(Sector sector) {
        return sector.intersects(this.sector) ? levels[levels.length - 1] : null;
    }
}
