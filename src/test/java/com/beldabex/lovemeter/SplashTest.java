/*
 * Checks the app's start-up path under Robolectric: launch resolves the manifest's launcher intent
 * to its activity class and builds it through setup, and both tests then poll in real time with
 * waitForNextActivity until that activity finishes or a deadline passes. The first test checks the
 * intro sound, the delay of at least 3000 ms, the next activity and that it inflates the dial; the
 * second checks that a pause holds the hand-off back until resume.
 */
package com.beldabex.lovemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The start: the launcher intent opens Splash, which moves on to ThermometerActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** Starts the manifest's launcher activity, as the device's launcher would. */
	@SuppressWarnings("unchecked")
	private ActivityController<Activity> launch() throws Exception {
		// The media info is registered before setup, so the player the activity makes during
		// start-up can find its source; the two numbers are the duration and the preparation delay
		// in milliseconds.
		Context context = RuntimeEnvironment.getApplication();
		// Host set-up: Robolectric's MediaPlayer plays only sources it has been told of.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.beldabex.lovemeter/" + R.raw.introspanish),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The class comes from the manifest's launcher entry, not from a fixed name, and the first
		// test then checks that it is Splash.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> activity = Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity((Class<Activity>) activity, launcher).setup();
	}

	/** Waits, in real time, for Splash's timer thread to finish it; gives what it started. */
	private Intent waitForNextActivity(Activity splash, long millis) throws InterruptedException {
		// Real sleeps are needed because the hand-off comes from a timer thread, which idling the
		// looper's clock would not advance; on timeout the result is null.
		for (long end = System.currentTimeMillis() + millis; !splash.isFinishing() && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherShowsSplashThenThermometer() throws Exception {
		long start = System.currentTimeMillis();
		Activity splash = launch().get();
		assertTrue(splash instanceof Splash);
		assertEquals(R.raw.introspanish, shadowOf(((Splash) splash).mp).getSourceResId());
		assertTrue(shadowOf(((Splash) splash).mp).isReallyPlaying());

		Intent next = waitForNextActivity(splash, 6000);
		assertNotNull(next);
		// Timed from before launch, so setup time is included and the check only bounds the delay
		// from below.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(ThermometerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ThermometerActivity main = Robolectric.buildActivity(ThermometerActivity.class, next).setup().get();
		assertNotNull(main.findViewById(R.id.thermometer));
	}

	@Test
	public void pausedSplashWaits() throws Exception {
		ActivityController<Activity> controller = launch();
		controller.pause();
		// 3500 ms is past the 3000 ms delay, so a null here shows the pause held the hand-off
		// back; after resume, 3000 ms more is allowed.
		assertNull(waitForNextActivity(controller.get(), 3500));
		controller.resume();
		assertNotNull(waitForNextActivity(controller.get(), 3000));
	}
}
