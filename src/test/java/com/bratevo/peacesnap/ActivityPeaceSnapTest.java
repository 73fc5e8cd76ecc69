package com.bratevo.peacesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ActivityPeaceSnapTest {
	static ActivityPeaceSnap start(ActivityController<ActivityPeaceSnap> controller) throws InterruptedException {
		ActivityPeaceSnap activity = controller.setup().get();
		assertTrue(Host.runUntil(() -> activity._cam != null));
		return activity;
	}

	@Test
	public void startBindsTheServiceOpensTheCameraAndShowsTheTip() throws Exception {
		ActivityPeaceSnap activity = start(Robolectric.buildActivity(ActivityPeaceSnap.class));

		assertTrue(activity._bound);
		Camera.Size size = activity._cam.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertTrue(shadowOf(activity._cam).isPreviewing());
		ShadowCanvas overlay = Shadow.extract(Host.draw(activity._drawView));
		assertEquals(activity.getString(R.string.tip_instruction_text), overlay.getDrawnTextEvent(0).text);
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
		ActivityController<ActivityPeaceSnap> controller = Robolectric.buildActivity(ActivityPeaceSnap.class);
		ActivityPeaceSnap activity = start(controller);
		Camera first = activity._cam;

		controller.pause();
		assertNull(activity._cam);
		assertFalse(activity._bound);
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		assertTrue(Host.runUntil(() -> activity._cam != null));
		assertTrue(activity._bound);
	}

	@Test
	public void backIsIgnoredWhileAPhotoIsTaken() throws Exception {
		ActivityPeaceSnap activity = start(Robolectric.buildActivity(ActivityPeaceSnap.class));

		activity._takingPhoto = true;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity._takingPhoto = false;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
