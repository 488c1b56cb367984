package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.telvovan.mobile.sa.map.worldwind.PowerTrackingWWMap;
import com.telvovan.mobile.sa.map.worldwind.PowerTrailWWOverlay;
import com.telvovan.mobile.sa.map.worldwind.WorldWindBasicLocationOverlay;
import com.telvovan.stubs.tiles.TileServer;

import gov.nasa.worldwind.layers.BasicTiledImageLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.WMSTiledImageLayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * With the WorldWind preference on, the track tab's map is the WorldWind one, with its layers; once a fix
 * has brought the eye down, its aerial layer draws tiles from the stand-in tile server (through the JVM
 * proxy settings).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WorldWindMapTest.GlesWithExtensions.class, WorldWindMapTest.TextureUploads.class })
public class WorldWindMapTest {

    /** GL_EXTENSIONS of a device without DXT1 (no GL context runs here). */
    @Implements(GLES20.class)
    public static class GlesWithExtensions extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_EXTENSIONS ? "GL_OES_rgb8_rgba8 GL_OES_depth24" : "";
        }
    }

    /** Keeps the images the layers upload as textures. */
    @Implements(GLUtils.class)
    public static class TextureUploads {
        static final List<Bitmap> images = new CopyOnWriteArrayList<Bitmap>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            images.add(bitmap);
        }
    }

    static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    @Test
    public void worldWindMapReplacesGoogleMapAndDrawsAerialTiles() throws Exception {
        TileServer tiles = new TileServer(0);
        String oldHost = System.setProperty("http.proxyHost", "127.0.0.1");
        String oldPort = System.setProperty("http.proxyPort", Integer.toString(tiles.getPort()));
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preferences_worldwind_enabled), true).commit();
            SAActivity activity = Robolectric.buildActivity(SAActivity.class).setup().get();

            ViewGroup holder = (ViewGroup) activity.mNavigationHelper.getChannelPowerTrackerView()
                .findViewById(R.id.powerTrackingMapHolder);
            assertEquals(1, holder.getChildCount());
            PowerTrackingWWMap map = (PowerTrackingWWMap) holder.getChildAt(0);
            List<Layer> layers = map.getModel().getLayers();
            assertEquals(2, layers.size());
            assertTrue(layers.get(0) instanceof BMNGOneImage);
            assertTrue(layers.get(1) instanceof PowerTrailWWOverlay);

            // The GL surface's creation adds the imagery layers of wwconfig/ (Landsat over WMS, then the
            // aerial tiles), with the trail and the location marker drawn above them.
            Layer trail = layers.get(1);
            map.onSurfaceCreated(null, null);
            assertEquals(5, layers.size());
            assertTrue(layers.get(1) instanceof WMSTiledImageLayer);
            assertTrue(layers.get(2) instanceof BasicTiledImageLayer && !(layers.get(2) instanceof WMSTiledImageLayer));
            assertSame(trail, layers.get(3));
            assertTrue(layers.get(4) instanceof WorldWindBasicLocationOverlay);

            // 5 s after the first fix the eye is 10 km above it, where the aerial layer's 256-pixel tiles show
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(38.8895);
            here.setLongitude(-77.0353);
            shadowOf(map.getContext().getSystemService(LocationManager.class)).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            map.onSurfaceChanged(null, 400, 300);
            for (int i = 0; i < 100 && TextureUploads.images.stream().noneMatch(b -> b.getWidth() == 256); i++) {
                map.onDrawFrame(null); // asks for the tiles in view, draws those that came
                Thread.sleep(100);
            }
            assertTrue(TextureUploads.images.stream().anyMatch(b -> b.getWidth() == 256 && b.getHeight() == 256));
        } finally {
            restore("http.proxyHost", oldHost);
            restore("http.proxyPort", oldPort);
            tiles.close();
        }
    }
}
