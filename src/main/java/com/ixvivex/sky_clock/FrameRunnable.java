/*
 * Runnable posted to the engine's handler; each run draws one frame, which may schedule the next.
 */
package com.ixvivex.sky_clock;

final class FrameRunnable implements Runnable {
	
	private ClockEngine engine;
	
	FrameRunnable(ClockEngine engine) {
		this.engine = engine;
	}
	
	public final void run() {
		this.engine.drawFrame();
	}
}
