/*
 * A single sprite that wanders by random jitter and fakes wing beats by squeezing its bitmap
 * horizontally. SpriteGroup calls move, flap and updateMatrix in that order each frame, then draws
 * bitmap with matrix, so position and flap state persist between frames.
 */
package com.ixvivex.sky_clock;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Random;

final class Butterfly {
	
	private SpriteGroup group;
	Bitmap bitmap;
	private Random random;
	private int x;
	private int y;
	private int width;
	private int height;
	private int stepX;
	private int stepY;
	
	private float flapScale;
	private float flapLimit;
	private boolean flapping;
	Matrix matrix;
	
	Butterfly(SpriteGroup group, Bitmap bitmap, int x, int y) {
		this.group = group;
		this.flapLimit = 4.0f;
		
		this.bitmap = bitmap;
		this.random = new Random();
		this.matrix = new Matrix();
		
		this.x = x;
		this.y = y;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		// The largest step per frame is 1/128 of the screen side, so 8 px on a 1080-wide screen.
		this.stepX = group.engine.screenWidth / 128;
		this.stepY = group.engine.screenHeight / 128;
		
		this.flapScale = 4.0f;
		this.flapping = false;
	}
	
	// Random step of up to maximum, not moving further out once beyond the limits
	private int jitter(int coordinate, int lowerLimit, int upperLimit, int maximum) {
		// This maps nextDouble onto [-maximum, maximum), and the int cast truncates toward zero.
		// With maximum 8, a draw of 0.35 gives -0.3 × 8 = -2.4, so the step is -2.
		int step = (int) (((this.random.nextDouble() * 2) - 1) * maximum);
		if ((coordinate < lowerLimit && step < 0)
				|| (coordinate > upperLimit && step > 0)) {
			return coordinate;
		} else {
			return coordinate + step;
		}
	}
	
	final void move() {
		this.x = this.jitter(this.x, 0, this.group.engine.screenWidth - this.width, this.stepX);
		// The top limit is 20 px rather than 0. Bounds are tested before stepping, so a sprite can
		// overshoot a limit by one step and then only drift back.
		this.y = this.jitter(this.y, 20, this.group.engine.screenHeight - this.height, this.stepY);
	}
	
	final void updateMatrix() {
		this.matrix.reset();
		// The horizontal scale is flapScale/4, so it runs from 1.0 down to 0.25, pivoting on the
		// bitmap's centre column. Height always stays full, and the translate comes after the
		// scale so the squeeze stays centred on the sprite.
		this.matrix.postScale(this.flapScale / 4.0f, 1.0f, this.width / 2.0f, 0);
		this.matrix.postTranslate(this.x, this.y);
	}
	
	/**
	 * Starting at 4 with flapping false, successive calls give 3, 2, 1, 1 (turn), 2, 3, 4, 4
	 * (turn), so one beat takes eight frames.
	 */
	final void flap() {
		if (this.flapping) {
			if (this.flapScale < 4.0f) {
				this.flapScale++;
			} else {
				this.flapping = false;
			}
		} else {
			if (this.flapScale > 1.0f) {
				this.flapScale--;
			} else {
				this.flapping = true;
			}
		}
	}
}
