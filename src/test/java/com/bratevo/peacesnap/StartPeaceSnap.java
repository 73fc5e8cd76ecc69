package com.bratevo.peacesnap;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * The start: opens ActivityPeaceSnap as a user does, with the real ServicePeaceFind bound, and
 * hands its camera the frames named in -Dframes (image files, comma-separated), printing the
 * app's log. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPeaceSnap {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Host.playMedia();
		ActivityPeaceSnap activity = Robolectric.buildActivity(ActivityPeaceSnap.class).setup().get();
		Host.runUntil(() -> activity._cam != null || activity.isFinishing());
		show(activity._drawView);
		for (String name : System.getProperty("frames", "").split(",")) {
			if (name.isEmpty() || activity._cam == null) {
				continue;
			}
			System.out.println("Frame " + name);
			Host.frame(activity, ImageIO.read(new File(name)));
			show(activity._drawView);
		}
	}

	/** Prints what the overlay draws: its text and its boxes. */
	private static void show(View overlay) {
		ShadowCanvas screen = Shadow.extract(Host.draw(overlay));
		for (int i = 0; i < screen.getTextHistoryCount(); i++) {
			System.out.println("Overlay text: " + screen.getDrawnTextEvent(i).text);
		}
		for (int i = 0; i < screen.getRectPaintHistoryCount(); i++) {
			System.out.println("Overlay box: " + screen.getDrawnRect(i).rect.toShortString());
		}
	}
}
