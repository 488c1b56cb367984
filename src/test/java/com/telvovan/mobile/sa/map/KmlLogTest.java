/*
 * Tests how the power tracker writes KML logs under era/ in external storage. The first test
 * grants location permission, simulates a GPS fix and starts PowerTrackingActivity. It then feeds
 * FFT frames through updatePower, changes the channel field, idles the main looper and reads the
 * files. The second test writes through KMLPowerLogger directly under a German default locale and
 * checks the coordinate format.
 */
package com.telvovan.mobile.sa.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.telvovan.mobile.sa.PowerTrackingActivity;
import com.telvovan.mobile.sa.R;
import com.telvovan.sa.measure.ChannelPowerTrackerView;
import com.telvovan.sa.measure.KMLPowerLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each located reading of the track tab's channel becomes a placemark in era/<time>_era.kml; a
 * channel change closes the log, and the next reading opens a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlLogTest {

    @Test
    public void readingsGoToOneLogPerChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the fix are set before the activity is built, so a location exists
        // when the first reading arrives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.8895);
        here.setLongitude(-77.0353);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        PowerTrackingActivity act = Robolectric.buildActivity(PowerTrackingActivity.class).setup().get();
        ChannelPowerTrackerView tracker = act.getPowerTrackingView();
        // 1024 bins of 2 MHz / 1024 ≈ 1953 Hz each.
        float[] fft = new float[1024];
        Arrays.fill(fft, -100f);
        // Bins 500–523 sit around the centre bin 512, about 47 kHz raised to -60 dBm.
        Arrays.fill(fft, 500, 524, -60f);
        File era = new File(Environment.getExternalStorageDirectory(), "era");

        tracker.updatePower(880000000L, 2000000L, fft); // channel 182 at the centre
        // Two readings on channel 182 make two placemarks in the first log.
        tracker.updatePower(880000000L, 2000000L, fft);
        ((EditText) act.findViewById(R.id.channelMeasurementChannelEditText)).setText("183");
        // Idling runs the channel change's handling on the main looper, which closes the 182 log.
        shadowOf(Looper.getMainLooper()).idle();
        File[] logs = era.listFiles((d, n) -> n.endsWith("_era.kml"));
        assertEquals(1, logs.length);
        String first = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(first, first.contains("<name>GSM / 182</name>") && first.trim().endsWith("</kml>"));
        // Splitting on the tag yields one more part than there are placemarks: three parts for two
        // placemarks.
        assertEquals(2, first.split("<Placemark>").length - 1);
        // Coordinates are written longitude, latitude, altitude with six decimals, so -77.0353
        // becomes -77.035300.
        assertTrue(first, first.contains("<coordinates>-77.035300,38.889500,0.000000</coordinates>"));

        Thread.sleep(1100); // log names count seconds
        tracker.updatePower(880000000L, 2000000L, fft); // channel 183, 200 kHz up, still in view
        ((EditText) act.findViewById(R.id.channelMeasurementChannelEditText)).setText("182");
        shadowOf(Looper.getMainLooper()).idle();
        logs = era.listFiles((d, n) -> n.endsWith("_era.kml"));
        // Sorting by name puts the later log at index 1, since the names begin with their time.
        Arrays.sort(logs);
        assertEquals(2, logs.length);
        File second = logs[1];
        String text = new String(Files.readAllBytes(second.toPath()));
        assertTrue(text, text.contains("<name>GSM / 183</name>") && text.trim().endsWith("</kml>"));
        // Only the one reading taken on 183 went into this log.
        assertEquals(1, text.split("<Placemark>").length - 1);
    }

    /** A device set to a language that writes decimal commas still logs KML coordinates with points. */
    @Test
    public void coordinatesUseDecimalPointsInAnyLanguage() throws Exception {
        Locale saved = Locale.getDefault();
        // German formatting writes decimal commas, so a locale-dependent format would give
        // -77,035300.
        Locale.setDefault(Locale.GERMANY);
        try {
            KMLPowerLogger log = new KMLPowerLogger();
            log.start("GSM / 182");
            log.add(38.8895, -77.0353, -60f);
            // Close writes the end of the document before the file is read.
            log.close();
        } finally {
            Locale.setDefault(saved);
        }
        File[] logs = new File(Environment.getExternalStorageDirectory(), "era").listFiles((d, n) -> n.endsWith("_era.kml"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text, text.contains("<coordinates>-77.035300,38.889500,0.000000</coordinates>"));
    }
}
