/*
 * Starts SAActivity under Robolectric with native graphics, dismisses its first dialog, opens the
 * third tab, and sends GPS fixes to the map's LocationManager while the default source is
 * connected. It then checks four things: the reading text matches the meter, the trail holds most
 * of the walk, tiles fetched through the HTTP proxy from a local TileServer are cached as
 * 512-pixel images, and the meter draws differently for two power levels. The @Before and @After
 * methods point the JVM proxy properties at the tile server and put the old values back
 * afterwards.
 */
package com.telvovan.mobile.sa.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvovan.mobile.sa.R;
import com.telvovan.mobile.sa.SAActivity;
import com.telvovan.mobile.sa.nav.NavigationHelper;
import com.telvovan.sa.measure.ChannelPowerTrackerView;
import com.telvovan.sa.measure.PowerMeterView;
import com.telvovan.stubs.tiles.TileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's track tab with test data GSM connected and the device walking: the reading and meter follow the
 * channel power, the trail holds the walk, and the imagery tiles come from the stand-in tile server
 * (through the JVM proxy settings) into era/maps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class TrackTabTest {
    static final double LAT = 38.8895, LON = -77.0353;

    TileServer tiles;
    String oldHost, oldPort;

    @Before
    public void startTileServer() throws Exception {
        // Port 0 leaves the choice of port to the server; the proxy port below is read back from
        // tiles.getPort().
        tiles = new TileServer(0);
        // System.setProperty returns the previous value, or null if there was none, so it can be
        // restored after the test.
        oldHost = System.setProperty("http.proxyHost", "127.0.0.1");
        oldPort = System.setProperty("http.proxyPort", Integer.toString(tiles.getPort()));
    }

    @After
    public void stopTileServer() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        tiles.close();
    }

    static void restore(String key, String value) {
        // A null previous value means the property was unset, and System.setProperty rejects a
        // null value, so the property is cleared instead.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    static void moveTo(LocationManager lm, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime timestamp are set, so the fix carries
        // a current time in each clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the fix to the listeners registered on this particular
        // LocationManager.
        shadowOf(lm).simulateLocation(l);
    }

    static Bitmap draw(View v) {
        // The view must already be laid out, because Bitmap.createBitmap throws for a width or
        // height of 0.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static void connectDisconnect(SAActivity act) {
        // The same menu item serves both directions: the test selects it once to connect and again
        // in finally to disconnect.
        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(act).getOptionsMenu().findItem(SAActivity.CONNECT_DISCONNECT_ID));
    }

    @Test
    public void readingsTrailAndTilesShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built so its location requests are
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        SAActivity act = Robolectric.buildActivity(SAActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ActionBar bar = act.getActionBar();
        // Index 2 is the third tab.
        bar.selectTab(bar.getTabAt(2));
        // Runs the pending main-looper tasks so the tab's content exists before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // the tab hosts PowerTrackingActivity's window, which findViewById does not enter
        ChannelPowerTrackerView tracker = ReflectionHelpers.<NavigationHelper>getField(act, "mNavigationHelper").getChannelPowerTrackerView();
        PowerTrackingGoogleMap map = (PowerTrackingGoogleMap) tracker.findViewById(R.id.powerTrackingMap);
        // Robolectric keeps locations per LocationManager: the fixes go to the map's own one
        LocationManager lm = map.getContext().getSystemService(LocationManager.class);
        // One fix is delivered before connecting so the map has a position when the source starts.
        moveTo(lm, LAT, LON);
        connectDisconnect(act); // test data GSM, the default source
        try {
            // after 5 s the map centres on the fix
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(19, map.getZoomLevel());
            for (int i = 0; i < 25; i++) {
                // Each of the 25 fixes steps 4e-5 degrees north and 6e-5 degrees east; the last
                // one lies 0.00096 degrees north and 0.00144 degrees east of the start. The 60 ms
                // sleep lets background threads run in real time between fixes.
                moveTo(lm, LAT + i * 4e-5, LON + i * 6e-5);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(60);
            }
        } finally {
            // Disconnecting in finally stops the source even when an assertion inside the try
            // fails.
            connectDisconnect(act);
        }
        // Gives worker threads time to post their last results, which the following idle then
        // runs.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        PowerMeterView meter = (PowerMeterView) tracker.findViewById(R.id.powerMeterView);
        String reading = ((TextView) tracker.findViewById(R.id.powerReadingTextView)).getText().toString();
        // The cast truncates toward zero, so a meter power of -62.7 must be shown as "-62 dBm".
        assertEquals((int) meter.getPower() + " dBm", reading);
        // At least 20 of the 25 fixes must appear, which allows the map to hold fewer entries than
        // fixes.
        assertTrue(map.powerOverlay.pointMap.size() >= 20);

        View screen = act.getWindow().getDecorView();
        // The bitmap is discarded; drawing only triggers the tile requests.
        draw(screen); // asks for the tiles in view
        File cached = new File(Environment.getExternalStorageDirectory(), "era/maps/isse.cr.usgs.gov/0");
        // Polls for up to 10 s (100 times 100 ms) until at least two files appear in the cache
        // directory.
        for (int i = 0; i < 100 && (cached.list() == null || cached.list().length < 2); i++)
            Thread.sleep(100);
        Thread.sleep(300); // the loader sets the image just after caching the file
        File[] files = cached.listFiles();
        assertTrue(files != null && files.length >= 2);
        // Any cached file will do; listFiles gives no particular order.
        byte[] png = Files.readAllBytes(files[0].toPath());
        assertEquals(512, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // A screenshot is written only when the screenshot.dir property names a directory.
        if (System.getProperty("screenshot.dir") != null) {
            try (FileOutputStream os = new FileOutputStream(new File(System.getProperty("screenshot.dir"), "track-tab.png"))) {
                draw(screen).compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }

        // the meter's cells tell the levels apart
        meter.setPower(-68);
        Bitmap low = draw(meter);
        meter.setPower(-47);
        // A -68 and a -47 dBm meter must not render to identical pixels.
        assertFalse(draw(meter).sameAs(low));
    }
}
