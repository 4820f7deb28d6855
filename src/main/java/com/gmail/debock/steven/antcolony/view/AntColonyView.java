/*
 * A GLSurfaceView that requests an OpenGL ES 2.0 context and draws with a ParticleRenderer built
 * from the default shared preferences. It renders continuously and hands every touch event to the
 * renderer.
 */
package com.gmail.debock.steven.antcolony.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.gmail.debock.steven.antcolony.ParticleRenderer;

public class AntColonyView extends GLSurfaceView {
    private final ParticleRenderer renderer;

    public AntColonyView(final Context context) {
        super(context);
        // The client version has to be set before setRenderer, because GLSurfaceView rejects a
        // later call.
        setEGLContextClientVersion(2);

        renderer = new ParticleRenderer(context, PreferenceManager.getDefaultSharedPreferences(context));
        setRenderer(renderer);
        // Frames are redrawn without waiting for requestRender, so the particles keep moving.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        super.onTouchEvent(ev);
        if (renderer != null) {
            renderer.handleTouch(ev);
        } else {
            return false;
        }
        return true;
    }
}
