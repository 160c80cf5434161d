package com.calrorix.mosaicapp;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import java.io.IOException;

/**
 * Reads the picked video's metadata. A value the video does not hold is reported as an
 * IOException, as the video cannot be read then.
 */
public class Video_API {

    private static String read(Context context, MediaSource source, int key) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source.uri);
            String value = retriever.extractMetadata(key);
            if (value == null)
                throw new IOException("no metadata " + key + " in " + source.uri);
            return value;
        } finally {
            retriever.release();
        }
    }

    private static int read_int(MediaSource source, int key) throws IOException {
        return Integer.parseInt(read(source.context, source, key));
    }

    /**
     * Returns width and height as stored, before rotation.
     */
    public static Pair<Integer, Integer> getVideoSize(MediaSource source) throws IOException {
        return new Pair<>(read_int(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                read_int(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
    }

    public static int get_rotation(MediaSource source) throws IOException {
        return read_int(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    }

    /**
     * Frames per second, from the frame count over the duration.
     */
    public static float getFramerate(MediaSource source) throws IOException {
        return read_int(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT) * 1000f / get_duration(source);
    }

    public static int get_bitrate(Context context, MediaSource source) throws IOException {
        return Integer.parseInt(read(context, source, MediaMetadataRetriever.METADATA_KEY_BITRATE));
    }

    /**
     * Microseconds between two frames.
     */
    public static long get_frame_interval(MediaSource source) throws IOException {
        return (long) (1000000 / getFramerate(source));
    }

    /**
     * Milliseconds.
     */
    public static long get_duration(MediaSource source) throws IOException {
        return Long.parseLong(read(source.context, source, MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}
