/*
 * Wallpaper engine that connects a ParticleRenderer to continuous OpenGL ES 2 rendering. The
 * constructor fills in XML defaults, opens the default shared preferences, builds the renderer on
 * them and configures the GL engine. Touches are forwarded to the renderer, and destruction
 * releases its particles.
 */
package com.gmail.debock.steven.antcolony;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLEngine;

class ServiceEngine extends GLEngine {

    private ParticleRenderer renderer;
    private SharedPreferences prefs;
    private Context context;

    final SDBWallpaperService service;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public ServiceEngine(SDBWallpaperService _service, Context _context) {
        super(_service);

        service = _service;
        // The next call writes XML defaults with readAgain false, so it runs only once and never
        // replaces stored choices; it comes before renderer creation so the renderer reads
        // complete values.
        context = _context;

        // Create the preference values from the xml file.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);

        // The EGL version request below comes before setRenderer, following GLSurfaceView's
        // ordering rule.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Initialize the renderer.
        renderer = new ParticleRenderer(context, prefs);

        // Request the required EGL version.
        setEGLContextClientVersion(2);

        // Set the renderer.
        setRenderer(renderer);

        // Set the render mode.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (renderer != null)
            renderer.releaseParticles();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Forwarded after the superclass handles the event; the renderer filters by preference and
        // movement.
        renderer.handleTouch(event);
    }
}
