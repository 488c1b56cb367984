/*
 * Shows a WorldWind globe that follows the device's network location and records channel power
 * samples along the user's path. initView builds the model with one base image layer, points the
 * camera, registers a location listener and adds the power trail layer. onSurfaceCreated later
 * adds the tiled imagery layers, once the GL extensions can be checked, and reorders the overlays
 * above them. Each update call reads the latest fix stored by the listener, feeds the trail
 * overlay and a KML logger, then asks for a redraw. The KML log belongs to one channel and is
 * closed whenever the channel object passed in changes or is null.
 */
package com.telvovan.mobile.sa.map.worldwind;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.Toast;

import com.telvovan.mobile.sa.map.PowerTrackingMap;
import com.telvovan.mobile.tech.Channel;
import com.telvovan.sa.measure.KMLPowerLogger;

import gov.nasa.worldwind.BasicView;
import gov.nasa.worldwind.Configuration;
import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindowGLSurfaceView;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.layers.BasicTiledImageLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.WMSTiledImageLayer;
import gov.nasa.worldwind.util.WWXML;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PowerTrackingWWMap extends WorldWindowGLSurfaceView implements
    PowerTrackingMap {
    /**
     * Marker for the latest fix. It joins the layer list only in onSurfaceCreated, while the
     * location listener calls setLocation on it from initView onward.
     */
    protected WorldWindBasicLocationOverlay locationOverlay;
    protected PowerTrailWWOverlay powerOverlay                   = null;
    protected KMLPowerLogger      kmlLogger                      = null;
    /**
     * Set after the first failed logger start and never cleared in this class, so one failure
     * stops KML logging for the life of this view.
     */
    protected boolean             loggingDisabled                = false;
    protected LocationManager     locationManager                = null;
    protected boolean             isInited                       = false;
    /**
     * Written by the location listener and read by update. It stays null until the first fix,
     * which both blocks sampling and triggers the one-time recenter.
     */
    protected Location            lastLocation                   = null;
    private LocationListener      locationListener               = null;
    /**
     * Channel from the previous update call, compared by reference to decide when the current KML
     * log must be closed.
     */
    protected Channel             prevChannel                    = null;
    
    public PowerTrackingWWMap(Context context) {
        super(context);
        initView();
    }
    
    public PowerTrackingWWMap(Context context, GLSurfaceView.EGLConfigChooser configChooser) {
        super(context, configChooser);
        initView();
    }
    
    public PowerTrackingWWMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    /**
     * Places the eye straight down, with zero heading and tilt, over the configured initial
     * latitude and longitude at 12,000,000 meters, giving a high overview before any fix arrives.
     */
    protected void setupWorldWindowView() {
        final BasicView worldWindowView = (BasicView)getView();
        final Globe globe = getModel().getGlobe();
        final Position lookFromPosition =
            Position.fromDegrees(
                Configuration.getDoubleValue("gov.nasa.worldwind.avkey.InitialLatitude"),
                Configuration.getDoubleValue("gov.nasa.worldwind.avkey.InitialLongitude"),
                12000000);
        
        worldWindowView.setEyePosition(lookFromPosition,
            Angle.fromDegrees(0), Angle.fromDegrees(0), globe);
        worldWindowView.setEyeTilt(Angle.fromDegrees(0), globe);
    }
    
    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        super.onSurfaceCreated(glUnused, config);
        
        // The GL surface can be created again, for example after the EGL context is lost; the flag
        // makes sure the imagery layers are added a single time.
        if (!this.isInited) {
            this.isInited = true;
            
            // The substring dxt1 in the extension list chooses the compressed texture
            // configurations under wwconfig_dds over the PNG ones under wwconfig; both branches
            // add the same two layers in the same order.
            String xt = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (xt.contains("dxt1")) {
                System.out
                    .println("Device supports dxt1 texture compression.");
                // Landsat WMS layer
                WMSTiledImageLayer landsatLayer = new WMSTiledImageLayer(
                    WWXML.openDocumentFile(
                        "wwconfig_dds/LandsatI3WMSLayer.xml", null), null);
                
                this.getModel().getLayers().add(landsatLayer);
                
                // MS Virtual Earth layer
                BasicTiledImageLayer msLayer = new BasicTiledImageLayer(
                    WWXML.openDocumentFile(
                        "wwconfig_dds/MSVirtualEarthAerialLayer.xml",
                        null), null);
                this.getModel().getLayers().add(msLayer);
                
            } else {
                System.out
                    .println("Device does not support dxt1 texture compression, use PNG textures instead.");
                // Landsat WMS layer
                WMSTiledImageLayer landsatLayer = new WMSTiledImageLayer(
                    WWXML.openDocumentFile(
                        "wwconfig/LandsatI3WMSLayer.xml", null), null);
                
                this.getModel().getLayers().add(landsatLayer);
                
                // MS Virtual Earth layer
                BasicTiledImageLayer msLayer = new BasicTiledImageLayer(
                    WWXML.openDocumentFile(
                        "wwconfig/MSVirtualEarthAerialLayer.xml", null),
                    null);
                this.getModel().getLayers().add(msLayer);
            }
            
            // Layers draw in list order: the trail moves after the imagery layers so it is drawn
            // above them, and the location marker comes last.
            getModel().getLayers().remove(powerOverlay);
            getModel().getLayers().add(powerOverlay);
            getModel().getLayers().add(locationOverlay);
        }
    }
    
    /**
     * Edit mode (layout preview) returns before touching WorldWind or location services, which
     * leaves the model and both overlays unset.
     */
    protected void initView() {
        if (isInEditMode()) {
            return;
        }
        System.out.println("Build.MODEL: " + Build.MODEL + ", DEVICE: "
            + android.os.Build.DEVICE);
        
        setModel((Model)WorldWind
            .createConfigurationComponent("gov.nasa.worldwind.avkey.ModelClassName"));
        
        // Remove all layers from the model
        getModel().getLayers().clear();
        
        // This single-image base layer is the only imagery until onSurfaceCreated adds the tiled
        // layers.
        getModel().getLayers().add(new BMNGOneImage());
        
        // Must come after setModel, because it reads the globe from the model.
        setupWorldWindowView();
        
        locationManager =
            (LocationManager)getContext().getSystemService(
                Context.LOCATION_SERVICE);
        
        locationOverlay = new WorldWindBasicLocationOverlay();
        
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // recenter must be computed before lastLocation is overwritten; it is true only
                // while no fix has been stored yet.
                boolean recenter = lastLocation == null;
                lastLocation = location;
                
                if (location != null) {
                    locationOverlay.setLocation(location.getLatitude(),
                        location.getLongitude());
                }
                
                // center the view on the first received location
                if (recenter) {
                    // postDelayed runs this on the view's UI thread after 5000 ms and moves the
                    // eye to 10,000 meters over this fix. Any exception is printed and the view
                    // stays where it was.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final BasicView worldWindowView = (BasicView)getView();
                                final Globe globe = getModel().getGlobe();
                                final Position lookFromPosition =
                                    Position.fromDegrees(
                                        location.getLatitude(),
                                        location.getLongitude(), 10000);
                                
                                worldWindowView.setEyePosition(lookFromPosition,
                                    Angle.fromDegrees(0), Angle.fromDegrees(0),
                                    globe);
                                worldWindowView.setEyeTilt(Angle.fromDegrees(0),
                                    globe);
                                redraw();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                    }, 5000);
                }
            }
            
            // Provider state callbacks are left empty; only fixes are used.
            @Override
            public void onProviderDisabled(String provider) {
                
            }
            
            @Override
            public void onProviderEnabled(String provider) {
                
            }
            
            @Override
            public void onStatusChanged(String provider, int status,
                Bundle extras) {
            }
        };
        
        // Register the listener with the Location Manager to receive location
        // updates
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        
        // onSurfaceCreated moves it above the imagery layers it adds.
        powerOverlay = new PowerTrailWWOverlay();
        getModel().getLayers().add(powerOverlay);
    }
    
    @Override
    public void update(Channel ch) {
        // The single-argument form counts every call as a fresh measurement.
        update(ch, true);
    }
    
    /**
     * A sample is taken only when ch is non-null, updatedMeasurement is true and a fix exists;
     * otherwise the call only manages the log and redraws. Example: switching from channel A to B
     * closes A's log, and the first B sample with a fix opens a new log titled with B's technology
     * name and channel.
     */
    public void update(Channel ch, boolean updatedMeasurement) {
        try {
            if (ch != prevChannel) {
                closeKmlLog();
            }
            
            if (ch != null) {
                if (updatedMeasurement) {
                    // Read once into a local so the trail and the log take latitude and longitude
                    // from the same fix.
                    final Location loc = lastLocation;
                    if (loc != null) {
                        
                        powerOverlay.addSample(loc.getLatitude(),
                            loc.getLongitude(), ch.getChannelPower());
                        
                        // The logger starts lazily on the first usable sample of a channel.
                        if (kmlLogger == null && !loggingDisabled) {
                            try {
                                kmlLogger = new KMLPowerLogger();
                                kmlLogger
                                    .start(ch.getTechnologyName() + " / "
                                        + ch.getChannel());
                            } catch (final Exception e) {
                                loggingDisabled = true;
                                kmlLogger = null;
                                e.printStackTrace();
                                // post runs the toast on the view's UI thread, whatever thread
                                // update was called on.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast
                                            .makeText(
                                                getContext(),
                                                "Logging Failed: "
                                                    + e,
                                                Toast.LENGTH_LONG)
                                            .show();
                                    }
                                });
                            }
                        }
                        
                        if (kmlLogger != null) {
                            kmlLogger
                                .add(loc.getLatitude(), loc.getLongitude(),
                                    ch.getChannelPower());
                        }
                        
                    }
                    
                }
            } else {
                closeKmlLog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally so the next call compares against this channel even when an exception
            // was thrown above.
            prevChannel = ch;
        }
        
        // redraw repaints the globe, and postInvalidate schedules an invalidate from any thread.
        redraw();
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is repeated here so updates resume when the view is attached again after
        // onDetachedFromWindow removed them.
        if (locationManager != null && locationListener != null) {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (locationManager != null && locationListener != null) {
            // Updates stop before the view detaches, so fixes are no longer delivered to a view
            // that is off screen.
            locationManager.removeUpdates(locationListener);
        }
        super.onDetachedFromWindow();
    }

	@Override
	public void closeKmlLog() {
    	// Close errors are ignored and the field is cleared anyway, so the next usable sample
    	// starts a new logger.
    	if (kmlLogger != null) {
            try {
                kmlLogger.close();
            } catch (Exception e) {
                
            } finally {
                kmlLogger = null;
            }
    	}
	}

	@Override
	public void clearData() {
        // Only the trail samples are cleared; the open KML log and the last fix are kept.
        if (powerOverlay != null) {
            powerOverlay.clear();
        }
	}
}
