/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * the state of one frame. The visible sector is what a 45 degree field of view sees from the eye
 * straight down, bounded by the horizon; the stand-in has no terrain, so the surface geometry is
 * that one sector.
 */
package gov.nasa.worldwind.render;

import gov.nasa.worldwind.BasicView;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.globes.Globe;

import java.util.Collections;
import java.util.List;

/**
 * Fixes the frame in the constructor: the visible sector follows from the eye height, the 45
 * degree view and the viewport aspect, capped at the horizon, or is null without an eye or a
 * viewport.
 */
public class DrawContext {
    public static final double FIELD_OF_VIEW_DEGREES = 45;

    protected final Globe globe;
    protected final int viewportWidth, viewportHeight;
    protected final Sector visibleSector;
    protected final SurfaceTileRenderer surfaceTileRenderer;

    public DrawContext(Globe globe, BasicView view, int viewportWidth, int viewportHeight,
        SurfaceTileRenderer surfaceTileRenderer) {
        this.globe = globe;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.surfaceTileRenderer = surfaceTileRenderer;
        Position eye = view.getEyePosition();
        if (eye == null || viewportWidth <= 0 || viewportHeight <= 0) {
            this.visibleSector = null;
            return;
        }
        double r = globe.getEquatorialRadius(), alt = Math.max(eye.elevation, 1);
        double horizon = Math.acos(r / (r + alt));
        double halfLat = Math.min(alt * Math.tan(Math.toRadians(FIELD_OF_VIEW_DEGREES / 2)) / r, horizon);
        double halfWidth = Math.min(halfLat * viewportWidth / viewportHeight, horizon);
        double lat = eye.latitude.radians, lon = eye.longitude.radians;
        double minLat = Math.max(lat - halfLat, -Math.PI / 2), maxLat = Math.min(lat + halfLat, Math.PI / 2);
        double halfLon = halfWidth / Math.max(Math.cos(Math.max(Math.abs(minLat), Math.abs(maxLat))), 1e-9);
        boolean allLon = halfLon >= Math.PI || Math.abs(minLat) >= Math.PI / 2 || Math.abs(maxLat) >= Math.PI / 2;
        this.visibleSector = Sector.fromDegrees(Math.toDegrees(minLat), Math.toDegrees(maxLat),
            allLon ? -180 : Math.toDegrees(Math.max(lon - halfLon, -Math.PI)),
            allLon ? 180 : Math.toDegrees(Math.min(lon + halfLon, Math.PI)));
    }

    public List<Sector> getSurfaceGeometry() {
        return visibleSector == null ? Collections.<Sector>emptyList() : Collections.singletonList(visibleSector);
    }

    public Sector getVisibleSector() {
        return visibleSector;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public SurfaceTileRenderer getSurfaceTileRenderer() {
        return surfaceTileRenderer;
    }

    public Globe getGlobe() {
        return globe;
    }

    /**
     * Fixed at 1 here, whereas WorldWind's draw context returns the exaggeration set on it.
     */
    public double getVerticalExaggeration() {
        return 1;
    }
}
