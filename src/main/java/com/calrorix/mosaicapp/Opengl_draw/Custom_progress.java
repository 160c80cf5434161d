/*
 * Draws a tinted band over a seek bar for each rectangle's time window, with the picked one in a
 * second colour. setProgress, setMax and touches copy the bar's own values into current and max,
 * and onDraw uses max to map each window's milliseconds to pixels along the padded track.
 */
package com.calrorix.mosaicapp.Opengl_draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * The seek bar, with each rectangle's time window drawn over the track.
 */
public class Custom_progress extends SeekBar {
    // the activity's own list
    public ArrayList<Mosaic_Info> mosaic_list = new ArrayList<Mosaic_Info>();
    // the entry picked in the list, drawn in another colour
    public int current_index = -1;
    // the bar's position and length in ms
    public float current;
    public int max;

    private final Paint window_paint = new Paint();
    private final Paint picked_paint = new Paint();

    public Custom_progress(Context context, AttributeSet attrs) {
        super(context, attrs);
        window_paint.setColor(Color.argb(160, 0, 150, 255));
        picked_paint.setColor(Color.argb(160, 255, 80, 0));
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Reads back getProgress, so current holds the value after SeekBar has clamped it into
        // range.
        current = getProgress();
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
        this.max = getMax();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Dragging changes progress inside super.onTouchEvent, so current is refreshed only after
        // that call.
        current = getProgress();
        return handled;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until a length is set there is no scale, and dividing by zero is avoided.
        if (max <= 0)
            return;
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < mosaic_list.size(); i++) {
            Mosaic_Info info = mosaic_list.get(i);
            // Float math: with padding 20, a 1000 px track and max 10000, a start of 2500 ms gives
            // 20 + 1000 * 2500 / 10000 = 270.
            float x1 = left + width * info.current_position / max;
            float x2 = left + width * info.current_position2 / max;
            canvas.drawRect(x1, 0, x2, getHeight(), i == current_index ? picked_paint : window_paint);
        }
    }
}
