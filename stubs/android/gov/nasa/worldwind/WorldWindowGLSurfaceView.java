/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * a GLSurfaceView (GLES 2, rendering when asked) that draws the model's layers each frame, in
 * list order, with a DrawContext for the view's eye.
 */
package gov.nasa.worldwind;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.SurfaceTileRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Unlike the WorldWind library, this view installs no input handler and makes no view from the
 * configuration, so touches do not move the eye; it moves only through BasicView.setEyePosition.
 */
public class WorldWindowGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    protected volatile Model model;
    protected final BasicView view = new BasicView();
    protected SurfaceTileRenderer surfaceTileRenderer;
    protected int viewportWidth, viewportHeight;

    public WorldWindowGLSurfaceView(Context context) {
        super(context);
        init(null);
    }

    public WorldWindowGLSurfaceView(Context context, GLSurfaceView.EGLConfigChooser configChooser) {
        super(context);
        init(configChooser);
    }

    public WorldWindowGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    protected void init(GLSurfaceView.EGLConfigChooser configChooser) {
        if (isInEditMode()) {
            return;
        }
        setEGLContextClientVersion(2);
        if (configChooser != null) {
            setEGLConfigChooser(configChooser);
        }
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
        redraw();
    }

    public View getView() {
        return view;
    }

    public void redraw() {
        requestRender();
    }

    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // A new GL context: textures and programs of the old one are gone.
        surfaceTileRenderer = new SurfaceTileRenderer();
        GLES20.glClearColor(0, 0, 0, 1);
    }

    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
    }

    /**
     * Layers draw straight onto a cleared black frame with no scene controller or terrain, unlike
     * WorldWind, whose scene controller tessellates the globe's terrain before the layers render
     * onto it.
     */
    public void onDrawFrame(GL10 glUnused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Model m = model;
        if (m == null) {
            return;
        }
        DrawContext dc = new DrawContext(m.getGlobe(), view, viewportWidth, viewportHeight, surfaceTileRenderer);
        if (dc.getVisibleSector() == null) {
            return;
        }
        for (Layer layer : m.getLayers()) {
            try {
                layer.render(dc);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
