// Stand-in for Google Maps v1 (com.google.android.maps.Overlay), which no registry serves: MapView calls draw
// for each overlay twice per frame, first with shadow true, then with shadow false.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public Overlay() {
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Returns true to ask for another frame; this one draws once and asks for none. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }
}
