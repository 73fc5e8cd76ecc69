/*
 * Robolectric tests that drive ActivityPeaceSnap through its lifecycle and call ServicePeaceFind
 * directly. Each test first brings the activity up with start(), which runs the main looper until
 * the camera field is filled. The tests check the service binding, the camera preview and the
 * overlay's tip text. They also cover pausing and resuming, the back key during a capture, a
 * cascade that cannot load, detection boxes drawn for a peace sign, and a service bound with no
 * client messengers.
 */
package com.bratevo.peacesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityPeaceSnapTest {
	/**
	 * Shared with CaptureTest: setup() runs create, start and resume, but _cam is only filled
	 * later. So the looper runs until it is set, at most 30 s, and the assert fails if it never
	 * is.
	 */
	static ActivityPeaceSnap start(ActivityController<ActivityPeaceSnap> controller) throws InterruptedException {
		ActivityPeaceSnap activity = controller.setup().get();
		assertTrue(Host.runUntil(() -> activity._cam != null));
		return activity;
	}

	@Test
	public void startBindsTheServiceOpensTheCameraAndShowsTheTip() throws Exception {
		ActivityPeaceSnap activity = start(Robolectric.buildActivity(ActivityPeaceSnap.class));

		assertTrue(activity._bound);
		assertTrue(shadowOf(activity._cam).isPreviewing());
		ShadowCanvas overlay = Shadow.extract(Host.draw(activity._drawView));
		// The first text the overlay draws must be the tip string.
		assertEquals(activity.getString(R.string.tip_instruction_text), overlay.getDrawnTextEvent(0).text);
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
		ActivityController<ActivityPeaceSnap> controller = Robolectric.buildActivity(ActivityPeaceSnap.class);
		ActivityPeaceSnap activity = start(controller);
		// Kept because pausing sets the field to null, and this camera's shadow is still needed to
		// check that it was released.
		Camera first = activity._cam;

		controller.pause();
		assertNull(activity._cam);
		assertFalse(activity._bound);
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		// Resuming opens the camera asynchronously again, so the test waits for it just as start()
		// does.
		assertTrue(Host.runUntil(() -> activity._cam != null));
		assertTrue(activity._bound);
	}

	@Test
	public void backIsIgnoredWhileAPhotoIsTaken() throws Exception {
		ActivityPeaceSnap activity = start(Robolectric.buildActivity(ActivityPeaceSnap.class));

		// The flag is set directly so that onBackPressed sees a capture in progress and must not
		// finish.
		activity._takingPhoto = true;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity._takingPhoto = false;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCascadeThatCannotLoadShowsTheFailureToastAndFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A file where the private folder "cascade" should be keeps the cascade from being copied.
		assertTrue(new File(app.getDataDir(), "app_cascade").createNewFile());
		// setup() is used instead of start() because _cam is never set here, which would fail
		// start()'s assert.
		ActivityPeaceSnap activity = Robolectric.buildActivity(ActivityPeaceSnap.class).setup().get();

		// The load fails off the main thread, so finishing is awaited rather than asserted at
		// once.
		assertTrue(Host.runUntil(activity::isFinishing));
		assertEquals(app.getString(R.string.toast_init_failure), ShadowToast.getTextOfLatestToast());
		assertNull(activity._cam);
	}

	@Test
	public void aPeaceSignGetsABoxOnTheOverlayAndAPlainFrameNone() throws Exception {
		ActivityPeaceSnap activity = start(Robolectric.buildActivity(ActivityPeaceSnap.class));

		// The sign spans x 200..360 and y 120..280 of the 640x480 preview.
		Host.frame(activity, Host.peaceSign(640, 480, 280, 120, 160));
		ShadowCanvas overlay = Shadow.extract(Host.draw(activity._drawView));
		// Exactly one rect is drawn for the single sign.
		assertEquals(1, overlay.getRectPaintHistoryCount());
		// The overlay scales the box from the preview to its own size.
		float xscale = activity._drawView.getWidth() / 640f, yscale = activity._drawView.getHeight() / 480f;
		ShadowCanvas.RectPaintHistoryEvent box = overlay.getDrawnRect(0);
		// peaceSign(640, 480, 280, 120, 160) draws strokes from (200,120) and (360,120) down to
		// (280,280). The box must cover at least x 220..340 and y 130..260, and be narrower than
		// half the preview.
		assertTrue(box.rect.contains(new RectF(220 * xscale, 130 * yscale, 340 * xscale, 260 * yscale)));
		assertTrue(box.rect.width() < 320 * xscale);

		// A plain frame clears the previous box, so nothing is drawn.
		Host.frame(activity, Host.plain(640, 480));
		overlay = Shadow.extract(Host.draw(activity._drawView));
		assertEquals(0, overlay.getRectPaintHistoryCount());
	}

	@Test
	public void aClientBoundWithoutMessengersIsNotToldTheInitOrTheRects() throws Exception {
		ServicePeaceFind service = Robolectric.setupService(ServicePeaceFind.class);
		// A bare intent carries no messengers, so the service has no client to answer.
		service.onBind(new Intent(RuntimeEnvironment.getApplication(), ServicePeaceFind.class));
		Camera.Size size = Camera.open().getParameters().getPreviewSize();
		service.setCamSize(size);
		byte[] frame = Host.toNv21(Host.plain(size.width, size.height), size.width, size.height);

		// A frame is taken once the cascade has loaded, and its rects are then dropped.
		assertTrue(Host.runUntil(() -> {
			service.procCameraImage(frame);
			return service.isProcessing();
		}));
		// The test passes once processing of the taken frame ends with no client to tell.
		assertTrue(Host.runUntil(() -> !service.isProcessing()));
	}
}
