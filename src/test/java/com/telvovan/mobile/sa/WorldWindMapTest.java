package com.telvovan.mobile.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.telvovan.mobile.sa.map.worldwind.PowerTrackingWWMap;
import com.telvovan.mobile.sa.map.worldwind.PowerTrailWWOverlay;
import com.telvovan.mobile.sa.map.worldwind.WorldWindBasicLocationOverlay;

import gov.nasa.worldwind.layers.BasicTiledImageLayer;
import gov.nasa.worldwind.layers.Earth.BMNGOneImage;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.WMSTiledImageLayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** With the WorldWind preference on, the track tab's map is the WorldWind one, with its layers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorldWindMapTest.GlesWithExtensions.class)
public class WorldWindMapTest {

    /** GL_EXTENSIONS of a device without DXT1 (no GL context runs here). */
    @Implements(GLES20.class)
    public static class GlesWithExtensions extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return name == GLES20.GL_EXTENSIONS ? "GL_OES_rgb8_rgba8 GL_OES_depth24" : "";
        }
    }

    @Test
    public void worldWindMapReplacesGoogleMap() {
        Context app = RuntimeEnvironment.getApplication();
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

        // The GL surface's creation adds the imagery layers of wwconfig/, with the trail and the
        // location marker drawn above them.
        Layer trail = layers.get(1);
        map.onSurfaceCreated(null, null);
        assertEquals(5, layers.size());
        assertEquals("i-cubed Landsat", ((WMSTiledImageLayer) layers.get(1)).getName());
        assertEquals("MS Virtual Earth Aerial", ((BasicTiledImageLayer) layers.get(2)).getName());
        assertSame(trail, layers.get(3));
        assertTrue(layers.get(4) instanceof WorldWindBasicLocationOverlay);
    }
}
