/*
 * Tests bind the wallpaper through WallpaperHost, set the simulated clock with at, and run its
 * frame loop by idling the main looper in 41 ms steps. Each then checks engine fields through
 * reflection, or exact pixels in the last frame read back from the surface. Every test picks its
 * time before attaching, because the constructor already draws the first frame. Settings tests
 * open the activity that the descriptor names and click through its list dialogs, and later frames
 * show the change.
 */
package com.ixvivex.sky_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Time;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import host.WallpaperHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper as its host binds and drives it, on a 720 x 1280 screen whose launcher is two
 * screens wide, and the rules that its frames follow.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyClockTest {
	
	/** 2023-11-14 00:00:00 UTC */
	private static final long MIDNIGHT = 1699920000000L;
	/**
	 * Matched by exact equality against frame pixels in getPixel and find, so each must equal the
	 * drawn colour to the last bit; sky colours are checked loosely with near instead.
	 */
	private static final int TREE_BACK = Color.rgb(27, 94, 32);
	private static final int TREE_FORE = Color.rgb(121, 85, 72);
	private static final int BLOSSOM = Color.rgb(244, 143, 177);
	private static final int KIPEPEO = Color.rgb(255, 235, 59);
	private static final int MARIPOSA = Color.rgb(255, 87, 34);
	private static final int PAPILLON = Color.rgb(250, 250, 250);
	/** The row at 0.6 of the trees' height, which starts 477 px down and is 853 px high */
	private static final int TREE_ROW = 477 + 853 * 6 / 10;
	
	/**
	 * Set anew by attach in each test, so no engine carries over between tests.
	 */
	WallpaperHost host;
	ClockEngine engine;
	
	@Before
	public void setUp() {
		// at adds whole hours to a UTC midnight, so the default zone must be UTC for those hours
		// to be the wallpaper's local hours.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}
	
	/** Sets the clock to a time of the test's day. */
	static void at(int hour, int minute, int second) {
		// For example, at(21, 0, 5) gives MIDNIGHT + (1260 * 60 + 5) * 1000, that is MIDNIGHT +
		// 75,605,000 ms.
		SystemClock.setCurrentTimeMillis(MIDNIGHT + ((hour * 60L + minute) * 60 + second) * 1000);
	}
	
	/** Attaches the wallpaper at the given time, to the home screen or to the preview. */
	void attach(boolean preview, int hour, int minute) throws Exception {
		// The clock is set before the host exists, since attaching already draws frames at that
		// time.
		at(hour, minute, 0);
		this.host = new WallpaperHost(preview);
		// The host keeps the engine that the service hands to its connection; the cast assumes the
		// service builds ClockEngine.
		this.engine = (ClockEngine) this.host.engine;
	}
	
	/** Attaches the wallpaper at the given time, scrolled to the middle page and shown. */
	void show(int hour, int minute) throws Exception {
		this.attach(false, hour, minute);
		// 0.5 is the middle of the two-screen width, the position the pixel checks below start
		// from.
		this.host.scrollTo(0.5f);
		this.host.setVisibility(true);
	}
	
	/** Lets the frame loop run for that many 41 ms frames. */
	void frames(int count) {
		// One frame is 41 ms of looper time, so frames(24) idles 984 ms and frames(1200) idles
		// 49.2 s.
		this.host.idle(Duration.ofMillis(41L * count));
	}
	
	<T> T field(Object owner, String name) {
		// Reads private fields by name, so a renamed engine field breaks these tests at run time,
		// not at compile time.
		return ReflectionHelpers.getField(owner, name);
	}
	
	SkyBackground sky() {
		return this.field(this.engine, "sky");
	}
	
	int frameIndex(int blossom) {
		return this.<Blossom[]>field(this.engine, "blossoms")[blossom].frameIndex;
	}
	
	/** How many of the frame's pixels have the colour, and their mean x (-1 where none has) */
	static int[] find(Bitmap frame, int color) {
		int count = 0;
		long sum = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == color) {
					count++;
					sum += x;
				}
			}
		}
		// The mean is integer division, so pixels at x 10 and 13 give 11.
		return new int[] { count, count == 0 ? -1 : (int) (sum / count) };
	}
	
	/** Whether a pixel is the colour, as near as the sky's 16 bits keep it */
	static boolean near(int pixel, int color) {
		// The sky keeps 16 bits per pixel: 5 for red and blue and 6 for green, so their values
		// step by 8 and 4, and the tolerances allow one step.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 8
				&& Math.abs(Color.green(pixel) - Color.green(color)) < 4
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 8;
	}
	
	@Test
	public void hostBindsTheWallpaperAndRunsItsFramesWhileVisible() throws Exception {
		this.attach(false, 3, 0);
		assertEquals(Sky_Clock.class.getName(), this.host.info.getServiceName());
		// Each onCreateEngine call must build a new engine, never a shared one.
		assertNotSame(this.host.service.onCreateEngine(), this.host.service.onCreateEngine());
		// Surface created and changed: the first frame shows the night sky. The framework's
		// visibility report on a new surface draws a second one.
		assertTrue(near(this.host.lastFrame().getPixel(360, 20), Color.rgb(26, 35, 126)));
		assertEquals(2, this.frameIndex(1));
		
		this.host.setVisibility(true);
		this.frames(4);
		assertEquals(7, this.frameIndex(3));
		assertEquals(0, this.frameIndex(4));
		
		// Ten hidden frames leave blossom 3 at index 7, so the loop draws nothing while hidden.
		this.host.setVisibility(false);
		this.frames(10);
		assertEquals(7, this.frameIndex(3));
		
		this.host.setVisibility(true);
		this.frames(4);
		assertEquals(12, this.frameIndex(3));
		
		// After destroy the sky bitmap is gone, and ten more frames change nothing, so the loop
		// has stopped.
		this.host.destroy();
		assertNull(this.sky().skyBitmap);
		this.frames(10);
		assertEquals(12, this.frameIndex(3));
	}
	
	@Test
	public void destroyedSurfaceFreesTheSkyAndTheNextFrameDecodesIt() throws Exception {
		this.show(3, 0);
		this.engine.onSurfaceDestroyed(this.engine.getSurfaceHolder());
		assertNull(this.sky().skyBitmap);
		this.engine.onSurfaceChanged(this.engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 720, 1280);
		assertNotNull(this.sky().skyBitmap);
	}
	
	@Test
	public void skyPictureAndRotationFollowTheTimeOfDay() throws Exception {
		this.show(3, 0);
		assertEquals("sky0300", this.sky().skyName);
		assertEquals(0.0f, this.sky().rotation, 0.001f);
		
		// 13:30 still shows the picture for 15:00 at -22.5 degrees, and 18:00 shows it at 45; the
		// picture and the rotation both come from the hour.
		int[][] times = { { 6, 0, 0 }, { 9, 0, 0 }, { 13, 30, 0 }, { 18, 0, 0 }, { 21, 0, 0 } };
		String[] names = { "sky0300", "sky0900", "sky1500", "sky1500", "sky2100" };
		float[] rotations = { 45.0f, 0.0f, -22.5f, 45.0f, 0.0f };
		for (int i = 0; i < times.length; i++) {
			at(times[i][0], times[i][1], times[i][2]);
			this.frames(1);
			assertEquals(names[i], this.sky().skyName);
			assertEquals(rotations[i], this.sky().rotation, 0.001f);
		}
		assertTrue(near(this.host.lastFrame().getPixel(360, 20), Color.rgb(106, 27, 154)));
		
		// The sky is rebuilt only after 7.5 s of clock time, or at once after a scroll
		at(21, 0, 5);
		this.frames(1);
		assertEquals(0.0f, this.sky().rotation, 0.001f);
		this.host.scrollTo(0.6f);
		this.frames(1);
		assertEquals(5 * 360.0f / 86400, this.sky().rotation, 0.001f);
		// Thirteen seconds passes the limit, so the next frame turns the sky to about 0.0542
		// degrees without a scroll.
		at(21, 0, 13);
		this.frames(1);
		assertEquals(13 * 360.0f / 86400, this.sky().rotation, 0.001f);
	}
	
	@Test
	public void previewShowsNoSky() throws Exception {
		this.attach(true, 13, 30);
		assertNull(this.sky().skyBitmap);
		// The preview decodes no sky bitmap, so the top of its frame is black.
		assertEquals(Color.BLACK, this.host.lastFrame().getPixel(360, 20));
	}
	
	@Test
	public void blossomsOpenForTheHourThenSwingAwayAtHourZero() throws Exception {
		this.show(11, 59);
		this.frames(24);
		for (int i = 1; i <= 11; i++) {
			assertEquals(17, this.frameIndex(i));
		}
		int spinning = this.field(this.engine, "spinningIndex");
		assertTrue(spinning >= 1 && spinning <= 11);
		Bitmap frame = this.host.lastFrame();
		// Blossom 1 is on the front tree; blossom 7 is flipped, behind it
		assertEquals(BLOSSOM, frame.getPixel(480 * 4718 / 10000, 477 + 853 * 2421 / 10000));
		assertEquals(TREE_FORE, frame.getPixel(480 * 2733 / 10000, 477 + 853 * 5357 / 10000));
		
		at(12, 0, 0);
		// After 120 frames at 12:00 blossom 11 is still open and blossom pixels remain, so the
		// swing away takes longer than that.
		this.frames(120);
		assertEquals(17, this.frameIndex(11));
		assertTrue(find(this.host.lastFrame(), BLOSSOM)[0] > 0);
		this.frames(130);
		for (int i = 1; i <= 11; i++) {
			assertEquals(0, this.frameIndex(i));
		}
		assertEquals(0, find(this.host.lastFrame(), BLOSSOM)[0]);
	}
	
	@Test
	public void butterfliesShowTheMinute() throws Exception {
		this.show(3, 37);
		this.frames(2);
		Bitmap frame = this.host.lastFrame();
		assertTrue(find(frame, KIPEPEO)[0] > 0);
		assertTrue(find(frame, MARIPOSA)[0] > 0);
		assertTrue(find(frame, PAPILLON)[0] > 0);
		
		SpriteGroup[] groups = this.field(this.engine, "butterflyGroups");
		int[] drawn = new int[1];
		// Counts each drawBitmap call with a matrix, one per butterfly drawn, without painting.
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				drawn[0]++;
			}
		};
		Time time = new Time();
		for (int minute : new int[] { 0, 4, 5, 9, 10, 37, 59 }) {
			time.minute = minute;
			// Minute 37 expects 2 in the first group, 1 in the second and 3 in the third: 2 + 5 +
			// 3 * 10 = 37.
			int[] expected = { minute % 5, minute % 10 >= 5 ? 1 : 0, minute / 10 };
			for (int group = 0; group < 3; group++) {
				drawn[0] = 0;
				groups[group].draw(canvas, time);
				assertEquals("minute " + minute + ", group " + group, expected[group], drawn[0]);
			}
		}
		
		// Each frame flaps a shown butterfly
		Butterfly butterfly = this.<Butterfly[]>field(groups[2], "butterflies")[0];
		// Copied first, because draw changes the butterfly's own matrix.
		Matrix before = new Matrix(butterfly.matrix);
		groups[2].draw(canvas, time);
		assertNotEquals(before, butterfly.matrix);
	}
	
	@Test
	public void scrollingMovesThePictureAcrossTheDesiredWidth() throws Exception {
		this.show(3, 0);
		this.frames(2);
		// The picture is two screens, 1440 px, wide, so scrolling from 0.5 to 1.0 moves it 360 px
		// left, and the tree pixel at x 420 lands at x 60.
		assertEquals(TREE_BACK, this.host.lastFrame().getPixel(420, TREE_ROW));
		this.host.scrollTo(1.0f);
		this.frames(2);
		Bitmap frame = this.host.lastFrame();
		assertEquals(TREE_BACK, frame.getPixel(60, TREE_ROW));
		assertNotEquals(TREE_BACK, frame.getPixel(420, TREE_ROW));
	}
	
	@Test
	public void newSurfaceSizeRebuildsTreesBlossomsAndButterflies() throws Exception {
		this.show(3, 0);
		// The sizes asserted below are what the rebuild gives for this 1080 x 1920 surface.
		this.engine.onSurfaceChanged(this.engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 1920);
		Bitmap tree = this.field(this.engine, "treeFore");
		assertEquals(720, tree.getWidth());
		assertEquals(1280, tree.getHeight());
		assertEquals(194, this.<Bitmap[]>field(this.engine, "blossomBitmaps")[17].getWidth());
		SpriteGroup[] groups = this.field(this.engine, "butterflyGroups");
		assertEquals(48, this.<Butterfly[]>field(groups[0], "butterflies")[0].bitmap.getHeight());
		assertEquals(121, this.<Butterfly[]>field(groups[1], "butterflies")[0].bitmap.getHeight());
		assertEquals(129, this.<Butterfly[]>field(groups[2], "butterflies")[0].bitmap.getHeight());
	}
	
	/** Opens the settings screen that the wallpaper's descriptor names. */
	PreferenceActivity settings() throws Exception {
		// Uses the class that the descriptor names, so a wrong settings entry in the descriptor
		// fails here.
		return Robolectric.buildActivity(Class.forName(this.host.info.getSettingsActivity())
				.asSubclass(PreferenceActivity.class)).setup().get();
	}
	
	/** Taps a setting's row on the settings screen and picks an entry in its dialog. */
	void choose(PreferenceActivity settings, int row, String entry) {
		ListView list = settings.getListView();
		list.performItemClick(null, row, 0);
		// The 100 ms idle lets the list dialog open before it is read.
		this.host.idle(Duration.ofMillis(100));
		ListPreference preference = (ListPreference) list.getAdapter().getItem(row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The entry is found by its label; an unknown label gives -1.
		dialog.getListView().performItemClick(null, Arrays.asList(preference.getEntries()).indexOf(entry), 0);
		this.host.idle(Duration.ofMillis(100));
	}
	
	@Test
	public void settingsScreenShowsBothSettings() throws Exception {
		this.show(3, 0);
		ListAdapter rows = this.settings().getListView().getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Spin mode", ((Preference) rows.getItem(0)).getTitle());
		assertEquals("Butterfly lock", ((Preference) rows.getItem(1)).getTitle());
	}
	
	@Test
	public void spinModeRunsTheSkyFastWhileBlossomsKeepRealTime() throws Exception {
		this.show(3, 0);
		PreferenceActivity settings = this.settings();
		this.choose(settings, 0, "On");
		this.frames(1200);
		// 1,200 frames of 18.75 s move the sky clock on to 09:15; real time is 03:00:49
		assertEquals("sky0900", this.sky().skyName);
		// Blossom 3 is open and blossom 4 is closed, as at the real hour 3, while the sky shows
		// the fast clock.
		assertEquals(17, this.frameIndex(3));
		assertEquals(0, this.frameIndex(4));
		
		this.choose(settings, 0, "Off");
		this.frames(1);
		// Turning spin off puts the sky back on real time on the very next frame.
		assertEquals("sky0300", this.sky().skyName);
	}
	
	@Test
	public void butterflyLockKeepsButterfliesInPlaceWhileTheTreesScroll() throws Exception {
		this.show(3, 2);
		PreferenceActivity settings = this.settings();
		this.choose(settings, 1, "On");
		this.host.scrollTo(1.0f);
		this.frames(2);
		Bitmap frame = this.host.lastFrame();
		assertEquals(TREE_BACK, frame.getPixel(60, TREE_ROW));
		// With the lock on, the trees still move 360 px left, but the butterflies' mean x stays
		// right of 200; with it off they move left with the trees.
		assertTrue(find(frame, KIPEPEO)[1] > 200);
		
		this.choose(settings, 1, "Off");
		this.frames(2);
		assertTrue(find(this.host.lastFrame(), KIPEPEO)[1] < 200);
	}
}
