// Stand-in for the GL wallpaper library's engine, which no registry serves. It has no EGL: it
// hands the surface to the renderer and, while visible and rendering continuously, calls
// onDrawFrame about 60 times a second from a Handler on the engine's looper.
package a.a.a.a;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class k extends WallpaperService.Engine {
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
    private int renderMode = 1;
    private boolean hasSurface;

    public k(WallpaperService service) {
        service.super();
    }

    /** The EGL client version. */
    public void a(int version) {
        clientVersion = version;
    }

    public void a(GLSurfaceView.Renderer r) {
        renderer = r;
    }

    /** The render mode: 1 continuously, 0 when dirty. */
    public void b(int mode) {
        renderMode = mode;
    }

    /** Pauses the frames. */
    public void a() {
        handler.removeCallbacks(frame);
    }

    /** Resumes the frames. */
    public void b() {
        handler.removeCallbacks(frame);
        if (hasSurface && renderMode == 1)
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
        a();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible)
            b();
        else
            a();
    }

    @Override
    public void onDestroy() {
        a();
        super.onDestroy();
    }
}
