/*
 * Puts a GLSurfaceView on screen that draws with a ParticleRenderer, which reads the app's default
 * shared preferences, and sends touches to a GLTouchListener. The fragment's pause and resume are
 * passed to the view, so GL drawing stops and starts with the fragment.
 */
package com.gmail.debock.steven.antcolony.fragments;

import android.app.Fragment;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gmail.debock.steven.antcolony.ParticleRenderer;

/**
 * The settings screen's live preview: the effect of the current preferences in a GLSurfaceView.
 */
public class OpenGLFragment extends Fragment {

    GLSurfaceView.Renderer renderer;
    private GLSurfaceView glView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        glView = new GLSurfaceView(getActivity());
        // GLSurfaceView needs the ES 2 context version to be set before setRenderer, so these two
        // calls must stay in this order.
        glView.setEGLContextClientVersion(2);

        renderer = new ParticleRenderer(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()));
        glView.setRenderer(renderer);
        glView.setOnTouchListener(new GLTouchListener(this));
        return glView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // glView is only assigned in onCreateView, so this call needs the view to have been
        // created first.
        glView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        glView.onResume();
    }
}
