/*
 * Lets ParticleSystem pick a round or square fragment shader.
 */
package com.gmail.debock.steven.antcolony;

public enum ParticleShape
{
	CIRCLE,
	
	SQUARE,
}
