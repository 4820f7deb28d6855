/*
 * Renders the wallpaper's particle effect through GLSurfaceView.Renderer callbacks and builds that
 * effect from shared preferences. applyPreferences is the hub: while the volatile needsRefresh
 * flag is set, it releases the current effect and creates a Standard, Flaming or Connected effect
 * from the particleMovement string. It then converts each stored percentage with movement-specific
 * arithmetic, initializes the effect, sets the GL clear color and clears the flag. The flag starts
 * true and is raised again by PreferenceListener on any preference change and by onSurfaceChanged.
 * onDrawFrame calls applyPreferences first, then updates and renders using the seconds elapsed
 * since the previous frame.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gmail.debock.steven.engine.effects.EffectFactory;
import com.gmail.debock.steven.engine.effects.GlEffect;
import com.gmail.debock.steven.engine.utils.GlHelper;
import com.gmail.debock.steven.engine.utils.GlUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticleRenderer implements GLSurfaceView.Renderer {
    static {
        // Loads the SDBEngine native library once, at class initialization, before any renderer or
        // effect is created.
        System.loadLibrary("SDBEngine");

        glHelper = new GlHelper();
    }

    private static final GlHelper glHelper;
    /**
     * Static, so shared by every renderer; a new FlamingFactory replaces it each time the Flaming
     * movement is applied.
     */
    private static EffectFactory particleFactory;

    /**
     * Current effect; null until applyPreferences first runs, and its concrete class follows
     * movement, which the casts below rely on.
     */
    private GlEffect particles;

    /**
     * Volatile because the preference callback sets it while the rendering thread reads and clears
     * it in applyPreferences.
     */
    volatile boolean needsRefresh = true;

    private long lastFrameNanos;

    private boolean touchEnabled = false;

    /**
     * Last size from onSurfaceChanged; a Connected effect takes it as its texture size when built.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    private ParticleMovement movement;

    Context context;

    SharedPreferences prefs;

    // We have to build a preference listener that has an active reference to this class, so we can set this when a preference changes.
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new PreferenceListener(this);


    public ParticleRenderer(Context context, SharedPreferences _prefs) {
        this.context = context;
        this.prefs = _prefs;

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Returns at once when no refresh is pending, so the per-frame call from onDrawFrame costs
     * only a flag check.
     */
    public void applyPreferences() {
        if (!needsRefresh)
            return;

        // Remove any particles we already have.
        if (particles != null)
            particles.release();

        touchEnabled = prefs.getBoolean("particleTouchEnabled", true);

        String particleMovement = prefs.getString("particleMovement", "Standard");

        // Each case records movement, which handleTouch and the casts rely on, and builds a new
        // effect; the string must match exactly, case included.
        switch (particleMovement) {
            case "Standard":
                movement = ParticleMovement.STANDARD;
                particles = new ParticleSystem();
                break;
            case "Flaming":
                movement = ParticleMovement.FLAMING;
                // Makes a new instance with the current settings.
                particleFactory = new FlamingFactory();
                // Flaming goes through the factory, whose instantiate also calls build on the
                // effect; the other movements construct their effect directly.
                particles = particleFactory.create();

                // Get the screendimensions, in order to make the particles react to them.
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                // These are the display's pixel size and density, not the GL surface size that
                // Connected uses.
                wm.getDefaultDisplay().getMetrics(dm);

                ((FlamingParticles) particles).setScreenWidth(dm.widthPixels);
                ((FlamingParticles) particles).setScreenHeight(dm.heightPixels);
                ((FlamingParticles) particles).setScreenDpi(dm.densityDpi);
                break;
            case "Connected":
                movement = ParticleMovement.CONNECTED;
                // Uses the stored surface size, which is why onSurfaceChanged forces a rebuild.
                particles = new ConnectedParticles();
                ((ConnectedParticles) particles).setTextureWidth(surfaceWidth);
                ((ConnectedParticles) particles).setTextureHeight(surfaceHeight);
                break;
        }

        String particleShape = prefs.getString("particleShape", "Circle");
        // Only Standard takes a shape, matched ignoring case; an unknown shape string leaves the
        // effect's default.
        switch (particleMovement) {
            case "Standard":
                if (particleShape.equalsIgnoreCase("CIRCLE"))
                    ((ParticleSystem)particles).setShape(ParticleShape.CIRCLE);
                else if (particleShape.equalsIgnoreCase("SQUARE"))
                    ((ParticleSystem)particles).setShape(ParticleShape.SQUARE);
                break;
            case "Flaming":

                break;

            case "Connected":

                break;
        }

        // Color 1.
        int color = prefs.getInt("particleColorStart", 0xFFFF1A33);
        particles.setStartColor(color);

        // Read the color back as useable rgba values (from 0 to 1).
        float[] rgba = particles.getStartColor();

        // Fetch the color randomization.
        int colorRandomization = prefs.getInt("particleColorStartRandomization", 20);

        // Set the values to the particle system.
        particles.setStartColorRandomization(colorRandomization);
        // The range is set from the color just stored, after the randomization amount; the end
        // color below follows the same order.
        particles.setStartColorRange(rgba);


        // Color 2.
        color = prefs.getInt("particleColorEnd", 0xFFFF1A33);
        particles.setEndColor(color);

        // Read the color back as useable rgba values (from 0 to 1).
        rgba = particles.getEndColor();

        // Fetch the color randomization.
        colorRandomization = prefs.getInt("particleColorEndRandomization", 20);

        // Set the values to the particle system.
        particles.setEndColorRandomization(colorRandomization);
        particles.setEndColorRange(rgba);


        // Particle nuber is the same for all systems, only apply different modifiers for different systems.
        int particleNumber = prefs.getInt("particleNumberPercentage", 30);
        // Only Standard adjusts the count: a stored 0 becomes 10, and the other movements pass the
        // value unchanged.
        switch (particleMovement) {
            case "Standard":
                if (particleNumber == 0)
                    particleNumber = 10;
                break;
            case "Connected":

                break;
            case "Flaming":

                break;
        }

        particles.setParticleCount(particleNumber);



        float particleSize = prefs.getInt("particleSizePercentage", 50);
        switch (particleMovement) {
            // Standard: ((p/100)*25)*4 equals p, so 50 stays 50, and 0 is raised to 1.
            case "Standard":
                // Turn the percentage into a usable format.
                particleSize = ((particleSize/100) * 25) * 4;
                if (particleSize == 0)
                    particleSize = 1;
                break;
            case "Connected":
                // Connected truncates to a whole number: 50 gives (int)(0.5*4) = 2, and anything
                // under 25 gives 0.
                particleSize = (int)((particleSize/100) * 4);
                break;
            case "Flaming":
                // Flaming: 50 gives 10, and 0 is raised to 1.
                particleSize = ((particleSize/100) * 20);
                if (particleSize == 0)
                    particleSize = 1;
                break;
        }

        particles.setSize(particleSize);


        float particleSizeRandomization = prefs.getInt("particleSizeRandomizationPercentage", 100);
        // Standard and Flaming turn the percentage into a fraction, 100 giving 1.0; Connected
        // passes the raw value on.
        switch (particleMovement) {
            case "Standard":
                // Turn the percentage into a usable format.
                particleSizeRandomization = particleSizeRandomization/100;
                break;
            case "Flaming":
                // Turn the percentage into a usable format.
                particleSizeRandomization = particleSizeRandomization/100;
                break;
        }

        particles.setSizeRandomization(particleSizeRandomization);


        float particleSpeed = prefs.getInt("particleSpeedPercentage", 40);
        switch (particleMovement) {
            // Standard: 0 becomes 0.01 before dividing, giving 0.0001 rather than zero; the
            // default 40 gives 0.4.
            case "Standard":
                // Turn the percentage into a usable format.
                if (particleSpeed == 0)
                    particleSpeed = 0.01f;
                particleSpeed = particleSpeed/100;
                break;
            case "Flaming":
                // Flaming: 40 gives 0.5 and 100 gives 1.25.
                particleSpeed = particleSpeed/80;
                break;
            case "Connected":
                // Connected adds 20 first, so 0 still gives 0.2 and 40 gives 0.6.
                particleSpeed = ((particleSpeed + 20)/100);
                break;
        }

        particles.setSpeed(particleSpeed);

        float particleSpeedRandomization = prefs.getInt("particleSpeedRandomizationPercentage", 50);
        // Only Standard keeps speed randomization, 50 giving 0.5; the other two force 0.
        switch (particleMovement) {
            case "Standard":
                // Turn the percentage into a usable format.
                particleSpeedRandomization = particleSpeedRandomization/100;
                break;

            case "Flaming":
                particleSpeedRandomization = 0;
                break;

            case "Connected":
                particleSpeedRandomization = 0;
                break;
        }

        particles.setSpeedRandomization(particleSpeedRandomization);


        float particleLife = prefs.getInt("particleLifeTime", 15);
        // Lifetime passes on unscaled, default 15; Connected forces 0.
        switch (particleMovement) {
            case "Standard":
                break;

            case "Flaming":
                break;

            case "Connected":
                particleLife = 0;
                break;
        }

        particles.setLifeTime(particleLife);


        float particleLifeRandomization = prefs.getInt("particleLifeTimeRandomization", 20);
        // Standard and Flaming scale life randomization to a fraction, 20 giving 0.2; Connected
        // forces 0.
        switch (particleMovement) {
            case "Standard":
                // Turn the percentage into a usable format.
                particleLifeRandomization = particleLifeRandomization/100;
                break;

            case "Flaming":
                // Turn the percentage into a usable format.
                particleLifeRandomization = particleLifeRandomization/100;
                break;

            case "Connected":
                particleLifeRandomization = 0;
                break;
        }

        particles.setLifeTimeRandomization(particleLifeRandomization);

        // Called after every setting above has been applied to the new effect.
        particles.initialize(context);



        // The stored background falls back to 0xFF000000 when absent; Connected ignores it and
        // clears with GlUtils.toRgba(0) instead.
        float[] backgroundColor = GlUtils.toRgba(prefs.getInt("backgroundColorInt", 0xFF000000));
        switch (particleMovement) {
            case "Standard":
                // glClearColor acts on the current GL context, so applyPreferences must run on the
                // rendering thread, as it does from onDrawFrame and onSurfaceChanged.
                GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
                break;
            case "Flaming":
                GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
                break;
            case "Connected":
                 backgroundColor = GlUtils.toRgba(0);
                 GLES20.glClearColor(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]);
            break;
        }

        needsRefresh = false;
    }

    /**
     * Ignored when touch is off, before the first effect exists, or for non-Standard movements,
     * since only ParticleSystem receives the event.
     */
    public void handleTouch(MotionEvent _event) {
        if (!touchEnabled)
            return;

        if (particles == null)
            return;

        if (movement != ParticleMovement.STANDARD)
            return;

        ((ParticleSystem) particles).handleTouch(_event);
    }

    /**
     * Called from ServiceEngine.onDestroy; particles keeps its reference afterwards.
     */
    public void releaseParticles() {
        // Release the particles if we have any.
        if (particles != null)
            particles.release();
    }

    /**
     * Delta is in seconds: a gap of 16,666,667 ns gives about 0.0167.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        // Apply preferences if needed.
        applyPreferences();

        // Get our delta for this frame.
        final float delta = (System.nanoTime() - lastFrameNanos) / 1000000000.0f;

        // Set our lastFrame time.
        lastFrameNanos = System.nanoTime();

        glHelper.begin();
        {
            // Update the drawn particles.
            particles.update(context, delta);
        }
        glHelper.end();

        // Draw the particles.
        glHelper.begin();
        {
            // Call this method every frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                    | GLES20.GL_DEPTH_BUFFER_BIT);

            particles.render();
        }
        glHelper.end();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Set the opengl view size.
        GLES20.glViewport(0, 0, width, height);

        // Stored before the rebuild so a Connected effect built below gets the new size.
        surfaceWidth = width;
        surfaceHeight = height;

        // Forces the rebuild even when no preference changed.
        needsRefresh = true;

        // Rebuild the GlEffect now that the surface size has changed.
        applyPreferences();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Starts the frame clock here; left at 0, the first delta would be the whole nanoTime
        // value.
        lastFrameNanos = System.nanoTime();
    }
}
