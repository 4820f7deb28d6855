/*
 * Forwards every touch on its view to the OpenGLFragment's renderer, which is cast to
 * ParticleRenderer.
 */
package com.gmail.debock.steven.antcolony.fragments;

import android.view.MotionEvent;
import android.view.View;

import com.gmail.debock.steven.antcolony.ParticleRenderer;

/**
 * A touchlistener to handle touch events for the GLsurfaceView
 */
class GLTouchListener implements View.OnTouchListener {

    final OpenGLFragment fragment;

    GLTouchListener(OpenGLFragment openGLFragment) {
        fragment = openGLFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ((ParticleRenderer) fragment.renderer).handleTouch(event);
        // Returning true consumes the event, so the view also receives the rest of the gesture.
        return true;
    }
}
