/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a tiled image layer served by an OGC WMS (see BasicTiledImageLayer for the document it reads),
 * which can also compose one image of any sector.
 */
package gov.nasa.worldwind.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.geom.Sector;

import org.w3c.dom.Document;

public class WMSTiledImageLayer extends BasicTiledImageLayer {
    public WMSTiledImageLayer(Document dom, AVList params) {
        super(dom, params);
    }

    /**
     * An image of the sector, canvasWidth by canvasHeight, asked from the WMS in one GetMap
     * request and drawn into image (made when null). Without network retrieval, or on a failure
     * that is not to abort, image comes back as it was. levelNumber and aspectRatio are not needed
     * since the server scales.
     */
    public Bitmap composeImageForSector(Sector sector, int canvasWidth, int canvasHeight, double aspectRatio,
        int levelNumber, String mimeType, boolean abortOnError, Bitmap image, int timeout) throws Exception {
        if (!networkRetrievalEnabled || WorldWind.getNetworkStatus().isOfflineMode()) {
            return image;
        }
        Bitmap fetched;
        try {
            fetched = fetchImage(getMapUrl(sector, canvasWidth, canvasHeight, mimeType), timeout);
        } catch (Exception e) {
            if (abortOnError) {
                throw e;
            }
            return image;
        }
        if (image == null) {
            image = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        }
        new Canvas(image).drawBitmap(fetched, null, new Rect(0, 0, image.getWidth(), image.getHeight()), null);
        return image;
    }
}
