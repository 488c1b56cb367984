/*
 * Stand-in for the WorldWind for Android library (gov.nasa.worldwind), which no registry serves:
 * draws a bound surface tile. The stand-in shows the globe as a flat latitude/longitude map of
 * the visible sector, so a tile is a textured rectangle (GLES 2, call on the GL thread).
 */
package gov.nasa.worldwind.render;

import android.opengl.GLES20;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Sector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SurfaceTileRenderer {
    protected int program;

    public void renderTile(DrawContext dc, SurfaceTile tile) {
        if (!tile.bind(dc)) {
            return;
        }
        tile.applyInternalTransform(dc, new Matrix());
        Sector v = dc.getVisibleSector(), s = tile.getSector();
        float x0 = (float) ((s.minLongitude.degrees - v.minLongitude.degrees) / v.getDeltaLonDegrees() * 2 - 1);
        float x1 = (float) ((s.maxLongitude.degrees - v.minLongitude.degrees) / v.getDeltaLonDegrees() * 2 - 1);
        float y0 = (float) ((s.minLatitude.degrees - v.minLatitude.degrees) / v.getDeltaLatDegrees() * 2 - 1);
        float y1 = (float) ((s.maxLatitude.degrees - v.minLatitude.degrees) / v.getDeltaLatDegrees() * 2 - 1);
        // x, y, s, t per corner as a triangle strip; bitmap row 0 (t = 0) is the north edge.
        float[] quad = { x0, y1, 0, 0, x0, y0, 0, 1, x1, y1, 1, 0, x1, y0, 1, 1 };
        FloatBuffer fb = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(quad);
        if (program == 0) {
            program = buildProgram();
        }
        GLES20.glUseProgram(program);
        int p = GLES20.glGetAttribLocation(program, "p"), t = GLES20.glGetAttribLocation(program, "t");
        fb.position(0);
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, fb);
        GLES20.glEnableVertexAttribArray(p);
        fb.position(2);
        GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, fb);
        GLES20.glEnableVertexAttribArray(t);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA); // bitmaps are premultiplied
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    protected static int buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER,
            "attribute vec2 p; attribute vec2 t; varying vec2 v;"
                + " void main() { v = t; gl_Position = vec4(p, 0.0, 1.0); }"));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float; uniform sampler2D s; varying vec2 v;"
                + " void main() { gl_FragColor = texture2D(s, v); }"));
        GLES20.glLinkProgram(program);
        return program;
    }

    protected static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
