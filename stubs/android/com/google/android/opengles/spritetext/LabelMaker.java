/*
 * Stand-in for LabelMaker of Google's OpenGL ES sprite-text sample
 * (com.google.android.opengles.spritetext), which no registry serves: draws text labels into one
 * strikeWidth x strikeHeight texture (rows filled left to right, top to bottom) and draws them as
 * textured quads with GL10. Only the members the project calls.
 */
package com.google.android.opengles.spritetext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LabelMaker {
    protected final boolean fullColor;
    protected final int strikeWidth, strikeHeight;
    protected int textureId;
    protected Bitmap bitmap;
    protected Canvas canvas;
    protected int u, v, lineHeight;
    /** Per label: its u, v, width and height in the strike, in pixels. */
    protected final ArrayList<int[]> labels = new ArrayList<int[]>();
    protected final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public LabelMaker(boolean fullColor, int strikeWidth, int strikeHeight) {
        this.fullColor = fullColor;
        this.strikeWidth = strikeWidth;
        this.strikeHeight = strikeHeight;
    }

    public void initialize(GL10 gl) {
        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    }

    public void shutdown(GL10 gl) {
        if (textureId != 0) {
            gl.glDeleteTextures(1, new int[] { textureId }, 0);
            textureId = 0;
        }
    }

    public void beginAdding(GL10 gl) {
        bitmap = Bitmap.createBitmap(strikeWidth, strikeHeight,
            fullColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        labels.clear();
        u = v = lineHeight = 0;
    }

    /** Draws the text into the strike and returns its label id; IllegalArgumentException when full. */
    public int add(GL10 gl, String text, Paint textPaint) {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        int width = (int) Math.ceil(textPaint.measureText(text)), height = fm.descent - fm.ascent;
        if (width > strikeWidth) {
            throw new IllegalArgumentException("Label wider than the strike: " + text);
        }
        if (u + width > strikeWidth) {
            u = 0;
            v += lineHeight;
            lineHeight = 0;
        }
        if (v + height > strikeHeight) {
            throw new IllegalArgumentException("Out of texture space for: " + text);
        }
        canvas.drawText(text, u, v - fm.ascent, textPaint);
        labels.add(new int[] { u, v, width, height });
        u += width;
        lineHeight = Math.max(lineHeight, height);
        return labels.size() - 1;
    }

    public void endAdding(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        bitmap = null;
        canvas = null;
    }

    /** Sets up a y-up pixel projection of the view's size until endDrawing. */
    public void beginDrawing(GL10 gl, float viewWidth, float viewHeight) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, 0.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /** Draws the label with its lower left corner at x, y (y measured from the bottom). */
    public void draw(GL10 gl, float x, float y, int labelID) {
        int[] l = labels.get(labelID);
        float s0 = (float) l[0] / strikeWidth, s1 = (float) (l[0] + l[2]) / strikeWidth;
        float t0 = (float) l[1] / strikeHeight, t1 = (float) (l[1] + l[3]) / strikeHeight;
        quad.clear();
        quad.put(new float[] { x, y, s0, t1, x + l[2], y, s1, t1, x, y + l[3], s0, t0, x + l[2], y + l[3], s1, t0 });
        quad.position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 16, quad);
        quad.position(2);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 16, quad);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void endDrawing(GL10 gl) {
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}
