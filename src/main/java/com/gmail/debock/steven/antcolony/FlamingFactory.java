/*
 * Effect factory whose instantiate step creates a FlamingParticles effect and calls its build
 * before handing it out.
 */
package com.gmail.debock.steven.antcolony;

import com.gmail.debock.steven.engine.effects.EffectFactory;
import com.gmail.debock.steven.engine.effects.GlEffect;

public class FlamingFactory extends EffectFactory {
    @Override
    protected GlEffect instantiate() {

        FlamingParticles particles = new FlamingParticles();
        particles.build();

        return particles;
    }
}
