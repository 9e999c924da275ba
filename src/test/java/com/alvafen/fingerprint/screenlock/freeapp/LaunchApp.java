package com.alvafen.fingerprint.screenlock.freeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Android's part, with Robolectric as the host. Starts the launcher activity that the manifest
 * names, with the app's Application, and saves a picture of what it shows under target/.
 * Not in the default test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// this machine is offline: the device says so, and the app reads no list from the internet
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher that the manifest names is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work posted during start-up, such as showing a dialog, before anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		draw(activity.getWindow().getDecorView(), canvas, width, height, MeasureSpec.EXACTLY);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// An alpha of 0x99 out of 0xFF is 60% black, which dims the activity behind the
			// dialog.
			canvas.drawARGB(0x99, 0, 0, 0);
			// The dialog gets 90% of the width (972 of 1080 pixels) and only the height its
			// content needs.
			draw(dialog.getWindow().getDecorView(), canvas, width * 9 / 10, height, MeasureSpec.AT_MOST);
		}

		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		File picture = new File("target", launcher.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + launcher.getName() + " saved in " + picture.getPath());
	}

	/** Lays the view out within width x height and draws it centred on the canvas. */
	private static void draw(View view, Canvas canvas, int width, int height, int mode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, mode));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		int save = canvas.save();
		// Shifts by half the spare room: a 972-pixel view on a 1080-pixel canvas moves 54 pixels
		// right.
		canvas.translate((canvas.getWidth() - view.getWidth()) / 2f, (canvas.getHeight() - view.getHeight()) / 2f);
		view.draw(canvas);
		// Undoes the translation, so the next draw starts again from the canvas origin.
		canvas.restoreToCount(save);
	}
}
