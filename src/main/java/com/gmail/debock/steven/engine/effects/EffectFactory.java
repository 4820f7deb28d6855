package com.gmail.debock.steven.engine.effects;

/**
 * Makes an effect; subclasses say which in instantiate().
 */
public abstract class EffectFactory {
    public GlEffect create() {
        return instantiate();
    }

    protected abstract GlEffect instantiate();
}
