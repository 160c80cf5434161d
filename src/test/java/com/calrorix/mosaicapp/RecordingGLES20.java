/*
 * Robolectric shadow of GLES20 that hands out uniform locations by name and keeps the last values
 * written to each location, so a test can read back what the app set. Locations come from
 * glGetUniformLocation, and the glUniform calls store values under them.
 */
package com.calrorix.mosaicapp;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each uniform name its own block of locations and records what glUniform writes there.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    private static final List<String> names = new ArrayList<>();
    /**
     * Keyed by location, each holding the last write there; glUniform1i stores its int as a
     * one-element float array.
     */
    static final Map<Integer, float[]> uniforms = new ConcurrentHashMap<>();

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        synchronized (names) {
            if (!names.contains(name))
                names.add(name);
            // The location is the name's first-seen position times 100, and the program argument
            // is ignored: the first name gets 0 and the second 100, so element 3 of the second is
            // 103.
            return names.indexOf(name) * 100;
        }
    }

    /**
     * Looking up an unseen name registers it with a block that has no entries yet, so a name never
     * written gives null.
     */
    static float[] uniform(String name, int index) {
        return uniforms.get(glGetUniformLocation(0, name) + index);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        uniforms.put(location, new float[]{x});
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        uniforms.put(location, new float[]{x});
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        uniforms.put(location, new float[]{x, y, z, w});
    }
}
