package com.gmail.debock.steven.antcolony;

import a.a.a.a.j;

import android.service.wallpaper.WallpaperService;

public class SDBWallpaperService extends j {
    private ServiceEngine engine;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // A new engine is created on every request; the field holds only the latest one.
        engine = new ServiceEngine(this, getApplicationContext());
        return engine;
    }
}
