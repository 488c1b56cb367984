// Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no registry serves: moves and zooms
// its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Zooms to the deepest level at which the given span fits the view; a span of 0 gives the deepest level. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > 1) {
            Projection p = new Projection(new GeoPoint(0, 0), zoom, mapView.getWidth(), mapView.getHeight());
            GeoPoint corner = p.fromPixels(mapView.getWidth(), 0);
            if (2L * corner.getLatitudeE6() >= latSpanE6 && 2L * corner.getLongitudeE6() >= lonSpanE6)
                break;
            zoom--;
        }
        mapView.setZoom(zoom);
    }
}
