/*
 * Applies per-region effects to each video frame through one GL program. setup compiles the
 * shaders and looks up attribute and uniform locations. setup_list copies the caller's regions
 * into mosaic_list, scaled from surface pixels to video pixels, with their time bounds multiplied
 * by 1000. draw then uploads the regions active at the field current and draws one textured quad.
 * setup must run before draw, the public buffers must be assigned before draw, and current must
 * use the same scale as the stored time bounds.
 */
package com.calrorix.mosaicapp.Opengl_draw;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.daasuu.mp4compose.filter.GlFilter;
import com.daasuu.mp4compose.gl.GlFramebufferObject;
import com.daasuu.mp4compose.utils.EglUtil;
import com.calrorix.mosaicapp.Video_Info;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class mosaic_filter extends GlFilter {
    public static String VERTEX_SHADER = "";
    public static String FRAGMENT_SHADER = "";

    public FloatBuffer vertexBuffer, texBuffer;
    public ShortBuffer indexBuffer;
    /**
     * Two triangles, 3-2-0 and 0-1-2, cover the quad formed by the four vertices in vertexBuffer
     * and texBuffer; draw passes index.length, which is 6, as the element count.
     */
    private short[] index = {
            3, 2, 0,
            0, 1, 2
    };

    private int mProgramHandle;
    private int fragmentShader, vertexShader;
    private int vPositionLoc, texCoordLoc;
    private int textureLoc, rect_sizeloc, rectloc, rect_typeloc, current_timeloc, grid_loc;


    /**
     * Compared against the bounds stored in mosaic_list, so it must use the same units as
     * ori.current_position multiplied by 1000.
     */
    public int current = 0;
    public ArrayList<Mosaic_Info> mosaic_list = new ArrayList<>();


    @Override
    public void setup() {

        vertexShader = EglUtil.loadShader(VERTEX_SHADER, GLES20.GL_VERTEX_SHADER);
        fragmentShader = EglUtil.loadShader(FRAGMENT_SHADER, GLES20.GL_FRAGMENT_SHADER);
        mProgramHandle = EglUtil.createProgram(vertexShader, fragmentShader);

        vPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        texCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
        textureLoc = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        rectloc = GLES20.glGetUniformLocation(mProgramHandle, "rect");
        rect_sizeloc = GLES20.glGetUniformLocation(mProgramHandle, "rect_size");
        current_timeloc = GLES20.glGetUniformLocation(mProgramHandle, "current_time");
        rect_typeloc = GLES20.glGetUniformLocation(mProgramHandle, "rect_type");
        grid_loc = GLES20.glGetUniformLocation(mProgramHandle, "grid");
    }


    /**
     * Replaces mosaic_list with scaled copies, so the caller's list and its points are left
     * unchanged.
     */
    public void setup_list(ArrayList<Mosaic_Info> list) {
        mosaic_list.clear();
        int this_w, this_h;
        // With a 90 or 270 degree rotation the displayed width is the stored height; add_rect
        // swaps the same way, so both methods agree on which axis is which.
        if (Video_Info.degree == 90 || Video_Info.degree == 270) {
            this_w = Video_Info.video_h;
            this_h = Video_Info.video_w;
        } else {
            this_w = Video_Info.video_w;
            this_h = Video_Info.video_h;
        }
        // Example: a rotated frame 1080 wide shown on a surface 540 wide gives retX 2, so a point
        // at x 100 becomes 200.
        float retX = (float) this_w / Video_Info.surface_w;
        float retY = (float) this_h / Video_Info.surface_h;

        for (int i = 0; i < list.size(); i++) {
            Mosaic_Info ori = list.get(i);
            Mosaic_Info tmp = new Mosaic_Info();
            tmp.current_position = ori.current_position * 1000;
            tmp.current_position2 = ori.current_position2 * 1000;
            tmp.type = ori.type;
            tmp.grid = ori.grid;
            tmp.p1 = new PointF(ori.p1.x * retX, ori.p1.y * retY);
            tmp.p2 = new PointF(ori.p2.x * retX, ori.p2.y * retY);

            mosaic_list.add(tmp);
        }
    }

    /**
     * Must run while mProgramHandle is in use, since glUniform writes to the current program; draw
     * calls it right after glUseProgram.
     */
    public void add_rect() {
        int count = 0;

        GLES20.glUniform1i(current_timeloc, current);
        if (mosaic_list.size() > 0) {
            int video_w, video_h;
            if (Video_Info.degree == 90 || Video_Info.degree == 270) {
                video_w = Video_Info.video_h;
                video_h = Video_Info.video_w;
            } else {
                video_w = Video_Info.video_w;
                video_h = Video_Info.video_h;
            }

            int half_w = video_w / 2;
            int half_h = video_h / 2;
            // Sized for every region, though only active ones are filled; f_offset advances by 4
            // per active region, so element i of the rect array is written at rectloc + i.
            float[] f = new float[mosaic_list.size() * 4];
            int f_offset = 0, count2 = 0;
            for (int k = 0; k < mosaic_list.size(); k++) {
                Mosaic_Info in = mosaic_list.get(k);

                // Both bounds are inclusive; a region whose range excludes current sends nothing
                // and leaves no gap in the arrays.
                if (current >= in.current_position && current <= in.current_position2) {
                    RectF rect = in.get_rectf();

                    // Stored as left, bottom, right, top; after the shift and divide below, with
                    // half_w 540 a left of 0 becomes -1 and a right of 1080 becomes 1.
                    f[f_offset] = rect.left;
                    f[f_offset + 1] = rect.bottom;
                    f[f_offset + 2] = rect.right;
                    f[f_offset + 3] = rect.top;

                    // map pixel coordinates to normalized device coordinates (-1..1)
                    f[f_offset] -= half_w;
                    f[f_offset] /= half_w;
                    f[f_offset + 1] -= half_h;
                    f[f_offset + 1] /= half_h;
                    f[f_offset + 2] -= half_w;
                    f[f_offset + 2] /= half_w;
                    f[f_offset + 3] -= half_h;
                    f[f_offset + 3] /= half_h;


                    GLES20.glUniform4f(rectloc + f_offset / 4, f[f_offset], f[f_offset + 1], f[f_offset + 2], f[f_offset + 3]);

                    // type and grid are indexed by count2, which always equals the rect index
                    // f_offset / 4.
                    GLES20.glUniform1i(rect_typeloc + count2, in.type);
                    GLES20.glUniform1f(grid_loc + count2, in.grid);
                    count2++;
                    f_offset += 4;
                }
            }

            count = f_offset / 4;
        }

        // Sent even when mosaic_list is empty, so a count of 0 replaces the value left by the
        // previous frame.
        GLES20.glUniform1i(rect_sizeloc, count);
    }

    /**
     * vertexBuffer, texBuffer and indexBuffer must be assigned before this runs; they are rewound
     * to position 0 because glVertexAttribPointer reads from each buffer's current position.
     */
    @Override
    public void draw(int textureName, GlFramebufferObject fbo) {
        GLES20.glUseProgram(mProgramHandle);

        add_rect();

        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(vPositionLoc);
        // Three floats per vertex position here, two per texture coordinate below, with tightly
        // packed data given by stride 0.
        GLES20.glVertexAttribPointer(vPositionLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, index.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disabled again so the arrays are not left enabled for other draws in the same context.
        GLES20.glDisableVertexAttribArray(vPositionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
    }

    /**
     * Deletes the program and shaders and zeroes their handles; setup must run again before
     * another draw.
     */
    @Override
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = 0;
        GLES20.glDeleteShader(vertexShader);
        vertexShader = 0;
        GLES20.glDeleteShader(fragmentShader);
        fragmentShader = 0;
    }
}
