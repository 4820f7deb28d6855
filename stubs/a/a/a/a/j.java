// Stand-in for the GL wallpaper library's service class, which no registry serves: a plain
// WallpaperService whose engines are k.
package a.a.a.a;

import android.service.wallpaper.WallpaperService;

public abstract class j extends WallpaperService {
}
