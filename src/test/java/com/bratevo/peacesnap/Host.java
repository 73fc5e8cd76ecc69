package com.bratevo.peacesnap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the start and the tests: the main looper runs, its clock in step with real
 * time, while AsyncTasks work on real threads; the options menu opens; and a view is drawn on a
 * canvas that records what it shows.
 */
final class Host {
	private Host() {
	}

	/** Opens the activity's options menu and picks the item with this id. */
	static boolean select(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(id));
	}

	static Canvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return canvas;
	}

	/** Runs the main looper until done holds, for 30 s at most; returns done's last answer. */
	static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
