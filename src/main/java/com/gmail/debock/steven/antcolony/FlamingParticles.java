/*
 * Java side of a native particle effect, addressed through a long handle. Each GlEffect hook and
 * setter calls the superclass first, then passes the value to the matching native method together
 * with the handle. onBuild obtains the handle from nativeBuildParticles and onRelease passes it to
 * nativeRelease and resets it to 0, so native calls belong between those two. The screen size and
 * DPI setters have no superclass step.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;

import com.gmail.debock.steven.engine.effects.GlEffect;
import com.gmail.debock.steven.engine.utils.GlUtils;

public class FlamingParticles extends GlEffect {
    /**
     * Zero until onBuild stores a native handle, and zero again after onRelease.
     */
    protected long handle;

    private native void nativeDoInitialize(long handle);
    private native void nativeDoUpdate(long handle, float delta);
    private native void nativeDoRender(long handle);
    private native void nativeSetMaxVelocity(long handle, float _maxSpeed);
    private native void nativeSetColor(long handle, float r, float g, float b, float a);
    private native void nativeSetSize(long handle, float _size);
    private native void nativeSetScreenWidth(long handle, int _screenWidth);
    private native void nativeSetScreenHeight(long handle, int _screenHeight);
    private native void nativeSetScreenDPI(long handle, int _screenDPI);
    private native long nativeBuildParticles();
    private native void nativeRelease(long handle);

    @Override
    protected void onPrepare() {

    }

    @Override
    protected void setMaxSpeed(float _maxSpeed) {
        super.setMaxSpeed(_maxSpeed);
        nativeSetMaxVelocity(handle, _maxSpeed);
    }

    public void setScreenWidth(int _screenWidth) {
        nativeSetScreenWidth(handle, _screenWidth);
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        nativeDoInitialize(handle);
    }

    @Override
    protected void onUpdate(Context context, float delta) {
        super.onUpdate(context, delta);
        nativeDoUpdate(handle, delta);
    }

    @Override
    protected void setColor(float _color[]) {
        super.setColor(_color);
        // Reads four entries in the order red, green, blue, alpha; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        nativeSetColor(handle, _color[0], _color[1], _color[2], _color[3]);
    }

    @Override
    protected void onRender() {
        super.onRender();
        nativeDoRender(handle);
    }

    @Override
    protected void setParticleSize(float _size) {
        super.setParticleSize(_size);
        nativeSetSize(handle, _size);
    }

    public void setScreenHeight(int _screenHeight) {
        nativeSetScreenHeight(handle, _screenHeight);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        nativeRelease(handle);
        // after the release call, set handle to 0
        handle = 0L;
    }

    public void setScreenDpi(int _screenDpi) {
        nativeSetScreenDPI(handle, _screenDpi);
    }

    @Override
    protected void onBuild() {
        super.onBuild();
        // The only place a nonzero handle is set; every other native call uses it.
        handle = nativeBuildParticles();
    }

    @Override
    protected void applyColor(int _color) {
        super.applyColor(_color);
        // Turns the packed int into four floats so the same native color setter serves both color
        // paths.
        float[] color = GlUtils.toRgba(_color);
        nativeSetColor(handle, color[0], color[1], color[2], color[3]);
    }
}
