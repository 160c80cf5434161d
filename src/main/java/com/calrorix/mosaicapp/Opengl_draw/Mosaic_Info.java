package com.calrorix.mosaicapp.Opengl_draw;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calrorix.mosaicapp.Video_Info;

/**
 * One rectangle: its corners in surface pixels with y up, its time window and its look.
 */
public class Mosaic_Info {
    // the time window in ms, both ends inclusive
    public int current_position, current_position2;
    // 0 mosaic, 1 clear
    public int type;
    public int grid;
    public PointF p1, p2;
    // the rectangle in the surface's NDC, packed as left, bottom, right, top
    public float[] temp = new float[4];

    /**
     * Fills temp with the same packing and (v - half) / half mapping that mosaic_filter.add_rect
     * applies against the video size, here against the surface size.
     */
    public void count_info() {
        RectF rect = get_rectf();
        float half_w = Video_Info.surface_w / 2f;
        float half_h = Video_Info.surface_h / 2f;
        temp[0] = (rect.left - half_w) / half_w;
        temp[1] = (rect.bottom - half_h) / half_h;
        temp[2] = (rect.right - half_w) / half_w;
        temp[3] = (rect.top - half_h) / half_h;
    }

    /**
     * The two corners with left <= right and top <= bottom.
     */
    public RectF get_rectf() {
        RectF rect = new RectF(p1.x, p1.y, p2.x, p2.y);
        rect.sort();
        return rect;
    }
}
