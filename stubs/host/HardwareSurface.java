package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.BLASTBufferQueue;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBlastBufferQueue;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's surface, part of the tests' host: the window's surface takes over the
 * buffer that it is given, as on a device, and a lock gives the hardware canvas, since Robolectric's
 * software canvas on a surface is 0x0; PixelCopy then reads the frames back.
 */
@Implements(value = Surface.class, callNativeMethodsByDefault = true)
public class HardwareSurface extends ShadowNativeSurface {
	
	@RealObject
	private Surface surface;
	
	@Implementation
	protected void transferFrom(Surface other) {
		super.transferFrom(other);
		reflector(SurfaceReflector.class, this.surface).transferFrom(other);
	}
	
	@Implementation
	protected Canvas lockCanvas(Rect dirty) {
		return this.surface.lockHardwareCanvas();
	}
	
	/** The wallpaper's buffer queue gives the same surface as a view's, where the frames land. */
	@Implements(value = BLASTBufferQueue.class, isInAndroidSdk = false)
	public static class BufferQueue extends ShadowBlastBufferQueue {
		
		@Implementation
		protected Surface createSurface() {
			return this.createSurfaceWithHandle();
		}
	}
	
	@ForType(Surface.class)
	interface SurfaceReflector {
		
		@Direct
		void transferFrom(Surface other);
	}
}
