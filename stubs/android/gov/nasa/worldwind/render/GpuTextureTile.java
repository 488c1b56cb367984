/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a tile of a level, whose texture is made from its texture data on first bind and kept in the
 * memory cache.
 */
package gov.nasa.worldwind.render;

import gov.nasa.worldwind.cache.MemoryCache;
import gov.nasa.worldwind.geom.Extent;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.Level;

/**
 * The texture is cached under the tile itself in the cache given at construction, and bind makes
 * it from the texture data only on a miss, reporting false when neither is there.
 */
public class GpuTextureTile implements SurfaceTile {
    protected final Sector sector;
    protected final Level level;
    protected final int row, column;
    protected final MemoryCache cache;
    protected final BasicGpuTextureFactory factory;
    protected GpuTextureData textureData;
    protected Extent extent;
    protected Vec4[] referencePoints;

    public GpuTextureTile(Sector sector, Level level, int row, int column, MemoryCache cache,
        BasicGpuTextureFactory factory) {
        this.sector = sector;
        this.level = level;
        this.row = row;
        this.column = column;
        this.cache = cache;
        this.factory = factory;
    }

    public Sector getSector() {
        return sector;
    }

    public Level getLevel() {
        return level;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public void setTextureData(GpuTextureData textureData) {
        this.textureData = textureData;
    }

    public Extent getExtent() {
        return extent;
    }

    public void setExtent(Extent extent) {
        this.extent = extent;
    }

    public Vec4[] getReferencePoints() {
        return referencePoints;
    }

    public void setReferencePoints(Vec4[] referencePoints) {
        this.referencePoints = referencePoints;
    }

    public boolean bind(DrawContext dc) {
        GpuTexture texture = (GpuTexture) cache.getObject(this);
        if (texture == null && textureData != null) {
            texture = factory.createTexture(dc, textureData, null);
            if (texture != null) {
                cache.put(this, texture, textureData.getSizeInBytes());
            }
        }
        if (texture != null) {
            texture.bind();
        }
        return texture != null;
    }

    public void applyInternalTransform(DrawContext dc, Matrix matrix) {
        GpuTexture texture = (GpuTexture) cache.getObject(this);
        if (texture != null) {
            texture.applyInternalTransform(dc, matrix);
        }
    }
}
