// Stand-in for Google Maps v1 (com.google.android.maps.MyLocationOverlay), which no registry serves: follows the
// LocationManager's GPS and network providers, keeps the last fix, redraws its MapView on each fix and marks the
// fix with a blue dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final Context context;
    private final MapView mapView;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile Location lastFix = null;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        dotPaint.setColor(Color.BLUE);
    }

    /** Returns whether a provider could be followed. */
    public boolean enableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                Location known = lm.getLastKnownLocation(provider);
                if (known != null && lastFix == null)
                    lastFix = known;
                enabled = true;
            } catch (RuntimeException e) {
                // provider missing or not permitted
            }
        }
        return enabled;
    }

    public void disableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(this);
    }

    /** Returns whether the device has a compass; this stand-in draws no compass rose. */
    public boolean enableCompass() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    public void disableCompass() {
    }

    public Location getLastFix() {
        return lastFix;
    }

    public GeoPoint getMyLocation() {
        Location fix = lastFix;
        return fix == null ? null : new GeoPoint((int) Math.round(fix.getLatitude() * 1e6), (int) Math.round(fix.getLongitude() * 1e6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (shadow || me == null)
            return;
        Point p = mapView.getProjection().toPixels(me, null);
        canvas.drawCircle(p.x, p.y, 6, dotPaint);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        mapView.postInvalidate();
    }
}
