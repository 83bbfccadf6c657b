package android.app.wallpaper;

/**
 * Stand-in, for the tests' host only: Robolectric's wallpaper-manager shadow names this Android 16
 * class, which SDK 35 lacks, so WallpaperManager.getInstance fails without it. Nothing uses it.
 */
public class WallpaperDescription {
}
