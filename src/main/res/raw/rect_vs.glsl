// aPos is in surface pixels with y up; uMatrix is the orthographic projection.
attribute vec4 aPos;
uniform mat4 uMatrix;

void main() {
    gl_Position = uMatrix * aPos;
}
