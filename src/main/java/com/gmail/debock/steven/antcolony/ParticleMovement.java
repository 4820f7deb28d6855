/*
 * The three particle movement styles the renderer picks from the particleMovement preference.
 */
package com.gmail.debock.steven.antcolony;

enum ParticleMovement {
    STANDARD,
    FLAMING,
    CONNECTED
}
