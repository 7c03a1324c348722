package com.galverix.beatwave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galverix.beatwave.ui.BeatwaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: launches Beatwave as the launcher does (BeatwaveApp, then the launcher
 * activity brought to resumed), grants storage as a user tapping Allow, runs a few seconds of
 * app time and saves a picture of the screen to target/beatwave-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, as a launch does.
		BeatwaveActivity activity = Robolectric.buildActivity(BeatwaveActivity.class).setup().get();
		// This is granted after setup, so any check made while the activity starts still sees the
		// permission missing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 30 steps of 100 ms move the main looper's clock on by 3 s. The short real sleeps give
		// other threads time to run.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// The path is relative to the working directory, and target must already exist.
		save(activity.getWindow().getDecorView(), new File("target/beatwave-start.png"));
	}

	/** Lays the view out at its window's size and writes it as a PNG. */
	public static void save(View view, File file) throws Exception {
		// From the qualifiers, 360×640 dp at xhdpi (2×) gives 720×1280 pixels.
		int width = view.getResources().getDisplayMetrics().widthPixels;
		int height = view.getResources().getDisplayMetrics().heightPixels;
		// Exact specs make the view fill the whole bitmap, whatever size its layout asks for.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		// The NATIVE graphics mode on the class is what makes draw put real pixels here.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
