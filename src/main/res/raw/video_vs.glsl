// The full-screen quad, already in NDC. The NDC position is passed on so the fragment shader
// can test it against the rectangles, which are in NDC too.
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;
varying vec2 v_Position;

void main() {
    v_TexCoordinate = a_TexCoordinate;
    v_Position = a_Position.xy;
    gl_Position = a_Position;
}
