/*
 * Checks MyService under Robolectric. Each test writes counters into the TimeToNotify preferences,
 * creates the service and advances the main looper clock in whole seconds. It then reads back the
 * saved counters, the posted notifications and whether the service stopped itself. The static
 * flags isServiceActive and StopService outlive a test, so resetFlags clears them after every
 * test. KEYS fixes which preference key each index in start and saved refers to.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	final Context context = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	final NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	final ShadowNotificationManager notifications = shadowOf(manager);

	@After
	public void resetFlags() {
		MyService.isServiceActive = false;
		MyService.StopService = false;
	}

	/**
	 * Writes the given counters to the first counters.length keys in KEYS order and leaves the
	 * rest untouched. Only create is called, with no startCommand, so the tests expect create
	 * alone to begin ticking. start() with no arguments writes nothing, so a new instance reads
	 * whatever the last one saved.
	 */
	MyService start(int... counters) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < counters.length; i++) editor.putInt(KEYS[i], counters[i]);
		editor.commit();
		return Robolectric.buildService(MyService.class).create().get();
	}

	void seconds(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	int saved(int i) {
		// Integer.MIN_VALUE marks a key that was never written, so it cannot pass for a saved 0 or
		// -1.
		return prefs.getInt(KEYS[i], Integer.MIN_VALUE);
	}

	@Test
	public void countsDownSavesAndResumesFromSavedCounts() {
		// Three seconds take 1000 off the first counter and 1 off each other counter: 10000
		// becomes 7000 and 10 becomes 7.
		MyService killed = start(10000, 10, 10, 10, 10, 10);
		seconds(3);
		assertTrue(MyService.isServiceActive);
		assertEquals(7000, saved(0));
		for (int i = 1; i < 6; i++) assertEquals(7, saved(i));

		killed.stopTimer(); // its process is gone: a START_STICKY restart creates a new instance
		start();
		seconds(2);
		// The new instance resumes from 7000 and 7, so two more seconds give 5000 and 5.
		assertEquals(5000, saved(0));
		assertEquals(5, saved(5));
	}

	@Test
	public void postsEachNotificationThatOpensTheGame() {
		// With every counter at 0, all six notifications post on the first tick. Ids 1 to 6 follow
		// KEYS order, the same order as the rows of texts.
		start(0, 0, 0, 0, 0, 0);
		seconds(1);
		String[][] texts = {
				{"Energy is Full", "Come back and kill your enemies."},
				{"Come Back!", "It is time to kill your enemies"},
				{"Your purchase is complete", "Your purchase is complete"},
				{"Your upgrade is complete", "Your upgrade is complete"},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		int icon = context.getApplicationInfo().icon;
		// A zero icon could equal an unset one, so it must be nonzero for the icon check below to
		// mean anything.
		assertNotEquals(0, icon);
		for (int id = 1; id <= 6; id++) {
			Notification n = notifications.getNotification(id);
			assertEquals(texts[id - 1][0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[id - 1][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(icon, n.icon);
			assertEquals(new ComponentName("com.aag.gangster.escape.shooter", "android.app.Activity"),
					shadowOf(n.contentIntent).getSavedIntent().getComponent());
		}
	}

	/**
	 * Both the count and the ids must match. cancelAll then empties the shadow, so the next check
	 * sees only newly posted notifications.
	 */
	void assertPostedOnly(int... ids) {
		assertEquals(ids.length, notifications.size());
		for (int id : ids) assertNotNull(notifications.getNotification(id));
		manager.cancelAll();
	}

	@Test
	public void firesEachCounterOnceInItsWindowThenStopsItself() {
		// Ids 2, 4, 5 and 6 (counters 1 and 0) fire within two seconds. Energy at 2500 fires at
		// the third second, and health at 3 by the sixth. None is posted a second time.
		MyService service = start(2500, 1, 3); // the last three are not written: they read 0
		seconds(2);
		assertPostedOnly(2, 4, 5, 6);
		seconds(1); // energy goes 1500, 500, then -500 fires
		assertPostedOnly(1);
		assertFalse(shadowOf(service).isStoppedBySelf());
		seconds(3);
		assertPostedOnly(3);
		// The service is expected to stop itself only after every counter has fired.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopRequestClearsCountersAndStopsWithoutNotificationNowOrOnRestart() {
		MyService service = start(2500, 3, 2, 5, 5, 5);
		seconds(2);
		MyService.StopService = true;
		seconds(1); // without the request, this tick would fire energy and health
		// -1 in every key is what the stop request leaves, so a restart finds nothing to count
		// down.
		for (int i = 0; i < 6; i++) assertEquals(-1, saved(i));
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, notifications.size());

		// From those -1 counters, the next instance is expected to stop within a second and post
		// nothing.
		service = start(); // started again, no new counts
		seconds(1);
		assertEquals(0, notifications.size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
