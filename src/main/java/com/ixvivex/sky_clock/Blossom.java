/*
 * Holds one blossom's fractional position on the tree, its layer flag, and its current frame in a
 * shared frame array.
 */
package com.ixvivex.sky_clock;

import android.graphics.Bitmap;

final class Blossom {
	
	private ClockEngine engine;
	boolean flipped;
	int frameIndex;
	Bitmap[] frames;
	float x;
	float y;
	
	Blossom(ClockEngine engine) {
		this.engine = engine;
		
		this.frames = null;
		this.frameIndex = 0;
	}
}
