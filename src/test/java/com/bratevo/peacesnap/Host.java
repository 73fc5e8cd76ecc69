package com.bratevo.peacesnap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the start and the tests: the main looper runs, its clock in step with real
 * time, while AsyncTasks work on real threads; sounds play; the options menu opens; frames reach
 * the camera as NV21; and a view is drawn on a canvas that records what it shows.
 */
final class Host {
	private Host() {
	}

	/** Lets MediaPlayer.create play any sound, for half a second. */
	static void playMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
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

	/** Hands the camera one frame and waits until the service has answered it. */
	static boolean frame(ActivityPeaceSnap activity, BufferedImage image) throws InterruptedException {
		Camera.Size size = activity._cam.getParameters().getPreviewSize();
		shadowOf(activity._cam).invokePreviewCallback(toNv21(image, size.width, size.height));
		return runUntil(() -> !activity._photoService.isProcessing());
	}

	/** Scales the image to width x height and turns it into NV21, as a device camera delivers it. */
	static byte[] toNv21(BufferedImage image, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = scaled.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
				nv21[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
				if (y % 2 == 0 && x % 2 == 0) {
					int uv = width * height + (y / 2) * width + x;
					nv21[uv] = (byte) Math.max(0, Math.min(255, Math.round(0.5 * r - 0.419 * gr - 0.081 * b + 128)));
					nv21[uv + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169 * r - 0.331 * gr + 0.5 * b + 128)));
				}
			}
		}
		return nv21;
	}

	/** A light frame with a peace sign: two thick dark strokes in a V, its top at (cx - h/2, top). */
	static BufferedImage peaceSign(int width, int height, int cx, int top, int h) {
		BufferedImage image = plain(width, height);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 30, 30));
		g.setStroke(new BasicStroke(h / 8f));
		g.drawLine(cx - h / 2, top, cx, top + h);
		g.drawLine(cx + h / 2, top, cx, top + h);
		g.dispose();
		return image;
	}

	static BufferedImage plain(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(230, 225, 215));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}
}
