#extension GL_OES_EGL_image_external : require
precision mediump float;

// rect[i] is left, bottom, right, top in NDC; rect_size is the number of valid entries.
uniform samplerExternalOES u_Texture;
uniform vec4 rect[16];
uniform int rect_type[16];
uniform float grid[16];
uniform int rect_size;
varying vec2 v_TexCoordinate;
varying vec2 v_Position;

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    for (int i = 0; i < 16; i++) {
        if (i >= rect_size)
            break;
        vec2 low = min(rect[i].xy, rect[i].zw);
        vec2 high = max(rect[i].xy, rect[i].zw);
        if (all(greaterThanEqual(v_Position, low)) && all(lessThanEqual(v_Position, high))) {
            if (rect_type[i] == 0) {
                // mosaic: the colour at the centre of this fragment's block
                vec2 block = (floor(v_TexCoordinate * grid[i]) + 0.5) / grid[i];
                color = texture2D(u_Texture, block);
            } else {
                // clear: one flat colour
                color = vec4(0.0, 0.0, 0.0, 1.0);
            }
        }
    }
    gl_FragColor = color;
}
