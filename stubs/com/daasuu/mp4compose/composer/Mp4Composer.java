// Stand-in for Mp4Composer, which no registry here serves. The real library decodes, renders
// through a GL filter and re-encodes; that is not rebuilt. This one drives the filter over the
// source's frame times, read from its own metadata, and writes the destination by copying the
// source's bytes.
package com.daasuu.mp4compose.composer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.daasuu.mp4compose.filter.GlFilter;
import com.daasuu.mp4compose.gl.GlFramebufferObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Mp4Composer {

    public interface Listener {
        // 0 to 1
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final Uri source;
    private final String destinationPath;
    private final Context context;
    private Listener listener;
    private GlFilter filter = new GlFilter();

    public Mp4Composer(Uri source, String destinationPath, Context context) {
        this.source = source;
        this.destinationPath = destinationPath;
        this.context = context;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer filter(GlFilter filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    compose();
                    listener.onCompleted();
                } catch (Exception e) {
                    listener.onFailed(e);
                }
            }
        }).start();
        return this;
    }

    private void compose() throws Exception {
        long durationUs, frameCount;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, source);
            durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            frameCount = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
        } finally {
            retriever.release();
        }

        GlFramebufferObject fbo = new GlFramebufferObject();
        filter.setup();
        for (long i = 0; i < frameCount; i++) {
            long timeUs = i * durationUs / frameCount;
            listener.onCurrentWrittenVideoTime(timeUs);
            // Each frame draws texture name 0 into an empty framebuffer object, where the library
            // passes the decoded frame's texture.
            filter.draw(0, fbo);
            listener.onProgress((double) timeUs / durationUs);
        }
        filter.release();

        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(destinationPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
