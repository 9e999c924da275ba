/*
 * Robolectric tests of LockscreenService's receiver and of start-up at boot, driven by broadcasts
 * like the system's. The broadcast helper sends an intent, runs the main looper and returns the
 * next started activity or null, so each assertion sees only what its own broadcast started.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alvafen.fingerprint.screenlock.freeapp.MainActivity;
import com.alvafen.fingerprint.screenlock.freeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockscreenServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);

	private void enableLock(boolean enabled) {
		prefs.edit().putBoolean(app.getString(R.string.preferences_lock_enabled_key), enabled).commit();
	}

	/** Sends a broadcast as the system does and returns the activity that it started, if any. */
	private Intent broadcast(String action, String phoneState) {
		Intent intent = new Intent(action);
		if (phoneState != null) {
			intent.putExtra(TelephonyManager.EXTRA_STATE, phoneState);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void screenOffLocksOnlyWhileEnabledAndOutOfCalls() {
		// create only: onCreate registers the receiver, and no start command is sent.
		ServiceController<LockscreenService> service = Robolectric.buildService(LockscreenService.class).create();

		// With the lock preference unset, screen-off starts nothing.
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF, null));

		enableLock(true);
		Intent lock = broadcast(Intent.ACTION_SCREEN_OFF, null);
		assertEquals(MainActivity.class.getName(), lock.getComponent().getClassName());
		// Locking records isLockOn as true.
		assertTrue(prefs.getBoolean("isLockOn", false));

		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		// While a call is ringing, screen-off does not lock.
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF, null));

		// a call that ends while the lock screen is off: the next screen-off locks
		broadcast("com.scanner.lockscreen.IS_OFF", null);
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		// The call ending starts nothing here because the lock screen was marked off; the next
		// screen-off locks again.
		assertNull(broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE));
		assertNotNull(broadcast(Intent.ACTION_SCREEN_OFF, null));

		service.destroy();
		// After destroy the receiver is unregistered, so screen-off starts nothing.
		assertNull(broadcast(Intent.ACTION_SCREEN_OFF, null));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenEnabled() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Boot with the lock disabled starts no service; once enabled, boot starts
		// LockscreenService.
		assertNull(shadowOf(app).getNextStartedService());

		enableLock(true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void callHidesTheLockScreenAndItComesBackWhenTheCallEnds() {
		enableLock(true);
		// The service registers the receiver; the lock screen is then set up as if already
		// showing.
		Robolectric.buildService(LockscreenService.class).create();
		ActivityController<MainActivity> lockScreen = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		assertTrue(windows.getViews().contains(MainActivity.lockView));

		// A ringing call finishes the lock screen, removes its overlay and broadcasts the lock-on
		// action, starting no activity.
		assertNull(broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING));
		assertTrue(lockScreen.get().isFinishing());
		assertFalse(windows.getViews().contains(MainActivity.lockView));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.scanner.lockscreen.IS_ON".equals(i.getAction())));
		// Completes the finished activity's life cycle before the call ends.
		lockScreen.destroy();

		// When the call goes idle, the lock screen is started again with the lockIsOn extra set to
		// "yes".
		Intent back = broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("yes", back.getStringExtra("lockIsOn"));
	}
}
