/*
 * Robolectric tests that start MainActivity as the lock screen and check the overlay view it adds
 * to the window manager, reached through the static MainActivity.lockView. Each test writes its
 * preferences before starting the lock screen, then drives it with broadcasts, touches, animation
 * frames and main-looper time. Tests that need a fixed clock shift the JVM default time zone,
 * which the @After method puts back.
 */
package com.alvafen.fingerprint.screenlock.freeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import utils.ActivitiesKiller;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Must name the same preferences file the app reads, or the settings written here would not
	 * reach it.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	/**
	 * Robolectric's shadow of the window manager; getViews lists the views added and not yet
	 * removed, which is how the overlay's presence is checked.
	 */
	private final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
	/**
	 * Read when JUnit builds the instance, which it does for each test, so it holds the zone in
	 * force before any shift.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		// The shift is JVM-wide; without this, later tests in the same run would see a clock moved
		// by up to a week.
		TimeZone.setDefault(zone);
	}

	/** Starts the lock screen as the lock service's receiver does. */
	private MainActivity lock() {
		// setup runs create, start and resume; the idle then runs what they posted to the main
		// looper before the overlay is checked.
		MainActivity lockScreen = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(windows.getViews().contains(MainActivity.lockView));
		return lockScreen;
	}

	private static <T extends View> T view(int id) {
		return MainActivity.lockView.findViewById(id);
	}

	/** The drawable resource that the image view with that id shows. */
	private static int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The day that starts the lock screen's week row: Sunday where the locale starts on Sunday, else Monday. */
	private static int firstDayOfTheRow() {
		return Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SUNDAY : Calendar.MONDAY;
	}

	/** Makes it half past twelve, local time, on the day that starts the lock screen's week row. */
	private static void halfPastTwelveOnTheFirstDayOfTheRow() {
		// Takes this week's chosen day in UTC at 12:30, keeping the current seconds; the gap to
		// the real now becomes the default zone's offset, so local time reads as that moment.
		// Example: a target three days before now gives about -259,200,000 ms, and within a week
		// the gap stays under 604,800,000, which fits the int cast.
		Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		target.set(Calendar.DAY_OF_WEEK, firstDayOfTheRow());
		target.set(Calendar.HOUR_OF_DAY, 12);
		target.set(Calendar.MINUTE, 30);
		TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - System.currentTimeMillis()), "test"));
	}

	@Test
	public void showsClockDateAndWeekRowOverTheWallpaper() {
		prefs.edit().putString(app.getString(R.string.preferences_lock_wallpaper_key), "wallpaper_green").commit();
		lock();

		// With no time format stored, the clock shows two digits for hours and minutes, and the
		// AM/PM view is gone.
		assertTrue(((TextView) view(R.id.clock_big)).getText().toString().matches("\\d\\d:\\d\\d"));
		assertEquals(View.GONE, view(R.id.period).getVisibility());
		assertEquals(DateFormat.format("MMMM d", new Date()).toString(), ((TextView) view(R.id.date)).getText().toString());
		assertEquals(R.drawable.wallpaper_green, shadowOf(view(R.id.container).getBackground()).getCreatedFromResId());

		// each day of the row: its marker, then its name
		ViewGroup week = view(R.id.week);
		// Position of today in the row. Example: with a Monday-first row and today Sunday, (1 - 2
		// + 7) % 7 = 6, the last cell.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - firstDayOfTheRow() + 7) % 7;
		TextView[] names = new TextView[7];
		for (int i = 0; i < 7; i++) {
			ViewGroup day = (ViewGroup) week.getChildAt(i);
			assertEquals(i == today, day.getChildAt(0).getVisibility() == View.VISIBLE);
			names[i] = (TextView) day.getChildAt(1);
		}
		assertEquals(DateUtils.getDayOfWeekString(firstDayOfTheRow(), DateUtils.LENGTH_SHORTEST), names[0].getText().toString());
		// Today's name uses a different Typeface object from the next day's, wrapping from the
		// last cell to the first.
		assertNotSame(names[(today + 1) % 7].getTypeface(), names[today].getTypeface());
	}

	@Test
	public void twelveHourClockShowsTwelveAtHalfPastNoon() {
		// The time is shifted before lock() so the clock is built at 12:30; the pattern's last
		// digit lets a minute pass during the test.
		halfPastTwelveOnTheFirstDayOfTheRow();
		prefs.edit().putString(app.getString(R.string.preferences_time_format_key), "12").commit();
		lock();

		assertTrue(((TextView) view(R.id.clock_big)).getText().toString().matches("12:3\\d"));
		assertEquals(View.VISIBLE, view(R.id.period).getVisibility());
		assertEquals("PM", ((TextView) view(R.id.period)).getText().toString());
	}

	@Test
	public void statusBarFollowsBatteryAndWifiOnlyWhenSet() {
		lock();
		// With the status bar key unset, the bar stays hidden.
		assertEquals(View.GONE, view(R.id.status_bar_ct).getVisibility());

		prefs.edit().putBoolean(app.getString(R.string.preferences_lock_status_bar_disabled_key), true).commit();
		lock();
		assertEquals(View.VISIBLE, view(R.id.status_bar_ct).getVisibility());

		// The idle below delivers the broadcast to the lock screen's receiver; level 55 must show
		// as "55%", and the charging status picks the charging image.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("55%", ((TextView) view(R.id.battery_level)).getText().toString());
		assertEquals(R.drawable.battery_charge_on, image(R.id.battery_charge));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected Wi-Fi network, and the broadcast below makes the lock
		// screen check it again.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(R.id.wifi_icon).getVisibility());
	}

	@Test
	public void closedLockScreenLeavesNoOverlayAndNoSignalListener() {
		prefs.edit().putBoolean(app.getString(R.string.preferences_lock_status_bar_disabled_key), true).commit();
		ActivityController<MainActivity> lockScreen = Robolectric.buildActivity(MainActivity.class).setup();
		View overlay = MainActivity.lockView;
		TextView operator = view(R.id.operator_name);
		TelephonyManager telephony = (TelephonyManager) lockScreen.get().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSignalStrength(new SignalStrength());
		// A signal change with no operator name set yields "No Network".
		assertEquals("No Network", operator.getText().toString());

		// After destroy the overlay must be gone, and a new operator name plus a signal change
		// must leave the kept view unchanged, proving the signal listener no longer runs.
		lockScreen.pause().stop().destroy();
		assertFalse(windows.getViews().contains(overlay));
		shadowOf(telephony).setNetworkOperatorName("Operator");
		shadowOf(telephony).setSignalStrength(new SignalStrength());
		assertEquals("No Network", operator.getText().toString());
	}

	/** Holds a finger on the inner circle while the scanner line makes that many passes, then lifts it. */
	private static void scan(int passes) {
		// Touch at (5, 5) in the inner circle's own coordinates; the up event keeps the same down
		// time, so both events belong to one gesture.
		View innerCircle = view(R.id.inner_circle);
		long down = SystemClock.uptimeMillis();
		innerCircle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// the frames that Android draws meanwhile: each pass of the line ends in a repeat of its animation
		Animation line = view(R.id.scanner_line).getAnimation();
		long time = down;
		// Example for two passes: frames at down, down+500, down+500 and down+1000, then the
		// finger lifts at down+1000.
		for (int i = 0; i < passes; i++, time += 500) {
			line.getTransformation(time, new Transformation());
			line.getTransformation(time + 500, new Transformation());
		}
		innerCircle.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private void assertUnlocked(MainActivity lockScreen) {
		// 1.5 s of main-looper time lets the delayed unlock run; after it the overlay must be
		// gone, the lock-off broadcast sent and the activity finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(windows.getViews().contains(MainActivity.lockView));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.scanner.lockscreen.IS_OFF".equals(i.getAction())));
		assertTrue(lockScreen.isFinishing());
	}

	@Test
	public void scanningTheSetCountUnlocks() {
		prefs.edit().putInt("duration", 2).commit();
		MainActivity lockScreen = lock();
		scan(6);

		assertEquals(R.drawable.fingerprint_granted, image(R.id.inner_circle));
		assertEquals(R.drawable.granted_text_instructions, image(R.id.text_instructions));
		assertTrue(((AnimationDrawable) view(R.id.lockImg).getBackground()).isRunning());
		assertTrue(windows.getViews().contains(MainActivity.lockView));
		assertUnlocked(lockScreen);
		assertFalse(prefs.getBoolean("isLockOn", true));
	}

	@Test
	public void wrongCountIsDeniedAndAfterTwoFailuresTheNextReleaseUnlocks() {
		prefs.edit().putInt("duration", 2).putBoolean(app.getString(R.string.preferences_vibrate_key), true).commit();
		MainActivity lockScreen = lock();
		scan(1);
		assertEquals(R.drawable.fingerprint_denied, image(R.id.inner_circle));
		assertEquals(R.drawable.denied_text_instructions, image(R.id.text_instructions));
		assertEquals(View.VISIBLE, view(R.id.profile_mismatch).getVisibility());
		// After 1.5 s the denied state resets: the standby image is back and the mismatch text is
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.fingerprint_standby, image(R.id.inner_circle));
		assertEquals(View.INVISIBLE, view(R.id.profile_mismatch).getVisibility());

		scan(4);
		assertFalse(lockScreen.isFinishing());
		// After two failures this one-pass release unlocks, though one pass was denied at the
		// start.
		scan(1);
		assertUnlocked(lockScreen);
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void activitiesKillerEndsTheLockScreenAndTheProcess() {
		halfPastTwelveOnTheFirstDayOfTheRow();
		// The static instance survives from earlier tests in the same JVM; clearing it makes this
		// test start with none.
		MainActivity.instance = null;
		MainActivity lockScreen = lock();

		int[] exitStatus = { -1 };
		SecurityManager securityManager = System.getSecurityManager();
		// Replaces System.exit with a check: the status is recorded and a SecurityException stops
		// the exit, so the test JVM keeps running; both permission checks allow everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			Robolectric.buildActivity(ActivitiesKiller.class).create();
		} finally {
			// Put back in finally, so an exception from create cannot leave exit blocked for later
			// tests.
			System.setSecurityManager(securityManager);
		}
		assertTrue(lockScreen.isFinishing());
		// The exit asked for uses status 0, and the lock screen started above is finishing.
		assertEquals(0, exitStatus[0]);
	}
}
