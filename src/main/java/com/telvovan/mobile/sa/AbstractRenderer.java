package com.telvovan.mobile.sa;

import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import com.telvovan.mobile.util.DisplayDensity;
import com.google.android.opengles.spritetext.LabelMaker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base renderer that draws in pixel coordinates with the origin at the top left and y growing
 * downward. Subclasses draw only inside draw(), and frames are serialised by sem.
 */
public abstract class AbstractRenderer implements GLSurfaceView.Renderer {

  private FloatBuffer lineDrawingBuffer = null;
  private ShortBuffer lineDrawingIndeciesBuffer = null;
  /**
   * A single permit, so only one frame draws at a time. Subclasses can hold it to change state
   * without overlapping a frame.
   */
  protected Semaphore sem = new Semaphore(1);

  private Paint mLabelPaint;
  private LabelMaker mLabels;
  private GL10 currentGl = null;
  private List<float[]> labelCache = new ArrayList<float[]>();

  private static final int MAX_LABELS = 3;

  /**
   * Create an instance of the renderer
   */
  protected AbstractRenderer() {
    initLineDrawingBuffer();
  }

  /**
   * Get back a FloatBuffer containing a packed verts for OpenGL
   * 
   * @param buffer
   *          An array of floats
   * @return The buffer containing the floats
   */
  protected static FloatBuffer wrap(final float[] buffer) {
    // Four bytes per float. GL pointer calls need a direct buffer in native byte order.
    ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length * 4);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.put(buffer);
    // Rewound so that GL reads from the first element.
    fb.position(0);
    return fb;
  }

  /**
   * Wrap a short array for OpenGL call
   * 
   * @param buffer
   *          An array of shorts
   * @return The buffer containing the shorts
   */
  protected static ShortBuffer wrap(final short[] buffer) {
    ByteBuffer bb = ByteBuffer.allocateDirect(buffer.length * 2);
    bb.order(ByteOrder.nativeOrder());
    ShortBuffer sb = bb.asShortBuffer();
    sb.put(buffer);
    sb.position(0);
    return sb;
  }

  private void initLineDrawingBuffer() {
    // 16 bytes hold two 2D points. This buffer is shared by every drawLine call and overwritten
    // each time.
    ByteBuffer bb = ByteBuffer.allocateDirect(4 /* 4 bytes per float */* 2 /* x, y */* 2 /* 2 points */);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.position(0);
    lineDrawingBuffer = fb;
    lineDrawingIndeciesBuffer = wrap(new short[] { 0, 1 });
  }

  protected final void drawLine(GL10 gl, float x0, float y0, float x1, float y1) {
    // The position is reset both before writing and after, so GL reads the four new values from
    // the start.
    lineDrawingBuffer.position(0);
    lineDrawingBuffer.put(x0);
    lineDrawingBuffer.put(y0);
    lineDrawingBuffer.put(x1);
    lineDrawingBuffer.put(y1);
    lineDrawingBuffer.position(0);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, lineDrawingBuffer);
    gl.glDrawArrays(GL10.GL_LINES, 0, 2);
  }

  /**
   * Override to specify a non-default EGLConfig.
   * 
   * @return the EGLConfig spec
   */
  public int[] getConfigSpec() {
    // We don't need a depth buffer, and don't care about our
    // color depth.
    return new int[] { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
  }

  /**
   * The currentWidth and height
   */
  protected int width = 0, height = 0;

  @Override
  public void onDrawFrame(GL10 gl) {
    // Let this run atomically
    try {
      // If the wait is interrupted, the frame is skipped rather than drawn without the lock.
      sem.acquire();
    }
    catch(Exception e) {
      return;
    }
    try {

      /*
       * Usually, the first thing one might want to do is to clear the screen.
       * The most efficient way of doing this is to use glClear().
       */
      gl.glDisable(GL10.GL_DITHER);
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

      /*
       * Set up a 2D projection for drawing
       */
      gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();
      // Top and bottom are swapped, so y=0 is the top edge and y=height is the bottom, as in
      // screen coordinates.
      GLU.gluOrtho2D(gl, 0, width, height, 0);

      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

      try {
        // getGl() and the helpers built on it work only during draw(). Outside it the stored GL is
        // null and those helpers throw NullPointerException.
        this.currentGl = gl;
        draw(gl, width, height);
        // This must run before currentGl is cleared, because drawing labels needs the GL.
        flushStrings();
      }
      finally {
        this.currentGl = null;
      }
    }
    finally {
      sem.release();
    }
  }

  protected int getWidth() {
    return width;
  }

  protected int getHeight() {
    return height;
  }

  protected GL10 getGl() {
    return this.currentGl;
  }

  protected void translate(float x, float y) {
    getGl().glTranslatef(x, y, 0);
  }

  protected void drawLine(float x0, float y0, float x1, float y1) {
    drawLine(getGl(), x0, y0, x1, y1);
  }

  protected void setColor(int r, int g, int b) {
    setColor(r, g, b, 255);
  }

  protected void setColor(int r, int g, int b, int alpha) {
    // Channels run from 0 to 255 and are scaled to 0..1, e.g. 128 becomes about 0.502.
    getGl().glColor4f(r / 255f, g / 255f, b / 255f, alpha / 255f);
  }

  protected void setColor(int argb) {
    setColor(Color.red(argb), Color.green(argb), Color.blue(argb), Color.alpha(argb));
  }

  /**
   * The rectangle is covered by two separate three-vertex triangles. Each call allocates two new
   * direct buffers.
   */
  protected void fillRect(float x, float y, float width, float height) {
    getGl().glVertexPointer(2, GL10.GL_FLOAT, 0, wrap(new float[]{ x, y, x + width, y, x,
                                                         y + height }));
    getGl().glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 3);
    getGl().glVertexPointer(2, GL10.GL_FLOAT, 0, wrap(new float[]{ x, y + height, x + width, y,
                                                         x + width, y + height }));
    getGl().glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 3);
  }

  protected void drawString(float x, float y, String str) {
    addCachedLabel(x, y, str);
  }

  /**
   * Add a label to the cache
   * 
   * @param x
   * @param y
   * @param str
   */
  protected void addCachedLabel(float x, float y, String str) {
    // Label resources are created lazily on the first string, when a GL is available.
    if(mLabelPaint == null) {
      mLabelPaint = new Paint();
      mLabelPaint.setTextSize(DisplayDensity.scale(16f));
      mLabelPaint.setAntiAlias(true);
      mLabelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
    }
    if(mLabels == null) {
      mLabels = new LabelMaker(false, 256, 64);
      mLabels.initialize(getGl());
      mLabels.beginAdding(getGl());
    }
    else if(labelCache.size() == 0) {
      mLabels.shutdown(getGl());
      mLabels.initialize(getGl());
      mLabels.beginAdding(getGl());
    }
    try {
      int lid = mLabels.add(getGl(), str, mLabelPaint);
      // Each entry is stored as {labelId, x, y}. The id is held as a float and cast back to int
      // when drawn.
      labelCache.add(new float[]{ lid, x, y });
    }
    catch(IllegalArgumentException e) {
      // Probably run out of texture space or something, draw what has successfully been added
      // already
      System.err.println("Out of texture space? " + labelCache.size());
      // When the texture is full, labels added so far are drawn. The label that failed is dropped,
      // not retried.
      drawCachedLabels();
    }
    
    // At most MAX_LABELS labels share one 256x64 texture before the batch is drawn and the texture
    // restarted.
    if(labelCache.size() >= MAX_LABELS) {
      drawCachedLabels();
    }
  }

  /**
   * Draw the labels from the caches. Applies and renders them.
   */
  protected void drawCachedLabels() {
    if(labelCache.size() > 0) {
      mLabels.endAdding(getGl());
      mLabels.beginDrawing(getGl(), width, height);
      for (float[] l : labelCache) {
        // y is flipped with height - y because LabelMaker measures y from the bottom, while
        // callers use a top-left origin.
        mLabels.draw(getGl(), l[1], height - l[2], (int) l[0]);
      }
      mLabels.endDrawing(getGl());
      mLabels.shutdown(getGl());
      mLabels.initialize(getGl());
      mLabels.beginAdding(getGl());
      labelCache.clear();
    }
  }

  /**
   * To save of forgetting you can simply flush all strings that might be in the cache by calling
   * this.
   */
  protected void flushStrings() {
    drawCachedLabels();
  }

  protected abstract void draw(GL10 gl, int width, int height);

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // The surface is always treated as landscape: portrait dimensions are swapped so width >=
    // height for both the viewport and the stored size.
    if(height > width) {
      int x = width;
      width = height;
      height = x;
    }
    gl.glViewport(0, 0, width, height);
    this.width = width;
    this.height = height;
    /*
     * Set our projection matrix. This doesn't have to be done each time we draw, but usually a new
     * projection needs to be set when the viewport is resized.
     */
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    // onDrawFrame reloads the projection on every frame, so this matrix is replaced before any
    // drawing.
    gl.glOrthox(0, width, height, 0, 0, 1);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    gl.glDisable(GL10.GL_DITHER);
    /*
     * Some one-time OpenGL commands.
     */
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
    gl.glShadeModel(GL10.GL_SMOOTH);
    gl.glDisable(GL10.GL_DEPTH_TEST);
  }

}
