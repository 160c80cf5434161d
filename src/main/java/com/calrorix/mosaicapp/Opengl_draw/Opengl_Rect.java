/*
 * Draws the outline being dragged as a four-point line loop, using a shared GL program and
 * projection matrix. set_pos and the buffer fill in draw hold the same lock, so the corners are
 * read as a pair. update_handle must run after GlProgram is linked and before update_matrix or
 * draw use the locations it looks up.
 */
package com.calrorix.mosaicapp.Opengl_draw;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * The outline drawn while the user drags. The corners are set on the UI thread and drawn on
 * the GL thread.
 */
public class Opengl_Rect {
    public static int GlProgram;
    // Opengl_Video's matrix_2d itself, never a copy
    public static float[] p_matrix;

    public PointF p1 = new PointF(), p2 = new PointF();

    private int pos_loc, matrix_loc;
    private final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(4 * 2 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public synchronized void set_pos(float x1, float y1, float x2, float y2) {
        p1.set(x1, y1);
        p2.set(x2, y2);
    }

    public void update_handle() {
        pos_loc = glGetAttribLocation(GlProgram, "aPos");
        matrix_loc = glGetUniformLocation(GlProgram, "uMatrix");
    }

    public void update_matrix() {
        glUseProgram(GlProgram);
        glUniformMatrix4fv(matrix_loc, 1, false, p_matrix, 0);
    }

    public void draw() {
        synchronized (this) {
            vertexBuffer.clear();
            // Corner order (x1,y1), (x2,y1), (x2,y2), (x1,y2) traces the edges in sequence for any
            // drag direction.
            vertexBuffer.put(new float[]{p1.x, p1.y, p2.x, p1.y, p2.x, p2.y, p1.x, p2.y});
            vertexBuffer.position(0);
        }
        glUseProgram(GlProgram);
        glEnableVertexAttribArray(pos_loc);
        glVertexAttribPointer(pos_loc, 2, GL_FLOAT, false, 0, vertexBuffer);
        glDrawArrays(GL_LINE_LOOP, 0, 4);
        glDisableVertexAttribArray(pos_loc);
    }
}
