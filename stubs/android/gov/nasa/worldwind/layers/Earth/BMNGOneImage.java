/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the whole-earth base layer. The library's bundled image is not shipped; the stand-in drapes a
 * plain ocean-blue placeholder over the whole globe.
 */
package gov.nasa.worldwind.layers.Earth;

import android.graphics.Bitmap;
import android.graphics.Color;

import gov.nasa.worldwind.cache.BasicMemoryCache;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.render.BasicGpuTextureFactory;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GpuTextureData;
import gov.nasa.worldwind.render.GpuTextureTile;

public class BMNGOneImage extends AbstractLayer {
    protected GpuTextureTile tile;

    @Override
    protected void doRender(DrawContext dc) {
        if (tile == null) {
            Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.rgb(16, 40, 96));
            tile = new GpuTextureTile(Sector.FULL_SPHERE, null, 0, 0, new BasicMemoryCache(1L << 20, 1L << 20),
                new BasicGpuTextureFactory());
            tile.setTextureData(GpuTextureData.fromBitmap(image, image.getByteCount()));
        }
        dc.getSurfaceTileRenderer().renderTile(dc, tile);
    }
}
