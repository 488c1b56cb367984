/*
 * Renders a subclass's 2D drawing as a texture draped over the World Wind globe. Each doRender
 * pass with a globe and visible sector, and a visible extent between 1 m and 900 km, allocates a
 * viewport-sized bitmap, lets the subclass paint it through render, wraps it in a GpuTextureTile
 * on the deepest level of a level set for that sector, and hands the tile to the surface tile
 * renderer. lonToX and latToY map radians to bitmap pixels for the subclass; the static helpers
 * convert between geodetic coordinates and a planar Cartesian form.
 */
package com.telvovan.worldwind.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.cache.BasicMemoryCache;
import gov.nasa.worldwind.cache.MemoryCache;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Extent;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.render.BasicGpuTextureFactory;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GpuTextureData;
import gov.nasa.worldwind.render.GpuTextureTile;
import gov.nasa.worldwind.util.Level;
import gov.nasa.worldwind.util.LevelSet;

/*
 * An overlay that can be drawn onto the NASA World Wind globe.
 * 
 * The image is rendered to a bitmap image which works best for images that can be 
 * re-projected rather then always refreshed fully.
 * 
 * This implementation only supports surface drawing.
 */
public abstract class WorldWindOverlay extends AbstractLayer {

	/**
	 * CONSTANTS used for GPS coordinate space conversions based
	 * on the WGS84 ellipsoid (ECEF, Earth Centered, Earth Fixed).
	 */
	public static final double a_CONSTANT = 6378137.0;
	public static final double b_CONSTANT = 6356752.3142;
	public static final double a_squared_CONSTANT = 4.0680631590769E13;
	public static final double b_squared_CONSTANT = 4.0408299984087055E13;
	public static final double e_CONSTANT = Math.sqrt(0.006694380004260814);
	/**
	 * These terms are derived from e_CONSTANT at class load, and declaration order matters because
	 * each static initializer reads fields declared above it.
	 */
	public static final double e_squared_CONSTANT = e_CONSTANT*e_CONSTANT;
	public static final double one_minus_e_squared_CONSTANT = 1.0 - e_squared_CONSTANT;
	public static final double E_squared_CONSTANT = 2.723316066819453E11;	
	public static final double e_fourth_CONSTANT = e_squared_CONSTANT*e_squared_CONSTANT;
	public static final double e_prime_CONSTANT = Math.sqrt(0.006739496756586805);
		
	BasicGpuTextureFactory factory = new BasicGpuTextureFactory(); 
	/**
	 * Shared by every tile this overlay creates and cleared at the start of each drawing pass, so
	 * it only ever holds the latest tile's data.
	 */
	MemoryCache mc = new BasicMemoryCache(6963L, 8192L);
	/**
	 * Replaced on each drawing pass in doRender with the latest tile, texture data, bitmap and
	 * sector.
	 */
	protected GpuTextureTile cpuTextureTile = null;
	protected GpuTextureData textureData = null;
    protected Bitmap image = null;
    protected Sector imageSector = null;

	public WorldWindOverlay() {
		this.mc.setName("overlay-cache");
	}

    /**
     * Covers the given sector with a 36-degree level-zero tile delta, 19 levels and tiles the size
     * of the bitmap; doRender takes only the last level for the sector.
     */
    protected static LevelSet makeLevelSet(Sector sector, int tileWidth, int tileHeight)
    {
        AVList params = new AVListImpl();
        {
            params.setValue("gov.nasa.worldwind.avkey.LevelZeroTileDelta", LatLon.fromDegrees(36, 36));
            params.setValue("gov.nasa.worldwind.avkey.Sector", sector);
            params.setValue("gov.nasa.worldwind.avkey.NumLevels", 19);
            params.setValue("gov.nasa.worldwind.avkey.NumEmptyLevels", 0);
            params.setValue("gov.nasa.worldwind.avkey.InactiveLevels", null);
            params.setValue("gov.nasa.worldwind.avkey.SectorResolutionLimits", null);
            params.setValue("gov.nasa.worldwind.avkey.TileWidth", tileWidth);
            params.setValue("gov.nasa.worldwind.avkey.TileHeight", tileHeight);
        }

        return new LevelSet(params);
    }

	protected boolean isDirty()
	{
		return true;
	}

    @Override
    protected void doRender(DrawContext dc) {
		// Don't do anything if there is no globe
		if (dc.getSurfaceGeometry() == null || dc.getSurfaceGeometry().size() < 1)
			return;
	
        // Bitmap pixels map onto this sector, and the same sector is passed to render, so the
        // subclass's lonToX and latToY calls line up with the tile.
        Sector visibleSector = dc.getVisibleSector();
        if (visibleSector == null)
            return;
        
        int w = dc.getViewportWidth();
        int h = dc.getViewportHeight();

        // Only draw when the visible extent is between 1 m and 900 km, 
        // so the cpu/graphics card isn't clobbered
        Angle distSector = LatLon.greatCircleDistance(visibleSector.getCorners()[0], visibleSector.getCorners()[1]);
        // Angle in radians times the equatorial radius gives metres; e.g. 0.01 rad × 6378137 ≈
        // 63,781 m is drawn, while 0.2 rad ≈ 1,275,627 m is skipped.
        double dist = distSector.radians*WorldWindOverlay.a_CONSTANT;
        if( dist > 1 && dist < 900000) {
	        try{
	        	// clears the memory cache before the new tile is created
	        	this.mc.clear();
	
	        	// Generate a bitmap to display
	            this.imageSector = visibleSector;
	            // ARGB_8888 gives an alpha channel, so pixels the subclass leaves untouched stay
	            // transparent over the globe.
	            this.image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		        Canvas c = new Canvas(image);
	            this.render(this.imageSector, c);
	            
	            // Turn the bitmap into a surface tile that is drawable	        
	            this.textureData = GpuTextureData.fromBitmap(image, BitmapSurfaceTile.estimateMemorySize(image));
	            LevelSet levelSet = makeLevelSet(this.imageSector, image.getWidth(), image.getHeight());
	            Level level = levelSet.getLastLevel(this.imageSector);
	            this.cpuTextureTile = new GpuTextureTile(this.imageSector, level, 0, 0, this.mc, this.factory);
	            this.cpuTextureTile.setTextureData(this.textureData);
	            // Fills in the tile's extent and reference points from the current globe before
	            // the tile is rendered.
	            this.updateTileExtent(dc, this.cpuTextureTile);
	            dc.getSurfaceTileRenderer().renderTile(dc, this.cpuTextureTile); 	        	
	        } catch (Exception e) {
	        	// Any failure while building or drawing the tile is printed and that frame shows
	        	// no overlay; the next doRender starts over.
	        	e.printStackTrace();
	        }
        }
    }
	
	/**
	 * Sets the extent only when the tile has none, and reference points only when absent: the
	 * sector's corner points in slots 0 to 3 and its centroid in slot 4, at the current vertical
	 * exaggeration.
	 */
	protected void updateTileExtent(DrawContext dc, GpuTextureTile cpuTextureTile)
    {
        if (cpuTextureTile.getExtent() == null)
            cpuTextureTile.setExtent(this.computeTileExtent(dc, cpuTextureTile));

        Vec4[] referencePoints = cpuTextureTile.getReferencePoints();
        if (referencePoints == null)
        {
            referencePoints = new Vec4[] { new Vec4(), new Vec4(), new Vec4(), new Vec4(), new Vec4() };
            cpuTextureTile.getSector().computeCornerPoints(dc.getGlobe(), dc.getVerticalExaggeration(), referencePoints);
            cpuTextureTile.getSector().computeCentroidPoint(dc.getGlobe(), dc.getVerticalExaggeration(), referencePoints[4]);
            cpuTextureTile.setReferencePoints(referencePoints);
        }
    }	
	
	protected Extent computeTileExtent(DrawContext dc, GpuTextureTile cpuTextureTile)
    {
        return Sector.computeBoundingBox(dc.getGlobe(), dc.getVerticalExaggeration(), cpuTextureTile.getSector());
    }

	/**
	 * Pixel column for a longitude in radians; e.g. minLon 0, span 1 rad, w = 100, lon 0.5 gives
	 * 0.5 / 0.01 − 0.5 = 49.5.
	 */
	public final float lonToX(Sector sector, float w, double lon) {
		return (float)( (lon - sector.minLongitude.radians) / (sector.getDeltaLonRadians() / w) - 0.5 ); 
	}
	
	/**
	 * Measured down from the northern edge because canvas y grows downward; e.g. maxLat 1 rad,
	 * span 1 rad, h = 100, lat 0.75 gives 0.25 / 0.01 − 0.5 = 24.5.
	 */
	public final float latToY(Sector sector, float h, double lat) {
		return (float)( (sector.maxLatitude.radians - lat ) / (sector.getDeltaLatRadians() / h) - 0.5 ); 
	}
	
	protected abstract void render(Sector visibleSector, Canvas c);

	/**
	 * The term a / sqrt(1 + (1 − e²)·tan²φ) equals a·cosφ / sqrt(1 − e²·sin²φ), the distance from
	 * the polar axis, which is then split by longitude into x and y; e.g. latitude 0 and longitude
	 * 0 give (6378137, 0).
	 */
	public static final PointF wgs84ToCartesian(LatLon coord) {
		double N_CONSTANT = 0;
		PointF p = new PointF();
		double tanLatitude = Math.tan(coord.getLatitude().radians);
		N_CONSTANT = WorldWindOverlay.a_CONSTANT / Math.sqrt((1 + WorldWindOverlay.one_minus_e_squared_CONSTANT * (tanLatitude*tanLatitude) ) );
		p.x = (float)(N_CONSTANT);
		p.y = (float)(N_CONSTANT);
		p.x *= Math.cos(coord.getLongitude().radians);
		p.y *= Math.sin(coord.getLongitude().radians);
		return p;
	}  
	
	/**
	 * Takes r from x and y, runs the chained closed-form terms to get latitude from atan2 of a
	 * scaled z against r, and returns longitude from atan2(y, x).
	 */
	public static final LatLon cartesionToWgs84(PointF p) {    
	    // Closed-form ECEF to geodetic conversion, the height above the plane is fixed at 1.
	    double z = 1.0;
	    double z_squared = z * z;
	    double r_squared = p.x * p.x + p.y * p.y;
	    double r = Math.sqrt(r_squared);
	    double F = 2.182048199140701E15 * z_squared;
	    double G = one_minus_e_squared_CONSTANT * z_squared + r_squared - e_squared_CONSTANT * E_squared_CONSTANT;
	    double c = e_fourth_CONSTANT * F * r_squared / (G * G * G);
	    double s = Math.pow(1.0 + c + Math.sqrt((2.0 + c) * c), 1.0 / 3.0);
	    double s_1 = (1.0 / s + s + 1.0) * G;
	    double P = F / (3.0 * s_1 * s_1);
	    double Q = Math.sqrt(1.0 + 2.0 * e_fourth_CONSTANT * P);
	    double r0_sqrt_term = (a_squared_CONSTANT * (1.0 + 1.0 / Q) - P * r_squared) / 2.0
	            - one_minus_e_squared_CONSTANT * P * z_squared / ((1.0 + Q) * Q);
	    double r0 = -P * e_squared_CONSTANT * r / (1.0 + Q) + Math.sqrt(r0_sqrt_term);
	    double r_1 = r - e_squared_CONSTANT * r0;
	    double r_1_squared = r_1 * r_1;
	    double U = Math.sqrt(r_1_squared + z_squared);
	    double V = Math.sqrt(one_minus_e_squared_CONSTANT * z_squared + r_1_squared);
	    double z0_1 = b_squared_CONSTANT / (a_CONSTANT * V);
	    double d = U * (1.0 - z0_1);

	    // Now lets calculate the lat and long.      
	    double lat_CONSTANT       = Math.atan2((1.0 + e_prime_CONSTANT * e_prime_CONSTANT * z0_1) * z, r);   
	    double lon_CONSTANT;

	    if(Math.abs(lat_CONSTANT) == 2*Math.PI) {
	        lon_CONSTANT = 0.0;	    	
	    } else {
    	    // atan2 keeps the quadrant, so p = (−1000, 0) yields π and p = (0, 1000) yields π/2.
    	    lon_CONSTANT = Math.atan2(p.y, p.x);	    	
	    }
	    
	    return LatLon.fromRadians(lat_CONSTANT, lon_CONSTANT);
	}
}
