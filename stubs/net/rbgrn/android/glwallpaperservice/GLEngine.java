// Stand-in for the GL wallpaper library's engine, which no registry serves. It has no EGL: it
// hands the surface to the renderer and, while visible and rendering continuously, calls
// onDrawFrame about 60 times a second from a Handler on the engine's looper.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Drives the renderer itself on the engine's looper, with null GL arguments and no EGL context,
 * unlike the library, whose engine runs the renderer on a GL thread of its own. The client version
 * is only stored, and in RENDERMODE_WHEN_DIRTY no frame is drawn.
 */
public class GLEngine extends WallpaperService.Engine {
    private static final long FRAME_MILLIS = 16;

    private final Handler handler = new Handler(Looper.myLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            renderer.onDrawFrame(null);
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };
    private GLSurfaceView.Renderer renderer;
    private int clientVersion;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean hasSurface;

    public GLEngine(WallpaperService service) {
        service.super();
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setRenderer(GLSurfaceView.Renderer r) {
        renderer = r;
    }

    /** GLSurfaceView.RENDERMODE_CONTINUOUSLY or RENDERMODE_WHEN_DIRTY. */
    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void onPause() {
        handler.removeCallbacks(frame);
    }

    public void onResume() {
        handler.removeCallbacks(frame);
        if (hasSurface && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
            handler.post(frame);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        hasSurface = true;
        renderer.onSurfaceCreated(null, null);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        renderer.onSurfaceChanged(null, width, height);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        hasSurface = false;
        onPause();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible)
            onResume();
        else
            onPause();
    }

    @Override
    public void onDestroy() {
        onPause();
        super.onDestroy();
    }
}
