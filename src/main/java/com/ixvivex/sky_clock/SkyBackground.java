/*
 * Shared sky state: which image is loaded, its base scale-and-offset matrix, and the rotation and
 * pivot that ClockEngine recomputes.
 */
package com.ixvivex.sky_clock;

import android.graphics.Bitmap;
import android.graphics.Matrix;

final class SkyBackground {
	
	ClockEngine engine;
	
	String skyName;
	Bitmap skyBitmap;
	
	Matrix baseMatrix;
	float rotation;
	float pivotX;
	float pivotY;
	
	SkyBackground(ClockEngine engine) {
		this.engine = engine;
		
		this.skyName = null;
		this.skyBitmap = null;
		
		this.baseMatrix = new Matrix();
	}
}
