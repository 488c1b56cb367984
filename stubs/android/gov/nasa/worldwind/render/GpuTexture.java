/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a GL texture name. Bitmaps load upright, so there is no internal transform to apply.
 */
package gov.nasa.worldwind.render;

import android.opengl.GLES20;

import gov.nasa.worldwind.cache.MemoryCache;
import gov.nasa.worldwind.geom.Matrix;

public class GpuTexture implements MemoryCache.Disposable {
    protected final int textureId;

    public GpuTexture(int textureId) {
        this.textureId = textureId;
    }

    public void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    public void applyInternalTransform(DrawContext dc, Matrix matrix) {
    }

    public void dispose() {
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
    }
}
