/*
 * Tests the main screen through its views without real waiting: helpers send touch events and
 * advance the main looper's clock with idleFor, so delayed steps run at once. Pictures are
 * compared by the resource id each drawable was loaded from, sounds through the shadow of the
 * activity's mSoundPool field, and connectivity is faked through the ConnectivityManager shadow.
 * Each test starts from a fresh activity built in setUp, and showResult opens the result dialog
 * directly for a chosen rate.
 */
package com.beldabex.lovemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, driven through its views with the main looper's clock. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerActivityTest {

	private ActivityController<ThermometerActivity> controller;
	private ThermometerActivity activity;

	@Before
	public void setUp() {
		// setup runs create, start and resume, so each test starts with a resumed activity.
		controller = Robolectric.buildActivity(ThermometerActivity.class).setup();
		activity = controller.get();
	}

	private void touch(int id, int action) {
		// Down and event times are both now, and the touch is at the view's top-left corner.
		long now = SystemClock.uptimeMillis();
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	private void idle(long millis) {
		// idleFor moves the looper's clock forward and runs every message due within that span, so
		// a 3000 ms hold finishes in no real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void hold(int id, long millis) {
		touch(id, MotionEvent.ACTION_DOWN);
		idle(millis);
		touch(id, MotionEvent.ACTION_UP);
	}

	private static int pictureOf(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private int imageOf(int id) {
		return pictureOf(activity.findViewById(id));
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private List<ShadowSoundPool.Playback> playbacks(int sound) {
		// The pool is private, so it is read by reflection; getResourcePlaybacks lists each play
		// of that resource id.
		SoundPool pool = ReflectionHelpers.getField(activity, "mSoundPool");
		return shadowOf(pool).getResourcePlaybacks(sound);
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).isVibrating();
	}

	private void setOnline(boolean online) {
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Network types 0 and 1 are the platform's mobile and Wi-Fi types; both get the same state
		// so any check sees one answer.
		for (int type = 0; type <= 1; type++)
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true,
					online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Shows the result dialog for the given rate, as verifyStatus's delayed step does. */
	private Dialog showResult(int rate) {
		// Removing the dialog first makes showDialog build it anew for the new rate instead of
		// reusing the cached one.
		activity.rand = rate;
		activity.removeDialog(ThermometerActivity.ID_SCREENDIALOG);
		activity.showDialog(ThermometerActivity.ID_SCREENDIALOG);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void roundShowsRateOnDialAndInDialog() {
		Thermometer thermometer = activity.findViewById(R.id.thermometer);
		hold(R.id.ImageViewReader1, 3000);
		hold(R.id.ImageViewReader2, 3000);
		// The hand's animation takes 1000 ms, so by now it stands exactly on the rate.
		idle(1500);
		int rate = activity.rand;
		assertTrue(rate >= -19 && rate <= 100);
		assertEquals(rate, thermometer.handPosition, 0);
		assertEquals(1, playbacks(R.raw.boing).size());

		// This brings the wait after the second hold to 3000 ms, when the result dialog appears.
		idle(1500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("LOVE RATE: " + rate + "%", ((TextView) dialog.findViewById(R.id.textout)).getText().toString());
		// Band examples: rate 50 gives (50 + 30) / 15 = 5, rate 100 gives 130 / 15 = 8, and any
		// rate below -15 gives 0; adding band to couple0 assumes the couple ids are consecutive.
		int band = rate < -15 ? 0 : Math.min(8, (rate + 30) / 15);
		assertEquals(R.drawable.couple0 + band, pictureOf(dialog.findViewById(R.id.image)));
		assertTrue(dialog.findViewById(R.id.image).getLayoutParams().height > 0);
		assertEquals(1, playbacks(R.raw.dialog).size());

		// After another 1500 ms the round resets: both readers are empty and the hand is back at
		// 0.
		idle(1500);
		assertEquals(R.drawable.taparea_empty, imageOf(R.id.ImageViewReader1));
		assertEquals(R.drawable.taparea_empty, imageOf(R.id.ImageViewReader2));
		assertEquals(0, thermometer.handPosition, 0);
	}

	@Test
	public void leavingDuringTheWaitShowsNoResult() {
		hold(R.id.ImageViewReader1, 3000);
		hold(R.id.ImageViewReader2, 3000);
		// The activity is destroyed before the delayed result step, so no dialog may appear
		// afterwards.
		controller.pause().stop().destroy();
		idle(3000);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void readerCountsOnlyAFullHold() {
		touch(R.id.ImageViewReader1, MotionEvent.ACTION_DOWN);
		assertEquals(1, playbacks(R.raw.beep).size());
		assertTrue(vibrating());
		assertEquals(R.drawable.wait2, imageOf(R.id.imageViewTaskManager2));
		assertFalse(visible(R.id.imageViewFinger2));

		// Releasing after 2000 ms falls short of the 3000 ms hold; idling 2000 ms more shows no
		// late step completes the reading, and both hints return to ready.
		idle(2000);
		touch(R.id.ImageViewReader1, MotionEvent.ACTION_UP);
		idle(2000);
		assertFalse(vibrating());
		assertEquals(R.drawable.ready1, imageOf(R.id.imageViewTaskManager1));
		assertTrue(visible(R.id.imageViewFinger1));
		assertEquals(2, (int) ReflectionHelpers.getField(activity.transition1, "mTransitionState"));
		assertEquals(R.drawable.ready2, imageOf(R.id.imageViewTaskManager2));
		assertTrue(visible(R.id.imageViewFinger2));

		touch(R.id.ImageViewReader2, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.wait1, imageOf(R.id.imageViewTaskManager1));
		// A full 3000 ms completes reader 2 before release, hiding its finger hint.
		idle(3000);
		assertFalse(vibrating());
		assertEquals(R.drawable.taskmanager2, imageOf(R.id.imageViewTaskManager2));
		assertFalse(visible(R.id.imageViewFinger2));
		touch(R.id.ImageViewReader2, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.ready1, imageOf(R.id.imageViewTaskManager1));

		// Reader 2 is done, so holding reader 1 leaves its hint alone.
		touch(R.id.ImageViewReader1, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.taskmanager2, imageOf(R.id.imageViewTaskManager2));
		idle(3000);
		assertEquals(R.drawable.taskmanager1, imageOf(R.id.imageViewTaskManager1));
		assertFalse(visible(R.id.imageViewFinger1));
	}

	@Test
	public void closeButtonDismissesResult() {
		setOnline(false);
		// Offline the button reads CLOSE and dismisses; online at 55 it still reads CLOSE, while
		// at -10 the next test gets the store button, so the label depends on the rate as well.
		Dialog dialog = showResult(50);
		Button button = dialog.findViewById(R.id.okdialogbutton);
		assertEquals("CLOSE", button.getText().toString());
		button.performClick();
		assertFalse(dialog.isShowing());

		setOnline(true);
		button = showResult(55).findViewById(R.id.okdialogbutton);
		assertEquals("CLOSE", button.getText().toString());
	}

	@Test
	public void rateButtonOpensStore() {
		setOnline(true);
		Button button = showResult(-10).findViewById(R.id.okdialogbutton);
		assertEquals("RATE *****", button.getText().toString());
		button.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.beldabex.lovemeter", intent.getDataString());
	}

	@Test
	public void pictureBandsAtTheirEdges() {
		// Edge cases traced: -16 gives band 0, -15 gives 15 / 15 = 1, 89 gives 119 / 15 = 7 and 90
		// gives 120 / 15 = 8.
		int[][] cases = {{-16, R.drawable.couple0}, {-15, R.drawable.couple1}, {89, R.drawable.couple7}, {90, R.drawable.couple8}};
		for (int[] c : cases) {
			assertEquals("rate " + c[0], c[1], pictureOf(showResult(c[0]).findViewById(R.id.image)));
		}
	}

	@Test
	public void loopedSoundLoopsUntilStopped() {
		activity.playLoopedSound(1);
		// A loop value of -1 makes SoundPool repeat the sound until it is stopped.
		assertEquals(-1, playbacks(R.raw.beep).get(0).loop);
	}
}
