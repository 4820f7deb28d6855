/*
 * Simulates and draws a field of colored point particles with OpenGL ES 2.0, optionally pulled
 * toward a finger. onInitialize sizes the particle count from the screen area and fills the
 * per-particle arrays through resetParticle. It also precomputes an alpha curve, allocates direct
 * buffers and links the shader program chosen by the shape, so setShape must be called before it.
 * Each onUpdate advances velocities and positions, wraps particles that leave the -1 to 1 view,
 * ages them and respawns expired ones. onRender copies the arrays into the buffers and issues one
 * point draw, while handleTouch switches motion between attraction to the touch point and each
 * particle's stored acceleration.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gmail.debock.steven.gl.ShaderLoader;
import com.gmail.debock.steven.engine.effects.GlEffect;
import com.gmail.debock.steven.engine.utils.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.util.Random;

public class ParticleSystem extends GlEffect
{
	private ParticleShape shape;
	private int screenWidth;
	private int screenHeight;
	private int screenDensity;
	/**
	 * Ratios of a 320 by 480 reference to the real pixel size; onUpdate multiplies velocities by
	 * them, so with a width of 1080 scaleX is about 0.296.
	 */
	private float scaleX;
	private float scaleY;
	
	private Context context;
	
	// Particle system variables
	private final Random random = new Random();	
	/**
	 * Number of samples in lookupTable; onUpdate indexes it with a life fraction times (tableSize
	 * - 1), so index 1023 is the start of life and index 0 its end.
	 */
	private final int tableSize = 1024;
	
	// Touch handling
	private boolean touching = false;
	/**
	 * Touch point in GL coordinates, -1 to 1 on each axis with y pointing up, written by
	 * handleTouch and read by onUpdate.
	 */
	private float touchX = 0;
	private float touchY = 0;
			
	/**
	 * Alpha by life stage, filled once in onInitialize.
	 */
	private float[] lookupTable;
	/**
	 * Total life of each particle, in the same time units as elapsed.
	 */
	private float[] lifeSpans;
	/**
	 * Remaining life divided by total life: 1 when a particle is respawned, falling toward 0.
	 */
	private float[] lifeFractions;
	
	// Per particle alpha value and life fraction passed to the shader
	private float[] scales;
	
	// Direct buffers holding the shader attribute data
	private FloatBuffer positionBuffer;
	private FloatBuffer sizeBuffer;
	private FloatBuffer startColorBuffer;
	private FloatBuffer endColorBuffer;
	private FloatBuffer scaleBuffer;
	
	/**
	 * Linked GL program handle; 0 means none exists, which createProgram and onRelease check
	 * before deleting.
	 */
	private int program;
		
	/**
	 * Gives particle i a random position and velocity, each component uniform in -1 to 1, zero
	 * acceleration, and its colors, life and size. One random draw per channel is shared: colorR
	 * offsets the red of both colors and the life span, and colorG offsets green and the size, so
	 * these deviate together. Color deviations are percentages: s[0] = 0.5, deviationS = 20 and
	 * colorR = 0.75 give 0.5 + 0.2 * 0.5 = 0.6. Start alpha is 0 and end alpha 1.
	 */
	private void resetParticle(int i, Random r, boolean reset, float[] s, float[] e, float deviationS, float deviationE, float deviationLife, float deviationSize)
	{
		// Choose the color values
		float colorR = r.nextFloat();
		float colorG = r.nextFloat();
		float colorB = r.nextFloat();
		float x =  (r.nextFloat() - 0.5f) * 2;
		float y =  (r.nextFloat() - 0.5f) * 2;

		positions[i*2] = x;
		positions[i*2+1] = y;
		x = (r.nextFloat() - 0.5f) * 2;
		y = (r.nextFloat() - 0.5f) * 2;
		velocities[i*2] = x;
		velocities[i*2+1] = y;
		accelerations[i*2] = 0;
		accelerations[i*2+1] = 0;
    	
    	// Set the color values
    	startColors[i * 4 + 0] = s[0] + (deviationS / 100 * ((colorR - .5f) * 2));
    	startColors[i * 4 + 1] = s[1] + (deviationS / 100 * ((colorG - .5f) * 2));
    	startColors[i * 4 + 2] = s[2] + (deviationS / 100 * ((colorB - .5f) * 2));
    	startColors[i * 4 + 3] = 0;
    	
    	endColors[i * 4 + 0] = e[0] + (deviationE / 100 * ((colorR - .5f) * 2));
    	endColors[i * 4 + 1] = e[1] + (deviationE / 100 * ((colorG - .5f) * 2));
    	endColors[i * 4 + 2] = e[2] + (deviationE / 100 * ((colorB - .5f) * 2));
    	endColors[i * 4 + 3] = 1;
    	
    	// Set the lifecycle values
    	if (reset)
    	{
    		// deviationLife is a fraction, not a percent: life span 2, deviation 0.25 and colorR
    		// 0.75 give 2 + 0.5 * 0.25 * 2 = 2.25. A respawned particle starts with its whole
    		// life.
    		lifeSpans[i] = settings.getLifeSpan() + ((colorR - .5f) * 2 * deviationLife) * settings.getLifeSpan();
    		remainingLife[i] = lifeSpans[i];
    		lifeFractions[i] = 1;
    	}
    	else
    	{
    		lifeSpans[i] = settings.getLifeSpan() + ((colorR - .5f) * 2 * deviationLife) * settings.getLifeSpan();
    		// On first creation each particle gets a random part of its life already spent, so the
    		// initial particles expire at staggered times instead of together.
    		remainingLife[i] = r.nextFloat() * lifeSpans[i];
    		lifeFractions[i] = remainingLife[i] / lifeSpans[i];
    	}    	
    	
    	// Set the size values
    	sizes[i] = settings.getSize() + ((colorG - .5f) * 2 * deviationSize) * settings.getSize();
	}
	
	/**
	 * Replaces any existing program with one linking the shared vertex shader to a fragment shader
	 * picked by shape. Both shaders are deleted right after linking; GL keeps them while attached,
	 * so they are freed together with the program.
	 */
	private void createProgram()
	{
		if (program != 0)
		{
			GLES20.glDeleteProgram(program);
			program = 0;
		}
			
		int vs = 0;
		int fs = 0;
					
		if (shape == ParticleShape.CIRCLE)
		{
			// Use the circle shader
			vs = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER, GlUtils.readAsset(context, "shaders/standard_particles.vs", Charset.defaultCharset()));
			fs = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER, GlUtils.readAsset(context, "shaders/standard_particles.fs", Charset.defaultCharset()));
		}
		else if (shape == ParticleShape.SQUARE)
		{
			// Use the square shader
			vs = ShaderLoader.loadShader(GLES20.GL_VERTEX_SHADER, GlUtils.readAsset(context, "shaders/standard_particles.vs", Charset.defaultCharset()));
			fs = ShaderLoader.loadShader(GLES20.GL_FRAGMENT_SHADER, GlUtils.readAsset(context, "shaders/standard_particles_square.fs", Charset.defaultCharset()));
		}
		else
			return;
				
		// Create an OpenGL program object and link the shaders to it
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vs);
		GLES20.glAttachShader(program, fs);
		GLES20.glLinkProgram(program);
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);
	}	
	
	/**
	 * Wraps one coordinate back into -1 to 1: values between 1 and 3 move down by 2 (1.2 becomes
	 * -0.8) and values between -3 and -1 move up by 2. Values already inside are kept, and
	 * anything at or beyond plus or minus 3, or NaN, goes to the center 0.
	 */
	private float reflect(float value)
	{	
		// Only handle the new position if its outside the screen
		if (value >= -1 && value <= 1)
			return value;
		
		// True for values of at least -1 or at most -3, so only the open range -3 to -1 reaches
		// the else branch.
		if (!(value < -1) || !(value > -3))
		{
			if (value > 1 && value < 3)
			{
				// Wrap it around from the upper border to the lower one
				float diff = value - 1;
				value = diff + -1;
			}
			else
			{
				// Too far outside the screen to wrap around, so move it to the center
				value = 0;
			}
		}
		else
		{
			// Wrap it around from the lower border to the upper one
			float diff = value + 1;
			value = diff + 1;
		}
		
		return value;
	}
	
	@Override
	protected void onPrepare()
	{
		GLES20.glUseProgram(program);
	}
	
	@Override
	protected void onInitialize(Context c)
	{
		super.onInitialize(c);
		
		// shape must be set through setShape before initializing, because createProgram needs it
		// to choose the fragment shader.
		if (shape == null)
			throw new RuntimeException("Make sure to initialize the Shape");
		
		// Kept for asset reading in createProgram and for display metrics in handleTouch, so
		// handleTouch needs initialization to have run first.
		context = c;
		
		DisplayMetrics df = new DisplayMetrics();
		((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(df);
		screenWidth = df.widthPixels;
		screenHeight = df.heightPixels;
		screenDensity = df.densityDpi;
		
		scaleX = 320.0f / screenWidth;
		scaleY = 480.0f / screenHeight;
		
		float s = settings.getSize();
		// The configured particle count is read as a percentage and scaled by screen area over
		// particle size. For example, 1080 by 1920 pixels, 100 and size 10 give 2073600 * 0.05 *
		// 100 / 100 / 10 = 10368 particles. The result replaces both the maximum and the current
		// count, and every array below is sized from it.
		int count = (int)Math.floor(((screenWidth * screenHeight) * .05f * settings.getParticleCount()/100) / s);
		settings.setMaxParticleCount(count);
		settings.setParticleCount(count);
		
		// Create all the arrays holding the data
		positions = new float[settings.getParticleCount() * 2];
		velocities = new float[settings.getParticleCount() * 2];
		accelerations = new float[settings.getParticleCount() * 2];
		sizes = new float[settings.getParticleCount()];

		startColors = new float[settings.getParticleCount() * 4];
		endColors = new float[settings.getParticleCount() * 4];
		remainingLife = new float[settings.getParticleCount()];
		lifeSpans = new float[settings.getParticleCount()];
		lifeFractions = new float[settings.getParticleCount()];
		// Four floats per particle to match the four-component aScalingFactors attribute; only the
		// first two, alpha and life fraction, are written.
		scales = new float[settings.getParticleCount() * 4];
		
		// Store all the values to prevent multiple calls to the settings function
		float[] startColor = settings.getStartColor();
		float[] endColor = settings.getEndColor();
		float startDeviation = settings.getStartColorDeviation();
		float endDeviation = settings.getEndColorDeviation();
		float lifeDeviation = settings.getLifeSpanDeviation();
		float sizeDeviation = settings.getSizeDeviation();
				
    	// Create all the particles in the system
    	for (int i = 0; i < settings.getParticleCount(); i++)
    	{
    		resetParticle(i, random, false, startColor, endColor, startDeviation, endDeviation, lifeDeviation, sizeDeviation);
    	}	
    	
    	lookupTable = new float[tableSize];
    	
    	for (int i = 0; i < tableSize; i++)
    	{
    		// Get the current position in the particle lifespan.
    		float position = 1 - i / (float) (tableSize - 1);
    		
    		// Move the position to a scale from -1 to 1
    		position = (position * 2 - 1);
    		
    		position *= .5f;
    		lookupTable[i] = .5f * GlUtils.evaluateCurve(1, 2, position);
    	}
    	
		///////////////////////////////////////////////		
		/// Create the buffers for the shader data ////
		///////////////////////////////////////////////
    	  	
    	// Create the buffer for the positions
		ByteBuffer jbb = ByteBuffer.allocateDirect(positions.length * 4);
	    jbb.order(ByteOrder.nativeOrder());
	    positionBuffer = jbb.asFloatBuffer();
	    positionBuffer.put(positions);
	    // put advances the position, so it is rewound to 0 for GL to read from the first element;
	    // onRender repeats the same copy and rewind every frame.
	    positionBuffer.position(0);
	    
		ByteBuffer jsb = ByteBuffer.allocateDirect(sizes.length * 4);
		jsb.order(ByteOrder.nativeOrder());
		sizeBuffer = jsb.asFloatBuffer();
		sizeBuffer.put(sizes);
		sizeBuffer.position(0);
		
		ByteBuffer jscb = ByteBuffer.allocateDirect(startColors.length * 4);
		jscb.order(ByteOrder.nativeOrder());
		startColorBuffer = jscb.asFloatBuffer();
		startColorBuffer.put(startColors);
		startColorBuffer.position(0);
		
		ByteBuffer jecb = ByteBuffer.allocateDirect(endColors.length * 4);
		jecb.order(ByteOrder.nativeOrder());
		endColorBuffer = jecb.asFloatBuffer();
		endColorBuffer.put(endColors);
		endColorBuffer.position(0);	
		
		ByteBuffer jacb = ByteBuffer.allocateDirect(scales.length * 4);
		jacb.order(ByteOrder.nativeOrder());
		scaleBuffer = jacb.asFloatBuffer();
		scaleBuffer.put(scales);
		scaleBuffer.position(0);
	    
		// Linked last, after the shape check and the context assignment it depends on.
		createProgram();
	}
	
	@Override
	protected void onUpdate(Context c, float elapsed)
	{
		super.onUpdate(c, elapsed);
		
		float[] startColor = settings.getStartColor();
		float[] endColor = settings.getEndColor();
		float startDeviation = settings.getStartColorDeviation();
		float endDeviation = settings.getEndColorDeviation();
		float lifeDeviation = settings.getLifeSpanDeviation();
		float sizeDeviation = settings.getSizeDeviation();
		
		float maxVelocity = settings.getMaxVelocity();
		// The arrays were sized from this count in onInitialize, so it must not exceed that size.
		int count = settings.getParticleCount();
		
		if (touching)
		{
	    	for (int i = 0; i < count; i++)
	    	{
	    	  	// An expired particle is respawned with full life and is not moved this frame.
	    	  	if (remainingLife[i] < 0)
	    	  	{
	    	    	resetParticle(i, random, true, startColor, endColor, startDeviation, endDeviation, lifeDeviation, sizeDeviation);
	    	  	}
	    	  	else
	    	  	{	    		
	    			int ix = i*2;
	    			int iy = ix + 1;
	    			
	    	    	float x = positions[ix];
	    	    	float y = positions[iy];

	    			// Accelerate towards the touch position
	    			float accelerationX = touchX - x;
	    			float accelerationY = touchY - y;
	    			float distance = (accelerationX*accelerationX) + (accelerationY*accelerationY);
	    			distance = 1f / distance;
	    			
	    			accelerationX *= distance;
	    			accelerationY *= distance;
	    			velocities[ix] += elapsed * accelerationX;
	    			velocities[iy] += elapsed * accelerationY;
	    			
	    			// Stop the particle when it gets too fast
	    			distance = (float)Math.sqrt(velocities[ix]*velocities[ix] + velocities[iy]*velocities[iy]);
	    			
	    			// Scaling both components by maxVelocity over the speed keeps the direction
	    			// and caps the length: (3, 4) with a maximum of 2 has speed 5 and f = 0.4,
	    			// giving (1.2, 1.6).
	    			if (distance >= maxVelocity)
	    			{
	    				float f = maxVelocity / distance;
	    				
	    				velocities[ix] *= f;
	    				velocities[iy] *= f;
	    			}
	    			
	    			// Move the particle
	    			accelerationX = x + (velocities[ix] * scaleX) * elapsed;
	    			accelerationY = y + (velocities[iy] * scaleY) * elapsed;	    			
	    			
	    			positions[ix] = reflect(accelerationX);
	    			positions[iy] = reflect(accelerationY);
	    			
	    			float fraction = lifeFractions[i];
	    			// With positive life spans and elapsed times the fraction stays within 0 to 1,
	    			// keeping the index inside the table. This holds because a particle whose
	    			// remaining life went below zero is respawned before its fraction is read
	    			// again.
	    			float alpha = lookupTable[(int)(fraction * (tableSize - 1))];
	    			
	    			// Set the useful alpha value
	    			scales[i * 4 + 0] = alpha;
	    			scales[i * 4 + 1] = fraction; 
	    			// Aging happens after the alpha is chosen, so the shader sees the fraction
	    			// from the start of this frame.
	    			remainingLife[i] -= elapsed;
	    			lifeFractions[i] = remainingLife[i] / lifeSpans[i];
	    	  	}
	    	}		    			
		}
		else
		{		
	    	for (int i = 0; i < count; i++)
	    	{
	    		if (remainingLife[i] < 0)
	    		{
	    			resetParticle(i, random, true, startColor, endColor, startDeviation, endDeviation, lifeDeviation, sizeDeviation);
	    		}
	    		else
	    		{  	
	    			int ix = i*2;
	    			int iy = ix + 1;
	    			
	    	    	float x = positions[ix];
	    	    	float y = positions[iy];

	    			// Properly calculate the velocity based on this frames acceleration
	    			float accelerationX = accelerations[ix];
	    			float accelerationY = accelerations[iy];
	    			
	    			velocities[ix] += elapsed * accelerationX;
	    			velocities[iy] += elapsed * accelerationY;
	    			
	    			// Stop the particle when it gets too fast
	    			float distance = (float)Math.sqrt(velocities[ix]*velocities[ix] + velocities[iy]*velocities[iy]);
	    			
	    			if (distance >= maxVelocity)
	    			{
	    				float f = maxVelocity / distance;
	    				
	    				velocities[ix] *= f;
	    				velocities[iy] *= f;
	    			}
	    			
	    			// Move the particle
	    			accelerationX = x + (velocities[ix] * scaleX) * elapsed;
	    			accelerationY = y + (velocities[iy] * scaleY) * elapsed;	    			
	    			
	    			positions[ix] = reflect(accelerationX);
	    			positions[iy] = reflect(accelerationY);
	    			
	    			float fraction = lifeFractions[i];
	    			float alpha = lookupTable[(int)(fraction * (tableSize - 1))];
	    			scales[i * 4 + 0] = alpha;
	    			scales[i * 4 + 1] = fraction;  			
	    			remainingLife[i] -= elapsed;
	    			
	    			lifeFractions[i] = remainingLife[i] / lifeSpans[i];	    			
	    		}
	    	}
		}
	}
	
	/**
	 * ACTION_DOWN turns attraction on and ACTION_UP or ACTION_CANCEL turns it off, while every
	 * action, ACTION_MOVE included, updates the touch point. Display metrics are read again on
	 * each event so the sizes and scales follow the current display. On 1080 by 1920, raw (810,
	 * 480) gives (0.5, 0.5), with y negated because screen rows grow downward.
	 */
	public void handleTouch(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The user is touching the screen
			touching = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// The user is moving the finger around the screen
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// The finger is up, or the system cancelled the gesture
			touching = false;			
		}
		
		DisplayMetrics df = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(df);
		screenWidth = df.widthPixels;
		screenHeight = df.heightPixels;
		screenDensity = df.densityDpi;
		
		scaleX = 320.0f / screenWidth;
		scaleY = 480.0f / screenHeight;
		
		// Get the relative x and y position on the opengl screen
		touchX = (event.getRawX() / screenWidth - .5f) * 2.0f;
		touchY = (event.getRawY() / screenHeight - .5f) * -2.0f;
	}
	
	/**
	 * Must be called before onInitialize, since the program is built from the shape only there.
	 */
	public void setShape(ParticleShape p)
	{
		shape = p;
	}
		
	@Override
	protected void onRender()
	{
		super.onRender();
		
		// Enable blending
    	GLES20.glEnable(GLES20.GL_BLEND);
    	
    	// Enable the additive blending
    	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
    	
	    // Fill the positionBuffer with the position data
    	positionBuffer.put(positions);
	    positionBuffer.position(0);
	    
	    // Fill the sizeBuffer with the size data
	    sizeBuffer.put(sizes);
	    sizeBuffer.position(0);
	    
	    // Fill the startColorBuffer with the start color data
	    startColorBuffer.put(startColors);
	    startColorBuffer.position(0);
	    
	    // Fill the endColorBuffer with the end color data
	    endColorBuffer.put(endColors);
	    endColorBuffer.position(0);
	    
	    // Fill the scaleBuffer with the scaling data
	    scaleBuffer.put(scales);
	    scaleBuffer.position(0);
    	
    	// Install the program
    	GLES20.glUseProgram(program);
    	
		// Bind the information to the shader parameters
		int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);	
		
		int sizeHandle = GLES20.glGetAttribLocation(program, "aSize");
		GLES20.glEnableVertexAttribArray(sizeHandle);
		GLES20.glVertexAttribPointer(sizeHandle, 1, GLES20.GL_FLOAT, false, 0, sizeBuffer);
		
		int startColorHandle = GLES20.glGetAttribLocation(program, "aStartColor");
		GLES20.glEnableVertexAttribArray(startColorHandle);
		GLES20.glVertexAttribPointer(startColorHandle, 4, GLES20.GL_FLOAT, false, 0, startColorBuffer);
	
		int endColorHandle = GLES20.glGetAttribLocation(program, "aEndColor");
		GLES20.glEnableVertexAttribArray(endColorHandle);
		GLES20.glVertexAttribPointer(endColorHandle, 4, GLES20.GL_FLOAT, false, 0, endColorBuffer);
		
		int scaleHandle = GLES20.glGetAttribLocation(program, "aScalingFactors");
		GLES20.glEnableVertexAttribArray(scaleHandle);
		GLES20.glVertexAttribPointer(scaleHandle, 4, GLES20.GL_FLOAT, false, 0, scaleBuffer);
    	
    	// One point per particle; the count must match the buffer sizes set in onInitialize.
    	GLES20.glDrawArrays(GLES20.GL_POINTS, 0, settings.getParticleCount());
    	
		// Attributes and blending are turned off again so later draws start without them.
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(sizeHandle);		
		GLES20.glDisableVertexAttribArray(startColorHandle);
		GLES20.glDisableVertexAttribArray(endColorHandle);		
		GLES20.glDisableVertexAttribArray(scaleHandle);
		
    	// Disable previously enabled states
    	GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	@Override
	protected void onRelease()
	{
		// Deletes the program and zeroes the handle so that a second release does not delete it
		// twice.
		super.onRelease();
		
		if (program != 0)
		{
			GLES20.glDeleteProgram(program);
			program = 0;
		}
	}
}
