/*
 * Drives the service from the command line one simulated second at a time. Counters named in KEYS
 * are read from system properties and written into the TimeToNotify preferences, and the service
 * is then created and started. The main looper is advanced one second per step until the service
 * stops itself or MAX_SECONDS pass. Each step prints the saved counters and that second's
 * notifications.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game's part: writes the counters given as system properties into TimeToNotify, starts
 * MyService, optionally sets StopService after -Dstop=N seconds, and prints each second. Surefire's
 * default patterns leave it out; run it as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FuelPushExample {
	static final int MAX_SECONDS = 3600;

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : MyServiceTest.KEYS) {
			// Keys with no matching system property are left unwritten.
			if (Integer.getInteger(key) != null) editor.putInt(key, Integer.getInteger(key));
		}
		editor.commit();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The default of -1 never matches second - 1, which starts at 0, so without -Dstop the
		// flag is never set. With -Dstop=0 it is set before the first second elapses.
		int stop = Integer.getInteger("stop", -1);

		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		for (int second = 1; second <= MAX_SECONDS && !shadowOf(service).isStoppedBySelf(); second++) {
			// The flag is set before the looper advances, so the tick of that same second already
			// sees it.
			if (second - 1 == stop) {
				MyService.StopService = true;
				System.out.println("StopService set");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : MyServiceTest.KEYS) line.append(' ').append(key).append('=').append(prefs.getInt(key, 0));
			System.out.println(line);
			for (StatusBarNotification posted : manager.getActiveNotifications()) {
				Notification n = posted.getNotification();
				System.out.println("  notification " + posted.getId() + ": "
						+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
			// Clearing after each printout makes the next second list only what was posted during
			// it.
			manager.cancelAll();
		}
		System.out.println("stopped itself: " + shadowOf(service).isStoppedBySelf());
	}
}
