package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.PixelCopy;
import android.view.WindowManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the Android host of a live wallpaper, under Robolectric: it finds the wallpaper
 * through the manifest, binds its service, attaches an engine with the display on, shows and
 * hides it, sends the launcher's scroll offsets and reads the surface's last frame back.
 */
public final class WallpaperHost {
	
	public final WallpaperInfo info;
	public final WallpaperService service;
	public WallpaperService.Engine engine;
	private IWallpaperEngine wallpaperEngine;
	
	/**
	 * Binds the wallpaper and attaches one engine, for the home screen or for the wallpaper
	 * picker's preview; the launcher suggests a width of two screens.
	 */
	public WallpaperHost(boolean preview) throws Exception {
		ShadowView.setUseRealDrawTraversals(true);
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo resolved = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		if (!android.Manifest.permission.BIND_WALLPAPER.equals(resolved.serviceInfo.permission)) {
			throw new SecurityException("the wallpaper service must require BIND_WALLPAPER");
		}
		this.info = new WallpaperInfo(context, resolved);
		
		Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
		DisplayInfo displayInfo = new DisplayInfo();
		display.getDisplayInfo(displayInfo);
		displayInfo.state = Display.STATE_ON;
		displayInfo.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				ClassParameter.from(int.class, display.getDisplayId()), ClassParameter.from(DisplayInfo.class, displayInfo));
		int width = 2 * displayInfo.logicalWidth;
		WallpaperManager.getInstance(context).suggestDesiredDimensions(width, displayInfo.logicalHeight);
		
		this.service = Robolectric.setupService(Class.forName(resolved.serviceInfo.name).asSubclass(WallpaperService.class));
		IWallpaperService.Stub.asInterface(this.service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
				.attach(new Connection(), new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
						width, displayInfo.logicalHeight, new Rect(), display.getDisplayId(), WallpaperManager.FLAG_SYSTEM, null);
		this.idle(Duration.ZERO);
	}
	
	/** Runs the main looper, with its clock, for the given time. */
	public void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
	
	public void setVisibility(boolean visible) throws Exception {
		this.wallpaperEngine.setVisibility(visible);
		this.idle(Duration.ZERO);
	}
	
	/** Sends the launcher's scroll position, 0 for the first page and 1 for the last. */
	public void scrollTo(float xOffset) throws Exception {
		ReflectionHelpers.<com.android.internal.view.BaseIWindow>getField(this.engine, "mWindow")
				.dispatchWallpaperOffsets(xOffset, 0.5f, 0.5f, 0.0f, 1.0f, false);
		this.idle(Duration.ZERO);
	}
	
	public void destroy() throws Exception {
		this.wallpaperEngine.destroy();
		this.idle(Duration.ZERO);
	}
	
	/** The surface's last frame, as the display would show it. */
	public Bitmap lastFrame() {
		Rect frame = this.engine.getSurfaceHolder().getSurfaceFrame();
		Bitmap bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
		int[] result = new int[1];
		PixelCopy.request(this.engine.getSurfaceHolder().getSurface(), null, bitmap,
				copyResult -> result[0] = copyResult, new Handler(Looper.getMainLooper()));
		this.idle(Duration.ZERO);
		if (result[0] != PixelCopy.SUCCESS) {
			throw new IllegalStateException("PixelCopy failed: " + result[0]);
		}
		return bitmap;
	}
	
	/** The wallpaper manager's side of the connection: it keeps the engine that it is given. */
	private final class Connection extends IWallpaperConnection.Stub {
		
		@Override
		public void attachEngine(IWallpaperEngine engine, int displayId) {
			WallpaperHost.this.wallpaperEngine = engine;
			WallpaperHost.this.engine = ReflectionHelpers.getField(engine, "mEngine");
		}
		
		@Override
		public void engineShown(IWallpaperEngine engine) {
		}
		
		@Override
		public ParcelFileDescriptor setWallpaper(String name) {
			return null;
		}
		
		@Override
		public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
		}
		
		@Override
		public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
		}
	}
}
