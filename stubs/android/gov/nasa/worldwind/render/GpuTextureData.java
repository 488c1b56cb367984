/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * image data waiting to become a GL texture.
 */
package gov.nasa.worldwind.render;

import android.graphics.Bitmap;

public class GpuTextureData {
    protected final Bitmap bitmap;
    protected final long sizeInBytes;

    protected GpuTextureData(Bitmap bitmap, long sizeInBytes) {
        this.bitmap = bitmap;
        this.sizeInBytes = sizeInBytes;
    }

    /** Null when there is no bitmap. */
    public static GpuTextureData fromBitmap(Bitmap bitmap, long estimatedMemorySize) {
        return bitmap == null ? null : new GpuTextureData(bitmap, estimatedMemorySize);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }
}
