// Stand-in for Mp4Composer's GlFilter, which no registry here serves: the hooks that
// Mp4Composer's frame loop calls and that a filter overrides.
package com.daasuu.mp4compose.filter;

import com.daasuu.mp4compose.gl.GlFramebufferObject;

public class GlFilter {
    public void setup() {
    }

    public void draw(int textureName, GlFramebufferObject fbo) {
    }

    public void release() {
    }
}
