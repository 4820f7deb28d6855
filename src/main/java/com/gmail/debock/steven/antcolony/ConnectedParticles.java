/*
 * Simulates a small swarm of particles in the -1..1 device square and draws them with lines
 * between close neighbors and a fading motion trail. setTextureWidth and setTextureHeight must run
 * before onInitialize, which sizes the per-particle and per-line arrays, fills the direct buffers,
 * loads three shader programs and creates a ring of twenty offscreen textures. Each onUpdate
 * steers and moves the particles, then recomputes the pairwise squared distances and the line
 * list. Each onRender draws the lines into the current ring slot through one shared framebuffer,
 * may draw the points into the last slot, then blends all slots onto the default framebuffer and
 * advances the ring.
 */
package com.gmail.debock.steven.antcolony;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLES20;

import com.gmail.debock.steven.gl.ShaderLoader;
import com.gmail.debock.steven.engine.effects.GlEffect;
import com.gmail.debock.steven.engine.utils.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.util.Random;

public class ConnectedParticles extends GlEffect {
	/* Context used to load the shader sources */
	private Context context;

	/* Size of texture / screen in pixels */
	private int textureWidth;
	private int textureHeight;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Per-axis factors applied to velocity when moving particles, set to 320 or 480 divided by the
	 * screen size, so a larger screen gives a smaller step in device units.
	 */
	private float scaleX;
	private float scaleY;

	/* OpenGL program handles */
	private int pointProgram;
	private int lineProgram;
	private int trailProgram;

	/*
	 * Direct buffers handed to OpenGL. Several of their source arrays live in
	 * the Effect base class.
	 */
	private FloatBuffer particleBuffer;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer quadBuffer;
	private FloatBuffer sizeBuffer;
	private FloatBuffer startColorBuffer;
	private FloatBuffer endColorBuffer;

	/* Min/max number of particles */
	final int minParticles = 2;
	final int maxParticles = 60;

	private final float initialSpeed = 0.30f;

	/* Various */
	private float[] quadVertices = new float[4 * 2];
	private float[] quadTexCoords = new float[4 * 2];
	private final Random random = new Random();

	/* Various constants */
	private final float connectDistanceSq = 0.09f;
	private final float maxRadius = 10.0f;
	private final float sizeRange = 0.15f;
	/**
	 * Multiplies the offset between two close particles into the repulsion acceleration in
	 * onUpdate.
	 */
	private final float forceScale = 5.0f;
	/**
	 * Number of entries in falloffTable; onUpdate maps a fade ratio in 0..1 onto indices 0..1023.
	 */
	private final int lookupSize = 1024;
	private boolean initialized = false;
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	private float[] linePositions;
	private FloatBuffer lineVertexBuffer;
	private int[] framebufferIds = new int[1];
	private int[] renderbufferIds = new int[1];
	/**
	 * Twenty render-target textures: slots 0..18 form a ring holding the line images of the latest
	 * frames, and slot 19 holds the particle points of the current frame.
	 */
	private int[] trailTextures = new int[20];
	/**
	 * Linear filtering without mipmaps and clamp-to-edge wrapping are what OpenGL ES 2.0 requires
	 * to sample textures whose size is not a power of two, as screen-sized textures often are.
	 */
	private int minFilter = GL_LINEAR;
	private int magFilter = GL_LINEAR;
	private int wrapS = GL_CLAMP_TO_EDGE;
	private int wrapT = GL_CLAMP_TO_EDGE;
	private float[] lineColors;
	private FloatBuffer lineColorBuffer;
	private float[] lineAlphas;
	private int trailIndex = 0;
	private boolean bPreviousStateRestored = false;
	private FloatBuffer alphaBuffer;
	private float[] lifeSpans;
	/**
	 * Per-particle ratio of remaining life to total life span, in 0..1, read as fade progress in
	 * onUpdate.
	 */
	private float[] particleFadeRatios;
	private float[] scalingFactors;
	private FloatBuffer scalingBuffer;
	/* Squared distance between particles */
	private float[][] distanceSquared;
	/**
	 * Number of lines made by the last buildLines call; only the first lineCount entries of the
	 * line arrays are current, and drawLines draws exactly lineCount * 2 vertices.
	 */
	private int lineCount;
	/* Keep a record of particles' trails */
	private final int trailLength = 20;
	/**
	 * Set in onInitialize when the configured size is positive; when false the particle pass is
	 * skipped and slot 19 keeps its zeroed content.
	 */
	private boolean glowEnabled = false;
	private float[] falloffTable;

	@Override
	protected void onPrepare() {
	}

	/**
	 * Sets position, velocity, acceleration, colors, life and size for one index from the random
	 * source. The same r, g and b draws jitter both the start and end colors, so both shift in the
	 * same direction; a factor of 50 moves each channel by up to ±0.5. r also drives the life span
	 * jitter. Position and each velocity component are uniform in [-1, 1).
	 */
	private void initParticle(int index, Random rand, boolean reset, float[] firstColor, float[] secondColor,
			float firstRandomizeColorFactor, float secondRandomizeColorFactor, float randomizeFadeTime,
			float randomizeSpeed) {
		/* Apply provided or randomized color */

		final float r = rand.nextFloat();
		final float g = rand.nextFloat();
		final float b = rand.nextFloat();

		/* Random initial position */
		positions[index * 2] = (rand.nextFloat() - 0.5f) * 2.0f;
		positions[index * 2 + 1] = (rand.nextFloat() - 0.5f) * 2.0f;

		/* Random initial velocity */
		final float vX = (rand.nextFloat() - 0.5f) * 2.0f;
		final float vY = (rand.nextFloat() - 0.5f) * 2.0f;
		velocities[index * 2] = vX;
		velocities[index * 2 + 1] = vY;

		accelerations[index * 2] = 0.0f;
		accelerations[index * 2 + 1] = 0.0f;

		startColors[index * 4] = firstColor[0] + firstRandomizeColorFactor / 100.0f * ((r - 0.5f) * 2.0f);
		startColors[index * 4 + 1] = firstColor[1] + firstRandomizeColorFactor / 100.0f * ((g - 0.5f) * 2.0f);
		startColors[index * 4 + 2] = firstColor[2] + firstRandomizeColorFactor / 100.0f * ((b - 0.5f) * 2.0f);
		// Start alpha is 0 and end alpha 1; the point shader receives both through aStartColor and
		// aEndColor.
		startColors[index * 4 + 3] = 0.0f;

		endColors[index * 4] = secondColor[0] + secondRandomizeColorFactor / 100.0f * ((r - 0.5f) * 2.0f);
		endColors[index * 4 + 1] = secondColor[1] + secondRandomizeColorFactor / 100.0f * ((g - 0.5f) * 2.0f);
		endColors[index * 4 + 2] = secondColor[2] + secondRandomizeColorFactor / 100.0f * ((b - 0.5f) * 2.0f);
		endColors[index * 4 + 3] = 1.0f;

		// With reset the particle begins its full life at fade ratio 1; otherwise the remaining
		// life is a random fraction of the span, so particles made together start at different
		// points of their life. Example: span 4 and a draw of 0.25 give remaining 1 and ratio
		// 0.25.
		if (reset) {
			// With randomizeFadeTime 0, as onInitialize passes, the span equals
			// settings.getLifeSpan(); with 0.5 it would range over 50% to 150% of it.
			lifeSpans[index] = settings.getLifeSpan() + ((r - 0.5f) * 2.0f) * randomizeFadeTime
					* settings.getLifeSpan();
			remainingLife[index] = lifeSpans[index];
			particleFadeRatios[index] = 1.0f;
		} else {
			lifeSpans[index] = settings.getLifeSpan() + ((r - 0.5f) * 2.0f) * randomizeFadeTime
					* settings.getLifeSpan();
			remainingLife[index] = rand.nextFloat() * lifeSpans[index];
			particleFadeRatios[index] = remainingLife[index] / lifeSpans[index];
		}

		sizes[index] = settings.getSize();
	}

	/**
	 * Returns true when other lies in front of pos along the heading, judged by the sign of the
	 * dot product of the offset with the velocity; a neighbor exactly sideways (dot 0) counts as
	 * ahead. Example: pos (0,0), velocity (1,0), other (-0.1,0) gives -0.1, so false.
	 */
	private boolean isAhead(float other[], float pos[], float[] velocity) {

		float[] p = { other[0] - pos[0], other[1] - pos[1] };

		float dot = p[0] * velocity[0] + p[1] * velocity[1];

		return dot >= 0.0f;

	}

	/**
	 * Maps a count of frames back from trailIndex to a ring slot in 0..18, wrapping by 19, so slot
	 * 19 is not returned for nSteps 0..18. Example: trailIndex 3 and nSteps 5 give -2 + 19 = 17.
	 */
	private int trailIndexAt(int nSteps) {
		int i = trailIndex - nSteps;
		if (i < 0)
			i += trailLength - 1;
		return i;
	}

	/**
	 * Builds the point, line and composite programs from asset shaders, deleting an earlier
	 * program first so a repeat call does not leak handles. Shaders are deleted right after
	 * linking; GL keeps them alive while they are attached to the program.
	 */
	private void loadPrograms() {
		int vs;
		int fs;

		if (pointProgram != 0) {
			GLES20.glDeleteProgram(pointProgram);
			pointProgram = 0;
		}

		vs = ShaderLoader.loadShader(GL_VERTEX_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_points.vs",
				Charset.defaultCharset()));
		fs = ShaderLoader.loadShader(GL_FRAGMENT_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_points.fs",
				Charset.defaultCharset()));

		pointProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(pointProgram, vs);
		GLES20.glAttachShader(pointProgram, fs);

		GLES20.glLinkProgram(pointProgram);
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);

		if (lineProgram != 0) {
			GLES20.glDeleteProgram(lineProgram);
			lineProgram = 0;
		}

		vs = ShaderLoader.loadShader(GL_VERTEX_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_lines.vs",
				Charset.defaultCharset()));
		fs = ShaderLoader.loadShader(GL_FRAGMENT_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_lines.fs",
				Charset.defaultCharset()));

		lineProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(lineProgram, vs);
		GLES20.glAttachShader(lineProgram, fs);

		GLES20.glLinkProgram(lineProgram);
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);
		// glUniform writes to the program in use, so lineProgram is made current before uSize and
		// uColor are set; drawLines sets uColor again on each frame.
		GLES20.glUseProgram(lineProgram);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(lineProgram, "uSize"), settings.getSize());
		final int uColor = GLES20.glGetUniformLocation(lineProgram, "uColor");
		final float[] color = settings.getStartColor();
		GLES20.glUniform4f(uColor, color[0], color[1], color[2], color[3]);

		if (trailProgram != 0) {
			GLES20.glDeleteProgram(trailProgram);
			trailProgram = 0;
		}

		vs = ShaderLoader.loadShader(GL_VERTEX_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_total.vs",
				Charset.defaultCharset()));
		fs = ShaderLoader.loadShader(GL_FRAGMENT_SHADER, GlUtils.readAsset(context, "shaders/connected_particles_total.fs",
				Charset.defaultCharset()));

		trailProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(trailProgram, vs);
		GLES20.glAttachShader(trailProgram, fs);

		GLES20.glLinkProgram(trailProgram);
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);

	}

	/**
	 * This sets both the texture and screen width. Call it before onInitialize, which allocates the
	 * textures and divides by this value.
	 */
	public void setTextureWidth(int w) {
		textureWidth = w;

		screenWidth = w;
	}

	/**
	 * Visits each unordered pair once (j > i), so there are at most n(n-1)/2 lines, which matches
	 * the array sizes set in onInitialize. A pair at exactly connectDistanceSq gets no line.
	 */
	private void buildLines() {
		final int n = settings.getParticleCount();
		float f;
		lineCount = 0;
		for (int i = 0; i < n; ++i)
			for (int j = i + 1; j < n; ++j) {
				if ((f = distanceSquared[i][j]) < connectDistanceSq) {
					// Each line has two vertices with equal alpha, fading linearly with squared
					// distance. Example: distance 0.15 gives f 0.0225 and alpha 1 - 0.25 = 0.75;
					// at distance 0.3 the alpha reaches 0.
					lineAlphas[lineCount * 2] = lineAlphas[lineCount * 2 + 1] = 1.0f - f / connectDistanceSq;
					linePositions[lineCount * 2 * 2 + 0] = positions[i * 2];
					linePositions[lineCount * 2 * 2 + 1] = positions[i * 2 + 1];
					linePositions[lineCount * 2 * 2 + 2] = positions[j * 2];
					linePositions[lineCount * 2 * 2 + 3] = positions[j * 2 + 1];
					// Only the RGB of each endpoint's start color is copied, three floats per
					// vertex, to match the size of aColor in drawLines.
					lineColors[lineCount * 3 * 2 + 0] = startColors[i * 4];
					lineColors[lineCount * 3 * 2 + 1] = startColors[i * 4 + 1];
					lineColors[lineCount * 3 * 2 + 2] = startColors[i * 4 + 2];
					lineColors[lineCount * 3 * 2 + 3] = startColors[j * 4];
					lineColors[lineCount * 3 * 2 + 4] = startColors[j * 4 + 1];
					lineColors[lineCount * 3 * 2 + 5] = startColors[j * 4 + 2];
					++lineCount;
				}
			}
	}

	/**
	 * Wraps a coordinate that left the [-1, 1] square back by one full width of 2, so 1.05 becomes
	 * -0.95. Values beyond ±3, and NaN because all its comparisons fail, are placed at 0 instead.
	 */
	private float wrapCoordinate(float f) {
		float r = f;
		if (f >= -1.0f && f <= 1.0f)
			return r;
		else if (f < -1.0f && f >= -3.0f) {
			r = f + 2.0f;
		} else if (f > 1.0f && f <= 3.0f) {
			r = f - 2.0f;
		} else {
			r = 0.0f;
		}

		return r;
	}

	/**
	 * Fills the whole n by n matrix, both halves and a zero diagonal, so onUpdate can read
	 * distanceSquared[i][j] in either index order; 60 particles give 3600 entries per call.
	 */
	private void computeDistances() {
		/* Compute distance */
		final int n = settings.getParticleCount();
		for (int i = 0; i < n; ++i) {
			float x1 = positions[i * 2];
			float y1 = positions[i * 2 + 1];
			for (int j = 0; j < n; ++j) {
				float x2 = positions[j * 2];
				float y2 = positions[j * 2 + 1];
				float dx = x1 - x2;
				float dy = y1 - y2;
				distanceSquared[i][j] = dx * dx + dy * dy;
			}
		}
	}

	/**
	 * Composites onto the bound framebuffer with additive blending (source alpha, one). Slot 19
	 * goes first at full alpha, then the 19 ring slots from newest to oldest with alpha
	 * 1/sqrt(i+1): 1.0, about 0.71, about 0.58, down to about 0.23 for the oldest.
	 */
	private void drawTrails() {
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE);

		glUseProgram(trailProgram);

		final int aPosition = GLES20.glGetAttribLocation(trailProgram, "aPosition");
		final int aTextureCoordinate = GLES20.glGetAttribLocation(trailProgram, "aTextureCoordinate");
		final int uAlphaValue = GLES20.glGetUniformLocation(trailProgram, "uAlphaValue");

		// particleBuffer is shared with drawParticles; it holds at least 8 floats so the quad
		// fits, and each user writes from position 0 and rewinds before handing it to GL.
		particleBuffer.put(quadVertices);
		particleBuffer.position(0);
		GLES20.glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, particleBuffer);
		glEnableVertexAttribArray(aPosition);

		texCoordBuffer.put(quadTexCoords);
		texCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(aTextureCoordinate, 2, GL_FLOAT, false, 0, texCoordBuffer);

		glEnableVertexAttribArray(aTextureCoordinate);

		GLES20.glUniform1f(uAlphaValue, 1.0f);

		glBindTexture(GL_TEXTURE_2D, trailTextures[19]);

		GLES20.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

		// onRender calls this before it advances trailIndex, so i = 0 selects the slot that got
		// this frame's lines. Slots not yet drawn are still zero and add nothing under additive
		// blending.
		for (int i = 0; i < trailLength - 1; i++) {
			glUniform1f(uAlphaValue, 1.0f / (float) Math.sqrt(i + 1.0f));

			glBindTexture(GL_TEXTURE_2D, trailTextures[trailIndexAt(i)]);

			GLES20.glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

		}

		glDisableVertexAttribArray(aPosition);
		glDisableVertexAttribArray(aTextureCoordinate);

		glDisable(GL_BLEND);

	}

	private void drawParticles() {
		// Blending is off, so the points replace what they cover in slot 19 instead of mixing with
		// it.
		glDisable(GL_BLEND);

		// The per-particle arrays are copied into their direct buffers on each frame because
		// onUpdate changes only the Java arrays; position(0) rewinds so GL reads from the first
		// element.
		particleBuffer.put(positions);

		particleBuffer.position(0);

		sizeBuffer.put(sizes);

		sizeBuffer.position(0);

		startColorBuffer.put(startColors);

		startColorBuffer.position(0);

		endColorBuffer.put(endColors);

		endColorBuffer.position(0);

		scalingBuffer.put(scalingFactors);

		scalingBuffer.position(0);

		glUseProgram(pointProgram);

		final int aPosition = glGetAttribLocation(pointProgram, "aPosition");

		glEnableVertexAttribArray(aPosition);

		GLES20.glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, particleBuffer);

		int aSize = glGetAttribLocation(pointProgram, "aSize");
		glEnableVertexAttribArray(aSize);
		GLES20.glVertexAttribPointer(aSize, 1, GL_FLOAT, false, 0, sizeBuffer);

		int aStartColor = glGetAttribLocation(pointProgram, "aStartColor");
		glEnableVertexAttribArray(aStartColor);
		GLES20.glVertexAttribPointer(aStartColor, 4, GL_FLOAT, false, 0, startColorBuffer);

		int aEndColor = glGetAttribLocation(pointProgram, "aEndColor");
		glEnableVertexAttribArray(aEndColor);
		GLES20.glVertexAttribPointer(aEndColor, 4, GL_FLOAT, false, 0, endColorBuffer);

		int aScalingFactors = glGetAttribLocation(pointProgram, "aScalingFactors");
		glEnableVertexAttribArray(aScalingFactors);
		// onUpdate sets only the first two of the four floats per particle, and the other two stay
		// 0.
		GLES20.glVertexAttribPointer(aScalingFactors, 4, GL_FLOAT, false, 0, scalingBuffer);

		// One point per particle; the point shader gets size and colors per vertex.
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, settings.getParticleCount());

		glDisableVertexAttribArray(aPosition);
		glDisableVertexAttribArray(aSize);
		glDisableVertexAttribArray(aStartColor);
		glDisableVertexAttribArray(aEndColor);
		glDisableVertexAttribArray(aScalingFactors);
	}

	private void drawLines() {

		glEnable(GL_BLEND);
		// GL_ZERO drops the destination color, so each line fragment is its own color scaled by
		// its alpha; onRender has just cleared the target slot.
		GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ZERO);

		// The whole arrays are uploaded although only the first lineCount lines are drawn; entries
		// past that keep values from earlier frames.
		lineVertexBuffer.put(linePositions);

		lineVertexBuffer.position(0);

		lineColorBuffer.put(lineColors);

		lineColorBuffer.position(0);

		glUseProgram(lineProgram);

		final int uColor = GLES20.glGetUniformLocation(lineProgram, "uColor");
		final float[] color = settings.getStartColor();
		GLES20.glUniform4f(uColor, color[0], color[1], color[2], color[3]);

		alphaBuffer.put(lineAlphas);

		alphaBuffer.position(0);

		final int aAlpha = glGetAttribLocation(lineProgram, "aAlpha");
		glEnableVertexAttribArray(aAlpha);
		GLES20.glVertexAttribPointer(aAlpha, 1, GL_FLOAT, false, 0, alphaBuffer);

		final int aPosition = glGetAttribLocation(lineProgram, "aPosition");
		glEnableVertexAttribArray(aPosition);
		GLES20.glVertexAttribPointer(aPosition, 2, GL_FLOAT, false, 0, lineVertexBuffer);

		final int aColor = glGetAttribLocation(lineProgram, "aColor");
		glEnableVertexAttribArray(aColor);
		GLES20.glVertexAttribPointer(aColor, 3, GL_FLOAT, false, 0, lineColorBuffer);
		// Two vertices per line under GL_LINES; a lineCount of 0 draws nothing.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, lineCount * 2);
		glDisableVertexAttribArray(aPosition);
		glDisableVertexAttribArray(aColor);
		glDisableVertexAttribArray(aAlpha);

		glDisable(GL_BLEND);
	}

	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		this.context = context;

		// The screen size must be set through setTextureWidth/Height before onInitialize. Example: a
		// width of 640 gives a scale of 0.5.
		scaleX = 320.0f / screenWidth;
		scaleY = 480.0f / screenHeight;

		glowEnabled = settings.getSize() > 0.0f;
		/* Clamp the particle count */
		if (settings.getParticleCount() < minParticles)
			settings.setParticleCount(minParticles);

		// Example: a count of 0 becomes 2 and 100 becomes 60; the clamped value is written back as
		// the max count and sizes every array below.
		if (settings.getParticleCount() > maxParticles)
			settings.setParticleCount(maxParticles);

		settings.setMaxParticleCount(settings.getParticleCount());
		positions = new float[settings.getParticleCount() * 2];
		velocities = new float[settings.getParticleCount() * 2];
		accelerations = new float[settings.getParticleCount() * 2];
		sizes = new float[settings.getParticleCount()];
		startColors = new float[settings.getParticleCount() * 4];
		endColors = new float[settings.getParticleCount() * 4];

		remainingLife = new float[settings.getParticleCount()];
		lifeSpans = new float[settings.getParticleCount()];
		particleFadeRatios = new float[settings.getParticleCount()];
		scalingFactors = new float[settings.getParticleCount() * 4];

		// Two alpha floats per possible line: 60 particles give 60 * 59 = 3540 floats for 1770
		// lines.
		lineAlphas = new float[settings.getParticleCount() * (settings.getParticleCount() - 1)];

		// Both color sets use the start color, and since cRandom2 is 0 each end color is the plain
		// start color, while the start colors get the configured deviation.
		float colors1[] = settings.getStartColor();
		float colors2[] = settings.getStartColor();
		float cRandom1 = settings.getStartColorDeviation();
		float cRandom2 = 0.0f;
		float randomizeFadeTime = 0.0f;
		float randomizeSpeed = 0.0f;
		for (int i = 0; i < settings.getParticleCount(); i++) {
			initParticle(i, random, false, colors1, colors2, cRandom1, cRandom2, randomizeFadeTime, randomizeSpeed);

		}

		/* Calculate distances once */
		distanceSquared = new float[settings.getParticleCount()][settings.getParticleCount()];
		computeDistances();

		/* Build line list from start positions */
		final int lineArray = settings.getParticleCount() * (settings.getParticleCount() - 1) / 2;
		// Four floats per line (two xy vertices) and six for colors (two RGB); 60 particles give
		// 7080 and 10620 floats.
		linePositions = new float[lineArray * 2 * 2];
		lineColors = new float[lineArray * 3 * 2];
		buildLines();

		/* Build lookup table */
		falloffTable = new float[lookupSize];

		// As i runs from 0 to 1023, f goes from 0.5 down to -0.5 and passes 0 near the middle,
		// before GlUtils.evaluateCurve shapes it and the result is halved.
		for (int i = 0; i < lookupSize; i++) {
			float f = i / (float) (lookupSize - 1);

			f = (1.0f - f);

			f = 2.0f * f - 1.0f;
			final float exponent = 2.0f;
			f = 0.5f * f;

			falloffTable[i] = 0.5f * GlUtils.evaluateCurve(1.0f, exponent, f);
		}

		/* Texture coordinates for the fullscreen quad */
		quadTexCoords[0] = 0.0f;
		// Texcoord k pairs with quad vertex k in triangle-strip order bottom-left, bottom-right,
		// top-left, top-right; v is flipped, so the bottom of the screen samples v = 1.
		quadTexCoords[1] = 1.0f;
		quadTexCoords[2] = 1.0f;
		quadTexCoords[3] = 1.0f;
		quadTexCoords[4] = 0.0f;
		quadTexCoords[5] = 0.0f;
		quadTexCoords[6] = 1.0f;
		quadTexCoords[7] = 0.0f;

		/* Simple quad mesh coords (for fullscreen) */
		quadVertices[0] = -1.0f;
		quadVertices[1] = -1.0f;
		quadVertices[2] = 1.0f;
		quadVertices[3] = -1.0f;
		quadVertices[4] = -1.0f;
		quadVertices[5] = 1.0f;
		quadVertices[6] = 1.0f;
		quadVertices[7] = 1.0f;

		ByteBuffer byteBuf;

		/*
		 * Copy particle positions into direct memory storage, for glDrawArrays()
		 */
		byteBuf = ByteBuffer.allocateDirect(4 * (positions.length >= 8 ? positions.length : 8));
		// The buffer gets at least 8 floats because drawTrails also writes the four quad vertices
		// into it, while 2 particles fill only 4. Native byte order matches what GL reads from
		// direct memory.
		byteBuf.order(ByteOrder.nativeOrder());
		particleBuffer = byteBuf.asFloatBuffer();
		particleBuffer.put(positions);
		particleBuffer.position(0);

		/*
		 * Copy line coords into direct memory storage, for glDrawArrays()
		 */
		byteBuf = ByteBuffer.allocateDirect(4 * linePositions.length);
		byteBuf.order(ByteOrder.nativeOrder());
		lineVertexBuffer = byteBuf.asFloatBuffer();
		lineVertexBuffer.put(linePositions);
		lineVertexBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(4 * sizes.length);
		byteBuf.order(ByteOrder.nativeOrder());
		sizeBuffer = byteBuf.asFloatBuffer();
		sizeBuffer.put(sizes);
		sizeBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(4 * startColors.length);
		byteBuf.order(ByteOrder.nativeOrder());
		startColorBuffer = byteBuf.asFloatBuffer();
		startColorBuffer.put(startColors);
		startColorBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(4 * endColors.length);
		byteBuf.order(ByteOrder.nativeOrder());
		endColorBuffer = byteBuf.asFloatBuffer();
		endColorBuffer.put(endColors);
		endColorBuffer.position(0);

		byteBuf = ByteBuffer.allocateDirect(4 * scalingFactors.length);
		byteBuf.order(ByteOrder.nativeOrder());
		scalingBuffer = byteBuf.asFloatBuffer();
		scalingBuffer.put(scalingFactors);
		scalingBuffer.position(0);


		/* Copy quad texcoords into direct memory storage, for glDrawArrays() */
		byteBuf = ByteBuffer.allocateDirect(4 * quadTexCoords.length);
		byteBuf.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuf.asFloatBuffer();
		texCoordBuffer.put(quadTexCoords);
		texCoordBuffer.position(0);

		/* Copy quad vertices into direct memory storage, for glDrawArrays() */
		byteBuf = ByteBuffer.allocateDirect(4 * quadVertices.length);
		byteBuf.order(ByteOrder.nativeOrder());
		quadBuffer = byteBuf.asFloatBuffer();
		quadBuffer.put(quadVertices);
		quadBuffer.position(0);

		/* Copy alpha values into direct memory storage, for glDrawArrays() */
		byteBuf = ByteBuffer.allocateDirect(4 * lineAlphas.length);
		byteBuf.order(ByteOrder.nativeOrder());
		alphaBuffer = byteBuf.asFloatBuffer();
		alphaBuffer.put(lineAlphas);
		alphaBuffer.position(0);

		loadPrograms();

		// Zero texel data, so every trail slot starts empty. At 4 bytes per texel it is larger
		// than the 2 bytes per texel that the 4_4_4_4 upload reads.
		float[] pixels = new float[textureHeight * textureWidth];
		for (int i = 0; i < textureHeight * textureWidth; i++) {
			pixels[i] = 0.0f;
		}

		FloatBuffer imageData;

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(pixels.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		imageData = byteBuffer.asFloatBuffer();
		imageData.put(pixels);
		imageData.position(0);

		// Creates trailLength (20) names into trailTextures, which has exactly 20 elements.
		glGenTextures(trailLength, trailTextures, 0);

		// Initialize trail textures

		for (int i = 0; i < trailLength; i++) {
			glBindTexture(GL_TEXTURE_2D, trailTextures[i]);
			GLES20.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_SHORT_4_4_4_4, imageData);


			GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minFilter);
			GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, magFilter);
			GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
			GLES20.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
		}

		/*
		 * Set up a framebuffer object to allow the texture to receive color
		 * data
		 */
		GLES20.glGenFramebuffers(1, framebufferIds, 0);
		// A single framebuffer serves every render target; onRender attaches the texture it draws
		// into before each pass.
		GLES20.glGenRenderbuffers(1, renderbufferIds, 0);

		byteBuf = ByteBuffer.allocateDirect(4 * lineColors.length);
		byteBuf.order(ByteOrder.nativeOrder());
		lineColorBuffer = byteBuf.asFloatBuffer();
		lineColorBuffer.put(lineColors);
		lineColorBuffer.position(0);
	}

	@Override
	protected void onUpdate(Context context, final float dt) {
		super.onUpdate(context, dt);

		// Speeds are held between half of maxSpeed and maxSpeed. Example: a max velocity of 0.4
		// gives maxSpeed 0.6 and minSpeed 0.3.
		float velocityFactor = 1.5f;
		final float maxSpeed = settings.getMaxVelocity() * velocityFactor;
		final float minSpeed = 0.5f * maxSpeed;

		int n = settings.getParticleCount();

		// Scratch arrays reused across the loop to feed isAhead.
		float otherPosition[] = {0.0f, 0.0f};
		float ownPosition[] = {0.0f, 0.0f};

		for (int i = 0; i < n; ++i) {
			int xi = i * 2;
			int yi = i * 2 + 1;
			float px = positions[xi];
			float py = positions[yi];

			float vx = velocities[xi];
			float vy = velocities[yi];

			// Acceleration is rebuilt from zero on each frame, so no force carries over.
			accelerations[xi] = 0.0f;
			accelerations[yi] = 0.0f;

			/* Every other particle is scanned; the particle itself is skipped */
			for (int j = 0; j < n; ++j) {
				if (j == i)
					continue;
				float ox, oy;

				/* Compute acceleration to keep particle distances high */

				if (distanceSquared[i][j] < connectDistanceSq) {

					// distanceSquared is from the previous computeDistances call, while for j < i
					// the position read here has already been moved this frame.
					ox = positions[j * 2];
					oy = positions[j * 2 + 1];

					otherPosition[0] = ox;
					otherPosition[1] = oy;

					ownPosition[0] = px;
					ownPosition[1] = py;

					boolean bIsAhead = isAhead(otherPosition, ownPosition, new float[] { vx, vy });

					// Only a neighbor strictly behind the heading pushes: the offset away from it,
					// times forceScale, is added. Example: an offset of (0.1, 0) adds 0.5 to the x
					// acceleration.
					if (!bIsAhead) {

						accelerations[xi] = accelerations[xi] + (px - ox) * forceScale;
						accelerations[yi] = accelerations[yi] + (py - oy) * forceScale;
					}

				}

			}

			float accelX = accelerations[xi];
			float accelY = accelerations[yi];
			float newVelocityX = vx + accelX * dt;
			float newVelocityY = vy + accelY * dt;
			float velocityNorm = (float) Math.sqrt(newVelocityX * newVelocityX + newVelocityY * newVelocityY);
			/* Clamp the speed between min and max */
			if (velocityNorm <= minSpeed) {
				// Rescaling keeps the direction and sets the length to the limit: a norm of 0.2
				// with minSpeed 0.3 multiplies both components by 1.5.
				float invNorm = minSpeed / velocityNorm;
				newVelocityX *= invNorm;
				newVelocityY *= invNorm;
			} else if (velocityNorm >= maxSpeed) {
				float invNorm = maxSpeed / velocityNorm;
				newVelocityX *= invNorm;
				newVelocityY *= invNorm;
			}

			velocities[xi] = newVelocityX;
			velocities[yi] = newVelocityY;

			// Velocity is scaled per axis before integration, so the same speed covers fewer
			// device units on a larger screen; a height of 960 gives scaleY 0.5.
			float newPosX = px + newVelocityX * scaleX * dt;
			float newPosY = py + newVelocityY * scaleY * dt;

			positions[xi] = wrapCoordinate(newPosX);
			positions[yi] = wrapCoordinate(newPosY);

			float fProgress = particleFadeRatios[i];

			// A fade ratio of 0..1 is truncated to an index of 0..1023: 0.5 gives 511 and 1.0
			// gives 1023, the last entry.
			int lookup = (int) (fProgress * (lookupSize - 1));
			float falloff = falloffTable[lookup];

			scalingFactors[i * 4 + 0] = 1.0f;
			scalingFactors[i * 4 + 1] = 1.0f;

			// The ratio is set back to 1 here, so after the first update each lookup reads index
			// 1023.
			particleFadeRatios[i] = 1.0f;

		}

		// Distances and lines are rebuilt from the moved positions, so onRender sees lines that
		// match the current frame.
		computeDistances();
		buildLines();

	}

	@Override
	protected void onRender() {
		super.onRender();

		/* STEP ONE: Draw lines */

		GLES20.glBindTexture(GL_TEXTURE_2D, trailTextures[trailIndex]);

		// The current ring slot becomes the color target of the shared framebuffer; clearing it
		// below erases the lines it held from 19 frames ago, so the ring keeps the latest 19
		// frames.
		GLES20.glBindRenderbuffer(GL_RENDERBUFFER, renderbufferIds[0]);

		GLES20.glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0]);

		/*
		 * Attach the texture to the frame buffer as colour attachement 0
		 */
		GLES20.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, trailTextures[trailIndex],
				0);

		/*
		 * Make sure that the framebuffer is OK
		 */
		final int frameBufferValue = GLES20.glCheckFramebufferStatus(GL_FRAMEBUFFER);
		// Any status other than complete throws, so the drawing below runs only on a complete
		// framebuffer.
		switch (frameBufferValue) {
		case GL_FRAMEBUFFER_COMPLETE:
			// Nothing
			break;
		default:
			throw new RuntimeException("Unexpected status: " + frameBufferValue);
		}

		if (frameBufferValue == GL_FRAMEBUFFER_COMPLETE) {

			/*
			 * Clear the buffers
			 */

			glClear(GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			drawLines();
		}

		/* STEP TWO: Draw particles */
		if (glowEnabled) {
			// Slot 19 is cleared and redrawn on each frame, so it holds only the current points
			// and no history.
			GLES20.glBindTexture(GL_TEXTURE_2D, trailTextures[19]);

			GLES20.glBindRenderbuffer(GL_RENDERBUFFER, renderbufferIds[0]);

			GLES20.glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0]);

			/*
			 * Attach the texture to the frame buffer as colour attachement 0
			 */
			GLES20.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, trailTextures[19], 0);

			/*
			 * Make sure that the framebuffer is OK
			 */
			final int frameBufferValueParticles = GLES20.glCheckFramebufferStatus(GL_FRAMEBUFFER);
			switch (frameBufferValueParticles) {
			case GL_FRAMEBUFFER_COMPLETE:
				// Nothing
				break;
			default:
				throw new RuntimeException("Unexpected status: " + frameBufferValueParticles);
			}
			if (frameBufferValueParticles == GL_FRAMEBUFFER_COMPLETE) {
				glClear(GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				drawParticles();
			}
		}

		// Binding 0 sends drawing back to the default framebuffer before the composite pass.
		GLES20.glBindFramebuffer(GL_FRAMEBUFFER, 0);

		drawTrails();

		trailIndex++;
		// trailIndex only takes the values 0..18, so slot 19 is never a line target. onRender keeps
		// it for the particle pass.
		if (trailIndex == trailLength - 1)
			trailIndex = 0;

	}

	/**
	 * Counterpart of setTextureWidth: sets both texture and screen height and must come before
	 * onInitialize, which sizes the textures from it and divides 480 by it for scaleY.
	 */
	public void setTextureHeight(int h) {
		textureHeight = h;

		screenHeight = h;

	}

	@Override
	protected void onRelease() {
		super.onRelease();

		// Each handle is zeroed after deletion, so a later loadPrograms finds nothing to delete.
		if (pointProgram != 0) {
			GLES20.glDeleteProgram(pointProgram);
			pointProgram = 0;
		}

		if (lineProgram != 0) {
			GLES20.glDeleteProgram(lineProgram);
			lineProgram = 0;
		}

		if (trailProgram != 0) {
			GLES20.glDeleteProgram(trailProgram);
			trailProgram = 0;
		}

		// Releases all 20 trail textures together with the framebuffer and renderbuffer names.
		GLES20.glDeleteTextures(trailLength, trailTextures, 0);
		GLES20.glDeleteRenderbuffers(1, renderbufferIds, 0);
		GLES20.glDeleteFramebuffers(1, framebufferIds, 0);

	}

}
