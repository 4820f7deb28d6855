// The full-screen quad that lays a trail texture over the screen.
attribute vec2 aPosition;
attribute vec2 aTextureCoordinate;

varying vec2 vTextureCoordinate;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    vTextureCoordinate = aTextureCoordinate;
}
