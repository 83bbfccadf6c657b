/*
 * Animated clock wallpaper: a rotating sky shows the time of day, blossoms on a two-layer tree
 * open one per hour of the 12-hour dial, and butterfly groups count minutes. onSurfaceChanged
 * sizes and loads the tree, blossom and butterfly bitmaps for the screen, then draws. drawFrame
 * reposts itself through FrameRunnable about every 41 ms while visible, and it decodes a sky image
 * only when the quarter-day sky changes or was freed. Preference changes toggle spin mode (a fast
 * clock) and butterfly lock, and clear lastDrawn to force a sky recompute.
 */
package com.ixvivex.sky_clock;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.format.Time;
import android.view.SurfaceHolder;

import java.util.Random;

final class ClockEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	final Sky_Clock service;
	
	private boolean visible;
	private boolean offsetChanged = false;
	private boolean needRedraw;
	
	/**
	 * The -1 sentinels make the first onSurfaceChanged always load bitmaps, since no real size
	 * matches.
	 */
	int screenWidth = -1;
	int screenHeight = -1;
	/**
	 * Frames are named blossom00 through blossom17; the last index, 17, marks a fully open
	 * blossom.
	 */
	private final int blossomFrames = 18;
	private final int blossomSize = 24;
	/**
	 * A blossom's side is 18% of screen width, so 194 px on a 1080-wide screen.
	 */
	private final float blossomScale = 0.18f;
	
	private final int groupCount;
	
	private Bitmap treeBack = null;
	private Bitmap treeFore = null;
	
	private float lastAngle = -1;
	private String lastSkyKey = null;
	private Matrix skyMatrix = new Matrix();
	/**
	 * This holds the launcher's scroll in pixels, set in onOffsetsChanged and applied as a canvas
	 * translation.
	 */
	private int xOffset;
	
	/**
	 * This stays -1 until onCreate reads the bounds of the clippingcore drawable; the sky fitting
	 * math needs it.
	 */
	int coreHeight = -1;
	int skyWidth;
	float skyScale;
	
	/**
	 * This is reused for every sky decode; drawFrame sets RGB_565 and dithering before each
	 * decode.
	 */
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	private BitmapFactory.Options treeOptions = new BitmapFactory.Options();
	private BitmapFactory.Options blossomOptions = new BitmapFactory.Options();
	
	/**
	 * A null value means the sky angle and matrix must be recomputed on the next frame. Preference
	 * changes and surface destruction reset it.
	 */
	private Time lastDrawn = null;
	private Time currentTime = new Time();
	/**
	 * This is the simulated clock in spin mode; 0 means the fast clock has not been seeded yet.
	 */
	private long spinMillis = 0;
	
	private int lastHour = -1;
	/**
	 * This is the hour whose blossoms are still opening. It is -1 once opening is done, which is
	 * the only state in which a spin can start.
	 */
	private int blossomHour = -1;
	
	/**
	 * This is the 1-based index of the blossom currently spinning, or 0 when none is.
	 */
	private int spinningIndex = 0;
	private int spinStep = 0;
	/**
	 * A spin lasts 24 to 71 frames and turns 180 to 539 degrees; both are chosen randomly per
	 * spin.
	 */
	private int spinMinFrames = 24;
	private int spinFrameRange = 48;
	private int spinFrames = -1;
	private int spinMinAngle = 180;
	private int spinAngleRange = 360;
	private int spinAngle = -1;
	private int spinDirection;
	
	/**
	 * This is 0 when idle. While the 12-hour dial wraps to 0, it counts 1 to swingLength as every
	 * blossom slides off the right edge.
	 */
	private int swingStep = 0;
	private int swingLength = 240;
	
	private Random random = new Random();
	private Matrix blossomMatrix = new Matrix();
	private int blossomWidth;
	private int blossomHeight;
	
	private SkyBackground sky = new SkyBackground(this);
	private boolean spinMode = false;
	private boolean butterflyLock = false;
	private SharedPreferences prefs;
	
	private final Handler handler = new Handler();
	private final Runnable frameRunnable = new FrameRunnable(this);
	
	Resources res;
	private Context context;
	
	private Bitmap[] blossomBitmaps;
	private Blossom[] blossoms;
	private SpriteGroup[] butterflyGroups;
	
	/**
	 * The half screen size is the starting point for every butterfly.
	 */
	private int halfWidth;
	private int halfHeight;
	/**
	 * This is the launcher's desired minimum wallpaper width, used to centre the canvas in
	 * drawFrame.
	 */
	private int wallpaperWidth;
	
	ClockEngine(Sky_Clock service) {
		// Engine is an inner class of WallpaperService, so its constructor needs the enclosing
		// service instance as qualifier.
		service.super();
		this.service = service;
		this.groupCount = 3;
		System.gc();
		
		this.context = service.getApplicationContext();
		this.res = context.getResources();
		
		this.currentTime.setToNow();
		
		this.prefs = service.getSharedPreferences("sky_clock_settings", Context.MODE_PRIVATE);
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		
		// This reads both mode flags once at startup; the key is unused because every flag is
		// reread.
		this.onSharedPreferenceChanged(this.prefs, null);
		
		// These slots stay null until onSurfaceChanged builds the groups for the screen size;
		// drawFrame draws every slot.
		this.butterflyGroups = new SpriteGroup[this.groupCount];
		
		// All blossoms share this one array, so reloading frames in onSurfaceChanged updates every
		// blossom at once.
		this.blossomBitmaps = new Bitmap[this.blossomFrames];
		
		// Index 0 is never positioned or drawn, which lets blossoms 1 to 11 match hours 1 to 11.
		this.blossoms = new Blossom[12];
		for (int i = 0; i <= 11; i++) {
			this.blossoms[i] = new Blossom(this);
			this.blossoms[i].frames = this.blossomBitmaps;
		}
		
		// Positions are fractions of the tree bitmap's width and height. A flipped value of true
		// puts the blossom on the back layer, drawn with treeBack; only blossoms 7 and 10 are
		// there.
		this.blossoms[1].x = 0.4718f;
		this.blossoms[1].y = 0.2421f;
		this.blossoms[1].flipped = false;
		this.blossoms[2].x = 0.8232f;
		this.blossoms[2].y = 0.3631f;
		this.blossoms[2].flipped = false;
		this.blossoms[3].x = 0.1171f;
		this.blossoms[3].y = 0.4405f;
		this.blossoms[3].flipped = false;
		this.blossoms[4].x = 0.5466f;
		this.blossoms[4].y = 0.6667f;
		this.blossoms[4].flipped = false;
		this.blossoms[5].x = 0.2115f;
		this.blossoms[5].y = 0.0516f;
		this.blossoms[5].flipped = false;
		this.blossoms[6].x = 0.6996f;
		this.blossoms[6].y = 0.1171f;
		this.blossoms[6].flipped = false;
		this.blossoms[7].x = 0.2733f;
		this.blossoms[7].y = 0.5357f;
		this.blossoms[7].flipped = true;
		this.blossoms[8].x = 0.9143f;
		this.blossoms[8].y = 0.2758f;
		this.blossoms[8].flipped = false;
		this.blossoms[9].x = 0.4328f;
		this.blossoms[9].y = 0.4306f;
		this.blossoms[9].flipped = false;
		this.blossoms[10].x = 0.3351f;
		this.blossoms[10].y = 0.1409f;
		this.blossoms[10].flipped = true;
		this.blossoms[11].x = 0.7028f;
		this.blossoms[11].y = 0.4921f;
		this.blossoms[11].flipped = false;
	}
	
	/**
	 * This draws one tree layer, then those blossoms 1..blossomCount whose flipped flag matches
	 * the layer. Callers pass the current hour, so at hour 5 blossoms 1 to 5 appear, and during a
	 * swing all 11 do.
	 */
	private void drawLayer(Bitmap treeLayer, int offsetY, Canvas canvas, int blossomCount, boolean flipped, Blossom[] blossomArray) {
		float blossomX, blossomY;
		
		if (treeLayer != null) {
			canvas.drawBitmap(treeLayer, 0.0f, offsetY, null);
		}
		
		if (this.swingStep > 0) {
			blossomCount = 11;
		}
		
		for (int i = 1; i <= blossomCount; i++) {
			if (blossomArray[i].flipped == flipped) {
				if (blossomArray[i].frames[blossomArray[i].frameIndex] != null) {
					if (i == this.spinningIndex && this.swingStep == 0) {
						// The degrees per step use integer division. For example, spinAngle 300
						// over 40 frames gives 7° per step, so the last step (spinStep 40) ends at
						// 280°. The rotation pivots on the blossom's centre, and one blossom lives
						// on one layer, so the spin advances once per frame.
						this.blossomMatrix.setRotate((this.spinAngle / this.spinFrames) * this.spinStep * this.spinDirection, this.blossomWidth / 2, this.blossomHeight / 2);
						this.spinStep++;
						if (this.spinStep > this.spinFrames) {
							this.spinningIndex = 0;
						}
					} else {
						this.blossomMatrix.reset();
					}
					// This places the blossom's centre on its fractional point. For example, x 0.5
					// on a 720-wide tree with a 194-px blossom gives 360 - 97 = 263.
					blossomX = treeLayer.getWidth() * blossomArray[i].x - this.blossomWidth / 2;
					blossomY = offsetY + treeLayer.getHeight() * blossomArray[i].y  - this.blossomHeight /2;
					this.blossomMatrix.postTranslate(blossomX, blossomY);
					if (this.swingStep > 0) {
						// The shift grows linearly, so at swingStep 240 the blossom's left edge
						// has reached the right edge of the screen.
						float step = ((this.screenWidth - blossomX) / this.swingLength) * this.swingStep;
						this.blossomMatrix.postTranslate(step, 0.0f);
					}
					canvas.drawBitmap(blossomArray[i].frames[blossomArray[i].frameIndex], this.blossomMatrix, null);
				}
			}
		}
	}
	
	final void drawFrame() {
		long startTime = System.currentTimeMillis();
		final SurfaceHolder holder = this.getSurfaceHolder();
		Canvas canvas = null;
		float angle;
		int treeOffset;
		
		// The tree's top sits at h/3 + h/25, so 640 + 76 = 716 on a 1920-high screen.
		treeOffset = this.screenHeight / 3 + this.screenHeight / 25;
		
		// Clearing any pending post keeps overlapping callers, such as surface and visibility
		// callbacks, from running two frame loops.
		this.handler.removeCallbacks(this.frameRunnable);
		
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				if (this.butterflyLock) {
					canvas.save();
				}
				
				// This centres the wider virtual wallpaper and applies the scroll. For example,
				// wallpaperWidth 2160, screen 1080 and xPixels -540 give a translation of 0.
				canvas.translate((this.xOffset + (this.wallpaperWidth - this.screenWidth) / 2), 0);
				
				// In preview the clock and sky state are not updated, so only an already computed
				// sky is drawn.
				if (!this.isPreview()) {
					// Spin mode fast-forwards the clock on every frame
					if (this.spinMode) {
						if (this.spinMillis == 0) {
							this.spinMillis = this.currentTime.toMillis(false);
						}
						// Each frame advances the clock 18.75 s, so a simulated day takes 4608
						// frames.
						this.spinMillis = this.spinMillis + 18750;
						this.currentTime.set(this.spinMillis);
					} else {
						this.currentTime.setToNow();
					}
					
					if (this.lastDrawn == null) {
						this.lastDrawn = new Time();
						this.needRedraw = true;
					} else {
						// The sky is refreshed at most every 7.5 s of clock time, so in spin mode
						// every frame refreshes it.
						if ((this.currentTime.toMillis(false) - this.lastDrawn.toMillis(false)) > 7500) {
							this.needRedraw = true;
						} else {
							if (this.offsetChanged) {
								this.needRedraw = true;
								this.offsetChanged = false;
							} else {
								this.needRedraw = false;				
							}
						}
					}
					
					if (this.needRedraw) {
						// Angle of the sky in degrees, one full turn per day
						if (this.currentTime == null) {
							angle = -1.0f;
						}
						else {
							// This gives 15° per hour, 0.25° per minute and 1/240° per second, so
							// 14:30:00 gives 210 + 7.5 = 217.5°.
							angle = (this.currentTime.hour * (360 / 24)) + (this.currentTime.minute * (360.0f / (24 * 60))) + (this.currentTime.second * (360.0f / (24 * 60 * 60)));
						}
						String skyName;
						// Each of four images covers a 90° quarter and is rotated about that
						// quarter's centre, so rotation stays within -45 to 45. For example,
						// 217.5° picks sky1500 with rotation -7.5, and exactly 90° picks sky0300
						// with 45.
						if (angle > 270) {
							skyName = "sky2100";
							this.sky.rotation = angle - 315;
						}
						else if (angle > 180) {
							skyName = "sky1500";
							this.sky.rotation = angle - 225;
						}
						else if (angle > 90) {
							skyName = "sky0900";
							this.sky.rotation = angle - 135;
						}
						else {
							skyName = "sky0300";
							this.sky.rotation = angle - 45;
						}
						
						// Decoding happens only when the quarter changes or the bitmap was freed;
						// rotation alone reuses the loaded image.
						if (this.sky.skyName == null || this.sky.skyBitmap == null || !this.sky.skyName.equals(skyName)) {
							this.sky.skyName = skyName;
							
							// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, and
							// inScaled false stops density scaling.
							this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
							this.decodeOptions.inDither = true;
							this.decodeOptions.inScaled = false;
							
							// The old bitmap is recycled before the new one is decoded.
							if (this.sky.skyBitmap != null) {
								this.sky.skyBitmap.recycle();
								this.sky.skyBitmap = null;
								System.gc();
							}
							
							// The drawable id is looked up by name, since the sky name is chosen
							// at runtime.
							int id = this.service.getResources().getIdentifier(this.sky.skyName, "drawable", this.service.getPackageName());
							this.sky.skyBitmap = BitmapFactory.decodeResource(this.res, id, this.decodeOptions);
							
							// coreHeight is the clipping core's height, read in onCreate.
							float skyHeight = this.sky.skyBitmap.getHeight();
							// For example, a 1080×1920 screen gives a ratio of 0.5625.
							double screenRatio = (this.screenWidth / (double)this.screenHeight);
							
							// Scale and place the sky so that its rotation always covers the screen
							double skyAngle = Math.toDegrees(Math.atan((Math.sqrt(-Math.pow(this.coreHeight, 2) * Math.pow(screenRatio, 2)
							+ Math.pow(skyHeight, 2) * Math.pow(screenRatio, 2) +  4 * Math.pow(skyHeight, 2)) - 2 * skyHeight)
		            		/ (screenRatio * (this.coreHeight + skyHeight))) * 2);
		            		// The scale maps a chord of 2·skyHeight·sin(skyAngle) onto the
		            		// screen width.
		            		this.skyWidth = (int) (skyHeight * Math.sin(Math.toRadians(skyAngle)) * 2);
		            		this.skyScale = (this.screenWidth / (float) this.skyWidth);
		            		float scaledSkyHeight = skyHeight * this.skyScale;
		            		// Both offsets are zero or negative because sin and cos are at most 1,
		            		// so the scaled sky shifts up and left.
		            		float offsetX = (float) Math.sin(Math.toRadians(skyAngle)) * scaledSkyHeight - scaledSkyHeight;
		            		float offsetY = (float) Math.cos(Math.toRadians(skyAngle)) * scaledSkyHeight - scaledSkyHeight;
		            		
		            		// The scale is applied first, so the offsets that follow are in screen
		            		// pixels.
		            		this.sky.baseMatrix.reset();
		            		this.sky.baseMatrix.postScale(this.skyScale, this.skyScale);
		            		this.sky.baseMatrix.postTranslate(offsetX, offsetY);
		            		// The pivot works out to (sin, cos of skyAngle) × scaledSkyHeight.
		            		this.sky.pivotX = scaledSkyHeight + offsetX;
		            		this.sky.pivotY = scaledSkyHeight + offsetY;
						}
					}
					// The rotation is applied to a fresh copy of the base matrix about the pivot.
					// lastDrawn is stamped here, so the 7.5 s test measures from this frame.
					if (this.needRedraw) {
						if (this.skyMatrix != null && this.sky != null) {
							this.skyMatrix.set(this.sky.baseMatrix);
							this.skyMatrix.postRotate(this.sky.rotation, this.sky.pivotX, this.sky.pivotY);
						}
						this.lastDrawn.set(this.currentTime);
					}
				}
				
				// The black fill covers any area the rotated sky leaves bare.
				canvas.drawColor(Color.BLACK);
				if (this.sky.skyBitmap != null) {
					canvas.drawBitmap(this.sky.skyBitmap, this.skyMatrix, null);
				}
				
				// Blossoms and butterflies follow the real clock, even in spin mode, because
				// currentTime is reset here. The next spin frame still reads spinMillis.
				this.currentTime.setToNow();
				// The value is 0 at both 12 o'clock and midnight.
				int hour = this.currentTime.hour % 12;
				
				// On an hour change, blossoms 1..hour start opening; when the dial wraps to 0, the
				// swing starts instead. The first frame also counts as a change since lastHour is
				// -1, so starting at 5 o'clock opens blossoms 1 to 5 together.
				if (hour != this.lastHour) {
					this.spinningIndex = 0;
					if (hour != 0) {
						this.blossomHour = hour;
					} else {
						this.swingStep = 1;
						this.blossomHour = -1;
					}
				}
				this.lastHour = hour;
				
				// Once opening is done and no swing or spin is running, a random open blossom from
				// 1..hour is picked to spin. The hour > 0 guard also matters because nextInt(0)
				// throws IllegalArgumentException.
				if (this.swingStep == 0
						&& this.blossomHour == -1
						&& this.spinningIndex == 0
						&& hour > 0) {
					this.spinningIndex = this.random.nextInt(hour) + 1;
					this.spinStep = 0;
					if (this.random.nextFloat() < 0.5f) {
						this.spinDirection = 1;
					} else {
						this.spinDirection = -1;
					}
					this.spinFrames = this.spinMinFrames + (int) (this.random.nextFloat() * this.spinFrameRange);
					this.spinAngle = this.spinMinAngle + (int) (this.random.nextFloat() * this.spinAngleRange);
				}
				
				// The back layer goes first so the fore tree covers flipped blossoms.
				this.drawLayer(this.treeBack, treeOffset, canvas, hour, true, this.blossoms);
				this.drawLayer(this.treeFore, treeOffset, canvas, hour, false, this.blossoms);
				
				// Restoring undoes the scroll translation, so in lock mode butterflies stay fixed
				// on screen while the tree and sky scroll.
				if (this.butterflyLock) {
					canvas.restore();
				}
				
				// Groups are drawn in reverse order, so group 0 ends up on top.
				for (int i = this.groupCount - 1; i >= 0; i--) {
					this.butterflyGroups[i].draw(canvas, this.currentTime);
				}
				
				// After 240 frames (at least about 9.8 s), every blossom returns to frame 0.
				// blossomHour takes the current hour, normally 0, so none reopen until the next
				// hour change.
				if (this.swingStep > 0) {
					this.swingStep++;
					if (this.swingStep > this.swingLength) {
						this.swingStep = 0;
						this.blossomHour = hour;
						for (int i = 1; i <= 11; i++) {
							this.blossoms[i].frameIndex = 0;
						}
					}
				} else if (this.blossomHour > 0) {
					// Each frame moves blossoms 1..blossomHour one frame closer to 17. Those
					// already open stay there, and when the current hour's blossom arrives,
					// blossomHour becomes -1.
					if (this.blossoms[this.blossomHour].frameIndex >= this.blossomFrames - 1) {
						this.blossomHour = -1;
					} else {
						for (int i = 1; i <= this.blossomHour; i++) {
							if (this.blossoms[i].frameIndex < this.blossomFrames - 1) {
								this.blossoms[i].frameIndex++;
							}
						}
					}
				}
			}
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
		
		// The loop aims for 41 ms per frame, about 24 fps. A 30 ms frame waits 11 ms, and an
		// overlong frame posts with no delay.
		if (this.visible) {
			long frameDuration = 41;
			long timeout = frameDuration - (System.currentTimeMillis() - startTime);
			if (timeout < 0 ) {
				timeout = 0;
			}
			this.handler.postDelayed(this.frameRunnable, timeout);
		}
	}
	
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// A bounds-only decode reads the clippingcore dimensions without allocating pixels.
		this.boundsOptions.inJustDecodeBounds = true;
		this.boundsOptions.inScaled = false;
		BitmapFactory.decodeResource(this.res, R.drawable.clippingcore, this.boundsOptions);
		this.coreHeight = this.boundsOptions.outHeight;
	}
	
	@Override
	public final void onDestroy() {
		// Both the frame loop and the preference listener are detached before the engine goes
		// away.
		this.handler.removeCallbacks(this.frameRunnable);
		this.prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();		
	}
	
	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetSteps, float yOffsetSteps,
			int xPixels, int yPixels) {
		// offsetChanged makes the next frame take the redraw path even within the 7.5 s window.
		this.xOffset = xPixels;
		this.offsetChanged = true;
	}	
	
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The flags are stored as strings; anything other than "true" (case ignored) counts as
		// false.
		this.spinMode = Boolean.parseBoolean(prefs.getString("sky_clock_spin_mode", "false"));
		// Clearing lastDrawn forces the next frame to recompute the sky.
		this.lastDrawn = null;
		
		this.butterflyLock = Boolean.parseBoolean(prefs.getString("butterfly_lock_mode", "false"));
	}
	
	@Override
	public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The tree is 2/3 of the screen in each dimension, so 720×1280 on a 1080×1920 screen.
		int treeHeight = height * 2 / 3;
		int treeWidth = width * 2 / 3;
		
		BitmapFactory.Options butterflyOptions = new BitmapFactory.Options();
		
		super.onSurfaceChanged(holder, format, width, height);
		this.handler.removeCallbacks(this.frameRunnable);
		
		// Bitmaps are rebuilt only on a real size change; a same-size callback just redraws.
		if (this.screenWidth != width || this.screenHeight != height) {
			this.halfWidth = width / 2;
			this.halfHeight = height / 2;
			this.screenWidth = width;
			this.screenHeight = height;
			
			this.blossomWidth = (int) (width * this.blossomScale);
			// The height also comes from the width, so blossoms are square.
			this.blossomHeight = (int) (width * this.blossomScale);
			
			this.treeOptions.inScaled = false;
			this.treeBack = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.res, R.drawable.treeback, this.treeOptions), treeWidth, treeHeight, true);
			this.treeFore = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.res, R.drawable.treefore, this.treeOptions), treeWidth, treeHeight, true);
			
			// Old frames are recycled before the same slots are refilled.
			if (this.blossomBitmaps != null) {
				for (int blossomIndex = 0; blossomIndex < this.blossomFrames; blossomIndex++) {
					if (this.blossomBitmaps[blossomIndex] != null) {
						this.blossomBitmaps[blossomIndex].recycle();
						this.blossomBitmaps[blossomIndex] = null;
					}
				}
			}
			
			System.gc();
			
			this.blossomOptions.inScaled = false;
			// Sampling at 2 decodes at half width and height, a quarter of the pixels, before
			// scaling to blossom size.
			this.blossomOptions.inSampleSize = 2;
			for (int blossomIndex = 0; blossomIndex < this.blossomFrames; blossomIndex++) {
				String frameName = String.format("blossom%02d", blossomIndex);
            	int id = this.service.getResources().getIdentifier(frameName, "drawable", this.service.getPackageName());
            	this.blossomBitmaps[blossomIndex] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.res, id, this.blossomOptions), this.blossomWidth, this.blossomHeight, true);
            }
			
			System.gc();
			
			butterflyOptions.inScaled = false;
			
			// A bounds-only decode gives the source's aspect ratio, which keeps the scaled
			// butterfly undistorted.
			butterflyOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.res, R.drawable.kipepeo, butterflyOptions);
			int width0 = butterflyOptions.outWidth;
			int height0 = butterflyOptions.outHeight;
			butterflyOptions.inJustDecodeBounds = false;
			// The height is a quarter of blossomHeight, and the width keeps the aspect ratio. With
			// blossomHeight 194 and a 100×80 source, this gives 60×48. The group holds 4
			// butterflies with period 1.
			this.butterflyGroups[0] = new SpriteGroup(this, Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(this.res, R.drawable.kipepeo, butterflyOptions),
					(int) ((width0 * 0.25f) * this.blossomHeight / height0), (int) (this.blossomHeight * 0.25f), true),
					4, 1, this.halfWidth, this.halfHeight);
			
			butterflyOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.res, R.drawable.mariposa, butterflyOptions);
			int width1 = butterflyOptions.outWidth;
			int height1 = butterflyOptions.outHeight;
			butterflyOptions.inJustDecodeBounds = false;
			// The height is 0.625 of blossomHeight, with one butterfly and period 5.
			this.butterflyGroups[1] = new SpriteGroup(this, Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(this.res, R.drawable.mariposa, butterflyOptions),
					(int) ((width1 * 0.5f) * this.blossomHeight / height1 * 1.25f), (int) (this.blossomHeight * 0.5f * 1.25f), true),
					1, 5, this.halfWidth, this.halfHeight);
			
			butterflyOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.res, R.drawable.papillon, butterflyOptions);
			int width2 = butterflyOptions.outWidth;
			int height2 = butterflyOptions.outHeight;
			butterflyOptions.inJustDecodeBounds = false;
			// The height is 0.67 of blossomHeight, with five butterflies and period 10, enough for
			// minutes 50 to 59.
			this.butterflyGroups[2] = new SpriteGroup(this, Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(this.res, R.drawable.papillon, butterflyOptions),
					(int) ((width2 * 0.67f) * this.blossomHeight / height2), (int) (this.blossomHeight * 0.67f), true),
					5, 10, this.halfWidth, this.halfHeight);
		}
		
		// This draws even when the size is unchanged, which also restarts the frame loop if
		// visible.
		this.drawFrame();
	}
	
	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		// This width is read here for drawFrame's centring translation.
		this.wallpaperWidth = WallpaperManager.getInstance(this.context).getDesiredMinimumWidth();
	}
	
	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		this.visible = false;
		// Stops the loop and frees the sky; the null bitmap and lastDrawn make the next frame decode
		// it again.
		this.handler.removeCallbacks(this.frameRunnable);
		if (this.sky.skyBitmap != null) {
			this.sky.skyBitmap.recycle();
			this.sky.skyBitmap = null;
			System.gc();
		}
		this.lastDrawn = null;
	}
	
	@Override
	public final void onVisibilityChanged(boolean isVisible) {
		// Becoming visible restarts the loop through drawFrame, which reposts itself; becoming
		// hidden drops the pending frame.
		this.visible = isVisible;
		if (isVisible) {
			this.drawFrame();
		} else {
			this.handler.removeCallbacks(this.frameRunnable);
		}
	}
}
