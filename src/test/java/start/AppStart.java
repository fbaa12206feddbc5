/*
 * Launches the main activity when it is in the build, lets it run for a while, saves a PNG of its
 * window and prints every visible text. It asserts nothing, so it serves as a manual start and a
 * look at the first screen rather than as a check.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches the launcher activity under Robolectric, writes a screenshot
 * of its first screen to target/screenshot.png and prints the screen's visible texts.
 * Not part of the test run (surefire excludes it); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Class<? extends Activity> launcher;
		try {
			// Loaded by name, so this class compiles and runs without that activity and ends with
			// a message instead of failing.
			launcher = Class.forName("com.welletor.panoraman.MainActivity").asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("com.welletor.panoraman.MainActivity is not in the build yet: nothing to start.");
			return;
		}
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		// Sixty steps of 50 ms looper time plus 20 ms real sleep, about 1.2 s of wall time, let
		// background loads land before the capture.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size; native graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		System.out.println("Visible texts:");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Views that are not visible are skipped with their whole subtree, so only what is on
		// screen is printed; empty texts are left out too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
