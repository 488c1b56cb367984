/*
 * Shows a satellite-imagery map that plots a trail of channel power readings at the device's
 * location and logs them to KML. Each constructor ends in initView, which stacks the tile overlay,
 * the my-location overlay and the power trail overlay. update takes a Channel, adds its power at
 * the latest location fix to the trail and to the current KML logger, and closes the logger
 * whenever the channel object changes, so each channel gets its own log.
 */
package com.telvovan.mobile.sa.map;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.Toast;

import com.telvovan.mobile.tech.Channel;
import com.telvovan.sa.measure.KMLPowerLogger;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class PowerTrackingGoogleMap
    extends MapView
    implements PowerTrackingMap
{

    public final static String DEFAULT_API_KEY= "YOUR_GOOGLE_MAPS_API_KEY";

    protected MyLocationOverlay locationOverlay= null;
    protected PowerTrailOverlay powerOverlay= null;

    protected KMLPowerLogger kmlLogger = null;
    /**
     * Set once starting a logger fails; after that, update never tries to open another log for
     * this view.
     */
    protected boolean loggingDisabled = false;

    /**
     * Channel passed to the previous update, compared by reference to detect a switch.
     */
    protected Channel prevChannel = null;

    public PowerTrackingGoogleMap(Context context, String apiKey) {
        super(context, apiKey);
        initView();
    }

    public PowerTrackingGoogleMap(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initView();
    }

    public PowerTrackingGoogleMap(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public PowerTrackingGoogleMap(Context context) {
        super(context, DEFAULT_API_KEY);
        initView();
    }


    protected void initView()
    {


        // Skipped in layout edit mode, where no overlays or location listeners are created.
        if (!isInEditMode()) {
            TileFactoryOverlay satelliteOverlay = TileFactoryOverlay.createUSDANAIP();
            getOverlays().add(satelliteOverlay);

            locationOverlay= new MyLocationOverlay(getContext(), this);
            getOverlays().add(locationOverlay);
            setBuiltInZoomControls(true);
            locationOverlay.enableMyLocation();
            locationOverlay.enableCompass();
            setSatellite(true);

            powerOverlay = new PowerTrailOverlay();
            getOverlays().add(powerOverlay);

            // Center on current location and set zoom to current location but give it time to acquire lock...
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs 5000 ms after setup; if there is still no fix, the map is left
                        // where it is.
                        if (locationOverlay.getMyLocation() != null) {
                            getController().setCenter(locationOverlay.getMyLocation());
                            getController().zoomToSpan(0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    }

    @Override
	public void onDetachedFromWindow() {
        locationOverlay.disableMyLocation();
        locationOverlay.disableCompass();

        super.onDetachedFromWindow();
    }


    @Override
    public void clearData() {
        powerOverlay.clear();
    }

    @Override
	public void update(Channel ch) {
        update(ch, true);
    }

	@Override
	public void closeKmlLog() {
    	if (kmlLogger != null) {
    		try {
				kmlLogger.close();            
			}
			catch (Exception e) {
				// ignore will close anyway.   
			}
			finally {
				// Cleared even if close throws, so the next update with a fix opens a fresh log.
				kmlLogger= null;
			}
    	}
	}

    /**
     * With updatedMeasurement false, only the channel-change and null-channel handling runs and no
     * sample is added, but the view is still invalidated.
     */
    public void update(Channel ch, boolean updatedMeasurement) {
        try {
            // Compared by reference, so a different Channel object ends the current log even if it
            // describes the same channel.
            if (ch!=prevChannel)
                closeKmlLog();
                
            if (ch!=null) {
                if (updatedMeasurement) {
                    Location loc = locationOverlay.getLastFix();
                    if (loc != null) {
                    	powerOverlay.addSample(loc.getLatitude(), loc.getLongitude(), ch.getChannelPower());
                    	if (kmlLogger == null && !loggingDisabled) {
                    		try {
                    			kmlLogger = new KMLPowerLogger();
                    			// Names the log after the channel's technology name and channel,
                    			// joined by " / ".
                    			kmlLogger.start(ch.getTechnologyName() + " / " + ch.getChannel()); // create the log
                    		}
                    		catch (final Exception e) {
                    			// Unable to start the KML logger file - stop trying
                    			loggingDisabled= true;
                    			kmlLogger= null;
                    			e.printStackTrace();
        					    // Posted so the Toast is shown on the view's UI thread, whatever
        					    // thread calls update.
        					    post(new Runnable() {
        							public void run () {
        	                            Toast.makeText(getContext(), "Logging Failed: "+e, Toast.LENGTH_LONG).show();
        							}
        					    });
                    		}
                    	}
                    	if (kmlLogger != null)
                    		kmlLogger.add(loc.getLatitude(), loc.getLongitude(), ch.getChannelPower());
                    }
                }
            }
            else
                closeKmlLog();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Recorded in finally, so the comparison on the next call uses this channel even after
            // an exception.
            prevChannel= ch; 
        }

        // postInvalidate rather than invalidate, so a redraw can be requested from a thread other
        // than the UI thread.
        postInvalidate();
    }

}
