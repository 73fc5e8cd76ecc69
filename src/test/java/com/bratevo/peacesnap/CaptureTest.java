/*
 * Robolectric tests of taking photos. They cover the automatic snap after a peace sign is held,
 * the hold being reset by a frame without the sign, the Take Photo menu item and the Gallery item.
 * Before each test, sounds are allowed to play and the activity is brought up. Frames go through
 * Host.frame, which waits until the service has answered. assertPhotoTaken checks the JPEG that
 * was written, its media scan and the restored preview.
 */
package com.bratevo.peacesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	private ActivityPeaceSnap _activity;
	/**
	 * Its strokes run from (220,140) and (420,140) down to (320,340).
	 */
	private final BufferedImage _sign = Host.peaceSign(640, 480, 320, 140, 200);

	@Before
	public void start() throws Exception {
		// Set before the activity starts, so sounds made from then on can play.
		Host.playMedia();
		_activity = ActivityPeaceSnapTest.start(Robolectric.buildActivity(ActivityPeaceSnap.class));
	}

	private static boolean played(MediaPlayer player) {
		ShadowMediaPlayer shadow = Shadow.extract(player);
		// A player counts as played once its shadow has left PREPARED.
		return shadow.getState() != ShadowMediaPlayer.State.PREPARED;
	}

	/** Lets time pass, on the wall clock that the service times the hold with and on the looper's. */
	private static void letTimePass(int millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Checks the photo that the last capture wrote and that the screen is back to the preview. */
	private void assertPhotoTaken() {
		File photo = new File(_activity._lastUri.getPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// The name must be PS_, eight digits, an underscore, six digits, then .jpg.
		assertTrue(photo.getName().matches("PS_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(photo.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
		assertEquals(View.VISIBLE, _activity._drawView.getVisibility());
		assertTrue(shadowOf(_activity._cam).isPreviewing());
		assertFalse(_activity._takingPhoto);
	}

	@Test
	public void aSignHeldOverThreeSecondsBeepsOnceThenTwiceAndSnapsAPhoto() throws Exception {
		ServicePeaceFind service = _activity._photoService;
		Host.frame(_activity, _sign);
		// The first sign frame starts the hold and plays the single beep only.
		assertTrue(played(service._beepPlayer));
		assertFalse(played(service._beepbeepPlayer));

		// 3100 ms is past the three-second hold, so the next sign frame plays the double beep and
		// triggers the snap.
		letTimePass(3100);
		Host.frame(_activity, _sign);
		assertTrue(played(service._beepbeepPlayer));

		// Waits until the photo URI is set and the capture flag has cleared.
		assertTrue(Host.runUntil(() -> _activity._lastUri != null && !_activity._takingPhoto));
		assertPhotoTaken();
		assertFalse(service.isMidSnap());
	}

	@Test
	public void aFrameWithoutTheSignResetsTheHold() throws Exception {
		ServicePeaceFind service = _activity._photoService;
		Host.frame(_activity, _sign);
		letTimePass(2000);
		Host.frame(_activity, Host.plain(640, 480));
		// The sign was first seen 3500 ms earlier, more than the hold. But the plain frame in
		// between restarted the hold, so the last frame only begins a new one.
		letTimePass(1500);
		Host.frame(_activity, _sign);

		assertFalse(played(service._beepbeepPlayer));
		assertFalse(service.isMidSnap());
		assertNull(_activity._lastUri);
	}

	@Test
	public void takePhotoWritesThePhotoAndShowsItWithoutHoldingTheScreen() throws Exception {
		// The menu handler returns true when it handles the item.
		assertTrue(Host.select(_activity, R.id.menu_photo));
		shadowOf(Looper.getMainLooper()).idle();
		// The photo is shown for 4 s while the main thread goes on; a second Take Photo waits for it.
		assertTrue(_activity._takingPhoto);
		assertEquals(View.INVISIBLE, _activity._drawView.getVisibility());
		Host.select(_activity, R.id.menu_photo);
		shadowOf(Looper.getMainLooper()).idle();
		// The second Take Photo, sent while the first is still shown, must not cause a second
		// onPictureTaken log.
		assertEquals(1, ShadowLog.getLogsForTag("PeaceSnapActivity").stream().filter(log -> log.msg.equals("onPictureTaken")).count());

		// Advancing the looper by the display time ends the photo's display and restores the
		// preview.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_activity._showPicTime));
		assertPhotoTaken();
	}

	@Test
	public void galleryShowsTheLastPhotoOrSaysThereIsNone() throws Exception {
		assertTrue(Host.select(_activity, R.id.menu_gallery));
		// No photo exists yet, so a toast appears and no viewer is started.
		assertEquals(_activity.getString(R.string.toast_no_images), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(_activity).getNextStartedActivity());

		Host.select(_activity, R.id.menu_photo);
		assertTrue(Host.runUntil(() -> _activity._lastUri != null));
		Host.select(_activity, R.id.menu_gallery);
		Intent view = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(_activity._lastUri, view.getData());
	}
}
