// Stand-in for Mp4Composer's GlFramebufferObject, which no registry here serves: the type of
// the framebuffer a filter draws into. Nothing is rendered here, so it holds nothing.
package com.daasuu.mp4compose.gl;

public class GlFramebufferObject {
}
