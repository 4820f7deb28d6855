// Point sprites in clip space: the colour goes from aStartColor at birth (life fraction
// aScalingFactors.y = 1) to aEndColor at death, with the alpha aScalingFactors.x.
attribute vec2 aPosition;
attribute float aSize;
attribute vec4 aStartColor;
attribute vec4 aEndColor;
attribute vec4 aScalingFactors;

varying vec4 vColor;

void main() {
    gl_Position = vec4(aPosition, 0.0, 1.0);
    gl_PointSize = aSize;
    vColor = vec4(mix(aEndColor.rgb, aStartColor.rgb, aScalingFactors.y), aScalingFactors.x);
}
