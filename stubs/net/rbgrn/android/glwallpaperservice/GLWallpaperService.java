// Stand-in for the GL wallpaper library's service class, which no registry serves: a plain
// WallpaperService whose engines are GLEngine.
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;

public abstract class GLWallpaperService extends WallpaperService {
}
