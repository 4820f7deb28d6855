// Round points: fragments outside the circle are dropped.
precision mediump float;

varying vec4 vColor;

void main() {
    if (length(gl_PointCoord - vec2(0.5)) > 0.5)
        discard;
    gl_FragColor = vColor;
}
