// Samples the bound trail texture, with the alpha uAlphaValue.
precision mediump float;

uniform sampler2D uTexture;
uniform float uAlphaValue;

varying vec2 vTextureCoordinate;

void main() {
    vec4 color = texture2D(uTexture, vTextureCoordinate);
    gl_FragColor = vec4(color.rgb, color.a * uAlphaValue);
}
