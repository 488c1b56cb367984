/*
 * Wraps a bitmap and the geographic sector it covers so the draw context's surface tile renderer
 * can drape it on the globe. The GPU texture is created lazily: bind and applyInternalTransform go
 * through getGpuTexture, which calls loadGpuTexture and caches the result. If creation fails,
 * textureCreationFailed stays set, so bind returns false, render skips the tile and no reload is
 * attempted. estimateMemorySize sizes the texture data from the bitmap's GL format and type.
 */
package com.telvovan.worldwind.overlay;

import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.render.BasicGpuTextureFactory;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GpuTexture;
import gov.nasa.worldwind.render.GpuTextureData;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.SurfaceTile;
import gov.nasa.worldwind.util.Logging;

/**
 * BitmapSurfaceTile represents a {@link gov.nasa.worldwind.render.SurfaceTile} by a bitmap image and provides a
 * means to bind it to an OpenGL context.
 *
 */
public class BitmapSurfaceTile implements Renderable, SurfaceTile {
    protected Bitmap image;
    protected Sector sector;

    /**
     * Set by loadGpuTexture whenever it produces no texture; while true, getGpuTexture does not
     * retry and bind, applyInternalTransform and render leave the texture alone.
     */
    protected boolean textureCreationFailed;
    protected GpuTexture gpuTexture;
    BasicGpuTextureFactory factory = new BasicGpuTextureFactory();

    /**
     * A null sector is rejected with IllegalArgumentException; the image is stored without any
     * check.
     */
    public BitmapSurfaceTile(Bitmap image, Sector sector)
    {
        if (sector == null)
        {
            String message = Logging.getMessage("nullValue.SectorIsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }

        this.image = image;
        this.sector = sector;
    }

    public Bitmap getImage()
    {
        return this.image;
    }

    public Sector getSector()
    {
        return this.sector;
    }

    /**
     * Returns true only when a texture exists and was bound; a null context throws
     * IllegalArgumentException.
     */
    public boolean bind(DrawContext dc)
    {
        if (dc == null)
        {
            String message = Logging.getMessage("nullValue.DrawContextIsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }

        boolean isTextureBound = false;
        if (!this.textureCreationFailed)
        {
            // The texture is built once from the bitmap through loadGpuTexture and kept for later
            // calls.
            GpuTexture texture = this.getGpuTexture(dc);
            if (texture != null) {
                texture.bind();
            }
            isTextureBound = texture != null;
        }

        return isTextureBound;
    }

    public void applyInternalTransform(DrawContext dc, Matrix transformMatrix) {
        if (dc == null)
        {
            String message = Logging.getMessage("nullValue.DrawContextIsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }

        if (transformMatrix == null)
        {
            String message = Logging.getMessage("nullValue.MatrixIsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }

        if (!this.textureCreationFailed)
        {
            GpuTexture texture = this.getGpuTexture(dc);
            if (texture != null) {
                texture.applyInternalTransform(dc, transformMatrix);
            }
        }
    }

    public void render(DrawContext dc)
    {
        if (dc == null)
        {
            String message = Logging.getMessage("nullValue.DrawContextIsNull");
            Logging.error(message);
            throw new IllegalArgumentException(message);
        }

        if (!this.textureCreationFailed) {
            dc.getSurfaceTileRenderer().renderTile(dc, this);
        }
    }

    /**
     * After a texture is cached or a load has failed, later calls return the cached value without
     * loading again, which is null after a failure.
     */
    protected GpuTexture getGpuTexture(DrawContext dc)
    {
        if (this.gpuTexture == null && !this.textureCreationFailed)
            this.gpuTexture = this.loadGpuTexture(dc);
        return this.gpuTexture;
    }

    /**
     * Bytes per texel times pixel count, chosen from the bitmap's GL internal format and type;
     * e.g. a 256×256 ARGB_8888 bitmap maps to GL_RGBA with unsigned bytes, so 4 × 65,536 = 262,144
     * bytes, while an RGB_565 bitmap of that size gives 2 × 65,536 = 131,072.
     */
    public static long estimateMemorySize(Bitmap bitmap)
    {
        int format = GLUtils.getInternalFormat(bitmap);
        int sizeBytes;

        if (format == GL10.GL_ALPHA || format == GL10.GL_LUMINANCE) // 1 unsigned byte per texel
        {
            sizeBytes = bitmap.getWidth() * bitmap.getHeight();
        }
        else if (format == GL10.GL_LUMINANCE_ALPHA) // 2 unsigned bytes per texel
        {
            sizeBytes = 2 * bitmap.getWidth() * bitmap.getHeight();
        }
        else if (format == GL10.GL_RGB) // 3 unsigned bytes per texel (GL_RGB) or 2 unsigned bytes per texel (GL_UNSIGNED_SHORT_5_6_5)
        {
            sizeBytes = GLUtils.getType(bitmap) == GL10.GL_UNSIGNED_SHORT_5_6_5 ? 2 : 3;
            sizeBytes *= bitmap.getWidth() * bitmap.getHeight();
        }
        else // 4 unsigned bytes per texel (GL_RGBA) or 2 unsigned bytes per texel (short ints)
        {
            int type = GLUtils.getType(bitmap);
            sizeBytes = type == GL10.GL_UNSIGNED_SHORT_4_4_4_4 || type == GL10.GL_UNSIGNED_SHORT_5_5_5_1 ? 2 : 4;
            sizeBytes *= bitmap.getWidth() * bitmap.getHeight();
        }

        return sizeBytes;
    }

    /**
     * When no texture data comes back, the factory is not called; the failure flag is then set
     * from whether a texture was produced, so a success also clears it.
     */
    protected GpuTexture loadGpuTexture(DrawContext dc) {
        GpuTexture retVal = null;
        GpuTextureData data = GpuTextureData.fromBitmap(image, BitmapSurfaceTile.estimateMemorySize(image));
        if(data!= null)
            retVal = factory.createTexture(dc, data, null);
        textureCreationFailed = retVal == null;
        return retVal;
    }
}
