/*
 * Draws raster tiles from a TileFactory onto a Google MapView, with static builders for an
 * OpenStreetMap layer and two WMS imagery layers. draw reads the geographic corners of the canvas,
 * turns the Google zoom into the factory's inverted zoom through googleMapToViewerZoom, and passes
 * a pixel viewport at that zoom to drawMapTiles. Each loaded tile is placed by converting its
 * pixel corner back to a geographic position and projecting that through the MapView.
 * generateBoundingRect, calculateViewportBounds and convertGeoPositionToPoint serve
 * calculateZoomFrom, which searches for a zoom that fits a set of positions.
 */
package com.telvovan.mobile.sa.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telvovan.mobile.sa.map.mapviewer.DefaultTileFactory;
import com.telvovan.mobile.sa.map.mapviewer.Dimension;
import com.telvovan.mobile.sa.map.mapviewer.GeoPosition;
import com.telvovan.mobile.sa.map.mapviewer.Tile;
import com.telvovan.mobile.sa.map.mapviewer.TileFactory;
import com.telvovan.mobile.sa.map.mapviewer.TileFactoryInfo;
import com.telvovan.mobile.sa.map.mapviewer.util.MercatorUtils;
import com.telvovan.mobile.sa.map.mapviewer.wms.WMSService;
import com.telvovan.mobile.sa.map.mapviewer.wms.WMSTileFactory;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Set;

public class TileFactoryOverlay extends Overlay
{
    protected TileFactory factory= null;
    protected Paint tilePaint = new Paint();

    private final boolean isNegativeYAllowed= true;

    public final static TileFactoryOverlay createOpenStreetView()
    {
        // Tile URLs use 19-zoom to turn the viewer zoom back into the server's zoom level.
        TileFactoryInfo info = new TileFactoryInfo(1,17,19, 256, true, true, "http://tile.openstreetmap.org","x","y","z") { @Override
            public String getTileUrl(int x, int y, int zoom) {
                String url = this.baseURL +"/"+(19-zoom)+"/"+x+"/"+y+".png";
                return url;
            }
        };

        TileFactory tf = new DefaultTileFactory(info);

        TileFactoryOverlay osmOverlay= new TileFactoryOverlay(tf)
        {

            @Override
            public int googleMapToViewerZoom(int mapViewZoom)
            {
                // Offset by 20 instead of 19. Together with the 19-zoom in the URL, Google zoom 15
                // gives viewer zoom 5 and requests server zoom 14.
                int zoom= 20-mapViewZoom;
               return zoom;
            }

        };
        return osmOverlay;
    }

    public final static TileFactoryOverlay createUSDANAIP() {
        WMSService wms= new WMSService("http://isse.cr.usgs.gov/ArcGIS/services/Combined/USGS_EDC_Ortho_NAIP/MapServer/WMSServer?CRS=CRS:84", "0")
        {
            // The bbox is the tile's Mercator pixel square converted to degrees. At this zoom the
            // world is circumference pixels wide, so the radius is circumference/(2π), and tile
            // (x,y) spans pixels x*tileSize to (x+1)*tileSize and y*tileSize to (y+1)*tileSize.
            public String toWMSURL(int x, int y, int zoom, int tileSize) {
                int ts= tileSize;
                int circumference = widthOfWorldInPixels(zoom, tileSize);
                double radius = circumference/(Math.PI*2d);
                double ulx= MercatorUtils.xToLong(x*ts, radius);
                double uly= MercatorUtils.yToLat(y*ts, radius);
                double lrx= MercatorUtils.xToLong((x+1)*ts, radius);
                double lry= MercatorUtils.yToLat((y+1)*ts, radius);
                        String bbox = ulx+","+uly+","+lrx+","+lry;

                // Width and height are fixed at 512, matching the 512 passed to WMSTileFactory,
                // whatever tileSize is.
                String url = "http://isse.cr.usgs.gov/ArcGIS/services/Combined/USGS_EDC_Ortho_NAIP/MapServer/WMSServer?CRS=CRS:84"+
                        "&service=WMS"+
                        "&request=GetMap"+
                        "&version=1.3"+
                        "&srs=EPSG:4326"+
                        "&layers=0"+
                        "&styles="+
                        "&transparent=TRUE"+
                        "&format=image/png"+
                        "&width="+512+
                        "&height="+512+
                        "&bbox="+bbox;

                return url;
            }

        };
        WMSTileFactory wmstf= new WMSTileFactory(wms, 512);

        TileFactoryOverlay wmsOverlay= new TileFactoryOverlay(wmstf);

        return wmsOverlay;
    }

    public final static TileFactoryOverlay createLandsat() {
        WMSService wms= new WMSService("http://data.worldwind.arc.nasa.gov/wms", "esat")
        {
            // Same bbox computation as the NAIP layer, but here the requested image size follows
            // tileSize.
            public String toWMSURL(int x, int y, int zoom, int tileSize) {
                int ts= tileSize;
                int circumference = widthOfWorldInPixels(zoom, tileSize);
                double radius = circumference/(Math.PI*2);
                double ulx= MercatorUtils.xToLong(x*ts, radius);
                double uly= MercatorUtils.yToLat(y*ts, radius);
                double lrx= MercatorUtils.xToLong((x+1)*ts, radius);
                double lry= MercatorUtils.yToLat((y+1)*ts, radius);
                String bbox = ulx+","+uly+","+lrx+","+lry;

                String url = "http://data.worldwind.arc.nasa.gov/wms?service=WMS"+
                        "&request=GetMap"+
                        "&version=1.3"+
                        "&srs=EPSG:4326"+
                        "&layers=esat"+
                        "&styles="+
                        "&transparent=TRUE"+
                        "&format=image/png"+
                        "&BBOX="+bbox+
                        "&width="+ts+
                        "&height="+ts;

                return url;
            }

        };
        WMSTileFactory wmstf= new WMSTileFactory(wms, 512);

        TileFactoryOverlay wmsOverlay= new TileFactoryOverlay(wmstf);

        return wmsOverlay;
    }



    public TileFactoryOverlay(TileFactory factory) {
        // Defaults to alpha 255, so tiles are drawn fully opaque.
        this( factory, 255);
    }

    public TileFactoryOverlay(TileFactory factory, int alpha) {
        this.factory = factory;
        tilePaint.setAlpha(alpha);
    }

    public void setAlpha(int alpha) {
        tilePaint.setAlpha(alpha);
    }


    public int googleMapToViewerZoom(int mapViewZoom)
    {
          // Google zoom rises as the view zooms in, while the viewer zoom falls: Google zoom 12
          // gives 7, and a Google zoom above 19 gives a negative value that draw skips.
          int zoom= 19-mapViewZoom;
          return zoom;
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		try {
                Projection proj= mapView.getProjection();

                // The top-left and bottom-right canvas pixels give the geographic extent of the
                // visible area.
                GeoPoint[] corners= new GeoPoint[] {
                    proj.fromPixels(0,0),
                    proj.fromPixels(canvas.getWidth()-1, canvas.getHeight()-1) };

                // GeoPoint holds microdegrees, so dividing by 1,000,000 gives degrees.
                GeoPosition gp1=new GeoPosition(corners[0].getLatitudeE6() / 1000000.0, corners[0].getLongitudeE6() / 1000000.0);
                GeoPosition gp2=new GeoPosition(corners[1].getLatitudeE6() / 1000000.0, corners[1].getLongitudeE6() / 1000000.0);

                int zoom= googleMapToViewerZoom(mapView.getZoomLevel());

                if (zoom>=0) {
                    PointF tl = factory.geoToPixel(gp1, zoom);
                    PointF br = factory.geoToPixel(gp2, zoom);

                    // The viewport keeps the canvas size and is anchored at the top-left corner's
                    // pixel position in the factory's coordinates.
                    Rect r= new Rect((int)tl.x, (int)tl.y, (int)tl.x+ canvas.getWidth(), (int)tl.y+ canvas.getHeight());
                        drawMapTiles(canvas, zoom, r, mapView);
                }
            }
            catch (Exception e) {
                // Any failure is printed, and that frame is drawn without tiles.
                System.err.println("what am i doing??? "+e);
            }
	}



    /**
     * Needs a non-empty set, because the first position is read with iterator().next(). Each
     * position's pixel at zoom is unioned into the rectangle, which is truncated to int on return.
     */
    private Rect generateBoundingRect(Set<GeoPosition> gcs, int zoom) {
    	
        // generate a rectangle
        PointF point1 = getTileFactory().geoToPixel(gcs.iterator().next(), zoom);
        RectF rect = new RectF(point1.x, point1.y, 0f, 0f);
        for (GeoPosition gc : gcs) {
            PointF point = getTileFactory().geoToPixel(gc, zoom);
            rect.union(point.x, point.y);
        }
        return new Rect((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
    }
    
    private Rect calculateViewportBounds(int viewportWidth, int viewportHeight,
            PointF convertGeoPositionToPoint) {
		int width = viewportWidth;
		int height = viewportHeight;
		// Centers a viewport of the given size on the point; for example, point (500,300) with
		// 200x100 gives (400,250)-(600,350).
		double x = convertGeoPositionToPoint.x - width/2;
		double y = convertGeoPositionToPoint.y - height/2;
		
		Rect viewportBounds = new Rect((int)x, (int)y, (int)x + width, (int)y + height);
		return viewportBounds;
	}
    
	/**
	 * Returns the position's pixel at zoom, relative to the top-left of bounds.
	 */
	public PointF convertGeoPositionToPoint(GeoPosition pos, int zoom, Rect bounds) {
		// first get the set of points
		PointF pt = getTileFactory().geoToPixel(pos, zoom);

		// now convert to viewport coordinates
		return new PointF(pt.x - bounds.left, pt.y - bounds.top);
	}
    
    /**
     * Returns -1 for fewer than two positions. Otherwise it starts at zoom 1, and on each pass
     * recenters viewportBounds on the bounding rectangle's center, then raises the zoom and
     * rebuilds the rectangle until the viewport contains it.
     */
    public int calculateZoomFrom(int width, int height, Set<GeoPosition> positions, Rect viewportBounds) {
        if (positions.size() < 2) {
            return -1;
        }

        int zoom = 1;
        int result = zoom;
        Rect rect = generateBoundingRect(positions, zoom);
        // set a hard limit to prevent infinite loops
        int max_iterations = 30;
        int iter = 0;
        while (!viewportBounds.contains(rect)) {
            PointF center = new PointF(rect.left + (rect.right - rect.left) / 2,
                    rect.top + (rect.bottom - rect.top) / 2);
            
            GeoPosition px = getTileFactory().pixelToGeo(center, zoom);
            
            viewportBounds = calculateViewportBounds(width, height, convertGeoPositionToPoint(px, zoom, viewportBounds));
            
            // The loop stops after 30 passes, on containment, or once zoom would pass 15, so the
            // result lies between 1 and 15.
            if (++iter > max_iterations) { break; }
            if (viewportBounds.contains(rect)) { break; }
            if (++zoom > 15) { break; }
            // result trails zoom, so a break on the zoom limit leaves result at the last zoom
            // whose rectangle was built.
            result = zoom;
            rect = generateBoundingRect(positions, zoom);
        }

        return result;
    }



    public TileFactory getTileFactory() {
        return factory;
    }

    /**
     * Paints the tiles onto the map graphics environment given
     * @param g the graphics to paint into
     * @param zoom the zoom level to use
     * @param viewportBounds the viewport bounds to use during painting
     */
    protected void drawMapTiles(Canvas g, int zoom, Rect viewportBounds, MapView mapView) {

        // draw at least 1 tile wide and tall
        int size = getTileFactory().getTileSize(zoom);
        Dimension mapSize = getTileFactory().getMapSize(zoom);
        // Two extra tiles per axis, with loops that run to numWide and numHigh inclusive, cover
        // partial tiles at both edges.
        int numWide = (viewportBounds.width() / size)+2;
        int numHigh = (viewportBounds.height() / size)+2;

        TileFactoryInfo info = getTileFactory().getInfo();

        // compute start tile
        int tpx = (int)Math.floor(viewportBounds.left / info.getTileSize(0));
        int tpy = (int)Math.floor(viewportBounds.top / info.getTileSize(0));


        // loop starts here
        for (int x = 0; x <= numWide; x++) {
            for (int y = 0; y <= numHigh; y++) {
                int itpx = x + tpx;
                int itpy = y + tpy;

                // don't redraw if we don't have to
                if (g.getClipBounds().intersect(new Rect(itpx * size - viewportBounds.left, itpy * size - viewportBounds.top, (itpx + 1) * size - viewportBounds.left, (itpy + 1) * size - viewportBounds.top))) {
                    // Reached only for tiles whose square, shifted by the viewport origin, meets
                    // the canvas clip, so getTile is not called for the others.
                    Tile tile = getTileFactory().getTile(itpx,itpy,zoom);

                    int ox = getTileFactory().getTileSize(zoom) * itpx - viewportBounds.left;
                    int oy = getTileFactory().getTileSize(zoom) * itpy - viewportBounds.top;
                    // Only loaded tiles in rows below the map height are drawn, because
                    // isTileOnMap is true for a row at or beyond it; negative rows are not
                    // excluded.
                    if (!isTileOnMap(itpx, itpy, mapSize) && tile.isLoaded()) {
                    	// place the tile at the screen position of its geographic corner
                    	GeoPosition position=getTileFactory().pixelToGeo(new PointF(viewportBounds.left + ox, viewportBounds.top + oy),zoom);
                    	// Placement goes through the MapView projection rather than ox and oy
                    	// directly, so the tile lands where its geographic corner appears on the
                    	// Google map; degrees are scaled back to microdegrees for GeoPoint.
                    	Point p= mapView.getProjection().toPixels(new GeoPoint((int)(position.getLatitude()*1000000),(int)(position.getLongitude()*1000000)), new Point());

                    	g.drawBitmap(tile.getImage(), p.x, p.y, tilePaint);
                    }

					isDrawTileBorders();
                }
            }
        }
    }

    /**
     * The base class always returns true.
     */
    public boolean isDrawTileBorders() {
        return true;
    }
    
    /**
     * Checks the tile row against the map height
     * @param x the x number of the tile (0, 1, 2, ...)
     * @param y the y number of the tile (0, 1, 2, ...)
     * @param mapSize the size of the map
     * @return true if the tile row is at or beyond the map height
     */
    private boolean isTileOnMap(int x, int y, Dimension mapSize) {
        // True when row y is at or beyond the mapSize height; x is not checked.
        return y >= mapSize.getHeight();
    }
}
