/*
 * Both methods read GL's status flag after compiling or linking and delete the object that failed,
 * so a 0 return leaves nothing to release. createAndLinkProgram takes two shader ids such as
 * compileShader returns.
 */
package com.calrorix.mosaicapp;

import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * Compiles shaders and links programs on the GL thread. A failure is logged with its info log
 * and gives 0.
 */
public class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    public static int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        // GL writes the status into a one-element array, where 0 means failure.
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "shader compile failed: " + glGetShaderInfoLog(shader));
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * attributes[i] is bound to location i before linking.
     */
    public static int createAndLinkProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        // Bindings take effect only when the program is linked, so they must come before
        // glLinkProgram. An empty array leaves all locations to the linker.
        for (int i = 0; i < attributes.length; i++) {
            glBindAttribLocation(program, i, attributes[i]);
        }
        glLinkProgram(program);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "program link failed: " + glGetProgramInfoLog(program));
            glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
