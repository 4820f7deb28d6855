// Lines in clip space: each vertex takes aColor with the alpha aAlpha, under uColor.
attribute vec2 aPosition;
attribute vec3 aColor;
attribute float aAlpha;

uniform vec4 uColor;
uniform float uSize;

varying vec4 vColor;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    gl_PointSize = uSize;
    vColor = vec4(aColor, aAlpha) * uColor;
}
