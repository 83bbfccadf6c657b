package host;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The run command's start, as the host's part: shows the wallpaper on the home screen at the
 * current time, lets its frames run for a few seconds and writes the last one to a PNG. Run it
 * with mvn test -Dtest=RunWallpaper; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {
	
	@Test
	public void run() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		WallpaperHost host = new WallpaperHost(false);
		host.setVisibility(true);
		host.scrollTo(0.5f);
		host.idle(Duration.ofSeconds(3));
		File file = new File("target/sky_clock.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			host.lastFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The wallpaper's last frame is in " + file.getAbsolutePath());
	}
}
