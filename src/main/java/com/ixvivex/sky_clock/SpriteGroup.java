/*
 * A fixed set of identical butterflies that share one bitmap and start point; the minute passed in
 * decides how many are moved and drawn. Period 1 shows minute % 5 butterflies, period 5 shows one
 * during the second half of every ten minutes, and period 10 shows minute / 10. Any other period
 * draws nothing.
 */
package com.ixvivex.sky_clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.Time;

final class SpriteGroup {
	
	final ClockEngine engine;
	private Butterfly[] butterflies;
	private int period;
	
	SpriteGroup(ClockEngine engine, Bitmap bitmap, int num, int period, int x, int y) {
		this.engine = engine;
		this.period = period;
		
		this.butterflies = new Butterfly[num];
		// Every butterfly starts at the same point and diverges only through its own random
		// jitter.
		for (int i = 0; i < this.butterflies.length; i++) {
			this.butterflies[i] = new Butterfly(this, bitmap, x, y);
		}
	}
	
	final void draw(Canvas canvas, Time currentTime) {
		int i;
		if (this.period == 1) {
			// At minute 23 this draws three, so the group needs at least four butterflies.
			for (i = 0; i < currentTime.minute % 5; i++) {
				this.butterflies[i].move();
				this.butterflies[i].flap();
				this.butterflies[i].updateMatrix();
				canvas.drawBitmap(this.butterflies[i].bitmap, this.butterflies[i].matrix, null);
			}
		} else if (this.period == 5) {
			// For example, minutes 5 to 9, 15 to 19 and so on show the single butterfly.
			if (currentTime.minute % 10 >= 5) {
				this.butterflies[0].move();
				this.butterflies[0].flap();
				this.butterflies[0].updateMatrix();
				canvas.drawBitmap(this.butterflies[0].bitmap, this.butterflies[0].matrix, null);	
			}
		} else if (this.period == 10) {
			// At minute 47 this draws four; the count reaches 5 at minutes 50 to 59.
			for (i = 0; i < currentTime.minute / 10; i++) {
				this.butterflies[i].move();
				this.butterflies[i].flap();
				this.butterflies[i].updateMatrix();
				canvas.drawBitmap(this.butterflies[i].bitmap, this.butterflies[i].matrix, null);
			}
		}
	}
}
