/*
 * Runs the app's start for a person to look at rather than to check. It fills target/server-data
 * from the sample data once and serves it through Host.server. It then sets wifi, launches the
 * launcher screen and waits until the app has cached the server's comic info. Finally it prints
 * the visible texts and saves the window as a PNG. The server is stopped only after the image is
 * written, so a failure before that leaves it running until the JVM ends.
 */
package cn.quaberel.singlecomiconline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import comicserver.ComicServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the comic server stand-in on target/server-data, then the app's
 * launcher screen on a phone with wifi. Prints what the screen shows once the server's comic info
 * is in, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		File data = new File("target/server-data");
		// The sample is copied only on the first run, so whatever earlier runs wrote into
		// target/server-data, such as posted comments, is kept.
		if (!data.exists()) {
			Host.copyOfSampleData(data);
		}
		ComicServer server = Host.server(data);
		Host.wifi();
		Activity comic = Host.launch();
		File cache = new File(comic.getCacheDir(), "comicinfo.json");
		// comicinfo.json appears in the cache once the server's reply has been received, so
		// waiting on it keeps the print from showing only the bundled comic.
		Host.until(cache::exists);
		// Host.until idles the main looper before it checks, so even a condition that always holds
		// gives the screen one more pass to apply the reply.
		Host.until(() -> true);
		System.out.println("== the comic screen, with the server's comicinfo ==");
		print(comic.getWindow().getDecorView());

		// Gives the decor view a 480 by 800 size, which the bitmap takes on; a width or height of
		// 0 would make createBitmap throw.
		Host.layout(comic);
		View decor = comic.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/start.png ==");
		server.stop();
	}

	/**
	 * Walks the view tree depth first and prints the non-empty text of every visible TextView. A
	 * view that is not VISIBLE hides its whole subtree, so texts inside gone or invisible parents
	 * are never printed.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
