package host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the system's wallpaper service, part of the tests' host: it keeps the width that the
 * launcher suggests and answers it as the desired width, as Android does.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager extends ShadowWallpaperManager {
	
	private static int desiredWidth;
	
	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
		desiredWidth = minimumWidth;
	}
	
	@Implementation
	protected int getDesiredMinimumWidth() {
		return desiredWidth;
	}
}
