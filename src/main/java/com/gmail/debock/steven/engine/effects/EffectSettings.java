/*
 * Holds the values a particle effect is built from: two colours, life span, size, speed and
 * particle count, most with a matching deviation. GlEffect's setters write these values, and the
 * effects read them back through the getters.
 */
package com.gmail.debock.steven.engine.effects;

/**
 * The values an effect is built from, as GlEffect's setters store them. Colours are {r, g, b, a}
 * from 0 to 1; deviations are as the renderer hands them on.
 */
public class EffectSettings {
    /**
     * Both colours start as opaque white, so an effect whose colours are never set still gets a
     * full four-element array.
     */
    private float[] startColor = {1, 1, 1, 1};
    private float[] endColor = {1, 1, 1, 1};
    private float startColorDeviation;
    private float endColorDeviation;
    private float lifeSpan;
    private float lifeSpanDeviation;
    private float size;
    private float sizeDeviation;
    private float maxVelocity;
    private float velocityDeviation;
    private int particleCount;
    private int maxParticleCount;

    public float[] getStartColor() { return startColor; }
    /**
     * Cloning means that later writes to the caller's array leave the stored colour unchanged. The
     * getters, however, return the stored array itself, so writing into what a getter returns
     * changes the settings.
     */
    public void setStartColor(float[] color) { startColor = color.clone(); }
    public float[] getEndColor() { return endColor; }
    public void setEndColor(float[] color) { endColor = color.clone(); }
    public float getStartColorDeviation() { return startColorDeviation; }
    public void setStartColorDeviation(float deviation) { startColorDeviation = deviation; }
    public float getEndColorDeviation() { return endColorDeviation; }
    public void setEndColorDeviation(float deviation) { endColorDeviation = deviation; }
    public float getLifeSpan() { return lifeSpan; }
    /**
     * No range is checked here: the Connected effect's test expects this to stay 0.
     */
    public void setLifeSpan(float span) { lifeSpan = span; }
    public float getLifeSpanDeviation() { return lifeSpanDeviation; }
    public void setLifeSpanDeviation(float deviation) { lifeSpanDeviation = deviation; }
    public float getSize() { return size; }
    public void setSize(float particleSize) { size = particleSize; }
    public float getSizeDeviation() { return sizeDeviation; }
    public void setSizeDeviation(float deviation) { sizeDeviation = deviation; }
    public float getMaxVelocity() { return maxVelocity; }
    public void setMaxVelocity(float velocity) { maxVelocity = velocity; }
    public void setVelocityDeviation(float deviation) { velocityDeviation = deviation; }
    /**
     * The tests pin this value against the count preferences, for example 30 particles at 30
     * percent for the Connected effect.
     */
    public int getParticleCount() { return particleCount; }
    public void setParticleCount(int count) { particleCount = count; }
    public void setMaxParticleCount(int count) { maxParticleCount = count; }
}
