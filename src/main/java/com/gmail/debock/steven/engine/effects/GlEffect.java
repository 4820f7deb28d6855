/*
 * A base for OpenGL ES 2 particle effects. Each public lifecycle call (build, initialize, update,
 * render, release) only runs a protected hook that does nothing here, and render runs onPrepare
 * and then onRender. The setters put their values into settings. Several of them go through a
 * protected hook first (applyColor, setColor, setParticleSize, setMaxSpeed), so a subclass can
 * change how that value is stored. The per-particle arrays are left null here for subclasses to
 * fill.
 */
package com.gmail.debock.steven.engine.effects;

import android.content.Context;

import com.gmail.debock.steven.engine.utils.GlUtils;

/**
 * A particle effect drawn with OpenGL ES 2. The public calls run the protected hooks that the
 * effects override; the setters keep their values in settings, which the effects read back.
 */
public abstract class GlEffect {
    /**
     * Final, so the same settings object lives as long as the effect. Subclasses and tests read it
     * directly.
     */
    protected final EffectSettings settings = new EffectSettings();

    // Per particle data: two floats a position, velocity and acceleration, four a colour.
    protected float[] positions;
    protected float[] velocities;
    protected float[] accelerations;
    protected float[] sizes;
    protected float[] startColors;
    protected float[] endColors;
    /**
     * The tests treat a negative entry here as an ended life, which update then renews.
     */
    protected float[] remainingLife;

    public void build() {
        onBuild();
    }

    public void initialize(Context context) {
        onInitialize(context);
    }

    public void update(Context context, float delta) {
        onUpdate(context, delta);
    }

    public void render() {
        // Preparation always runs before drawing on each render call, so any state that onPrepare
        // sets up is in place when onRender runs.
        onPrepare();
        onRender();
    }

    public void release() {
        onRelease();
    }

    protected void onBuild() {
    }

    protected void onInitialize(Context context) {
    }

    protected void onUpdate(Context context, float delta) {
    }

    protected void onPrepare() {
    }

    protected void onRender() {
    }

    protected void onRelease() {
    }

    /** Takes a packed ARGB colour. */
    public void setStartColor(int color) {
        // Goes through applyColor rather than straight to settings, so a subclass that overrides
        // applyColor takes over how packed colours are stored.
        applyColor(color);
    }

    protected void applyColor(int color) {
        // toRgba reorders ARGB into {r, g, b, a}. For example, 0xFF336699 becomes {0.2, 0.4, 0.6,
        // 1}.
        settings.setStartColor(GlUtils.toRgba(color));
    }

    public float[] getStartColor() {
        return settings.getStartColor();
    }

    public void setStartColorRandomization(float randomization) {
        settings.setStartColorDeviation(randomization);
    }

    /** Takes {r, g, b, a} from 0 to 1. */
    public void setStartColorRange(float[] color) {
        // The array is stored as given, with no check on its length or range. The settings keep a
        // clone of it.
        setColor(color);
    }

    protected void setColor(float[] color) {
        settings.setStartColor(color);
    }

    public void setEndColor(int color) {
        settings.setEndColor(GlUtils.toRgba(color));
    }

    public float[] getEndColor() {
        return settings.getEndColor();
    }

    public void setEndColorRandomization(float randomization) {
        settings.setEndColorDeviation(randomization);
    }

    public void setEndColorRange(float[] color) {
        // Unlike the start colour, this goes straight to settings and has no overridable hook.
        settings.setEndColor(color);
    }

    public void setParticleCount(int count) {
        settings.setParticleCount(count);
    }

    public void setSize(float size) {
        setParticleSize(size);
    }

    protected void setParticleSize(float size) {
        settings.setSize(size);
    }

    public void setSizeRandomization(float randomization) {
        settings.setSizeDeviation(randomization);
    }

    public void setSpeed(float speed) {
        setMaxSpeed(speed);
    }

    protected void setMaxSpeed(float maxSpeed) {
        // Effects read this back as the cap on particle speed. The Standard test expects a
        // requested speed of 1 to be held to 0.4.
        settings.setMaxVelocity(maxSpeed);
    }

    public void setSpeedRandomization(float randomization) {
        settings.setVelocityDeviation(randomization);
    }

    public void setLifeTime(float lifeTime) {
        settings.setLifeSpan(lifeTime);
    }

    public void setLifeTimeRandomization(float randomization) {
        settings.setLifeSpanDeviation(randomization);
    }
}
