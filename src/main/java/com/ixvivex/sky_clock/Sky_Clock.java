/*
 * Wallpaper service entry point: each engine request gets a new ClockEngine, and onCreate and
 * onDestroy only defer to the superclass.
 */
package com.ixvivex.sky_clock;

import android.service.wallpaper.WallpaperService;

public class Sky_Clock extends WallpaperService {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public Engine onCreateEngine() {
		return new ClockEngine(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
