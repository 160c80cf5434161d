package com.calrorix.mosaicapp;

/**
 * The picked video, filled by Opengl_Video.onActivityResult, and the GL surface, filled by the
 * renderer.
 */
public class Video_Info {
    // size as stored, before rotation
    public static int video_w, video_h;
    // 0, 90, 180 or 270
    public static int degree;
    // frames per second
    public static float frames;
    // bits per second
    public static int bitrate;
    // microseconds between two frames
    public static long frame_interval;
    // milliseconds
    public static long duration;

    public static int surface_w, surface_h;
}
