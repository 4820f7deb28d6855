/*
 * Wallpaper service that creates a new ServiceEngine for each engine request, passing itself and
 * the application context, and keeps the latest one in a field.
 */
package com.gmail.debock.steven.antcolony;

import android.service.wallpaper.WallpaperService;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class SDBWallpaperService extends GLWallpaperService {
    private ServiceEngine engine;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        engine = new ServiceEngine(this, getApplicationContext());
        return engine;
    }
}
