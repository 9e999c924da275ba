/*
 * Decides when to bring MainActivity up as the lock screen, based on screen-off, custom lock
 * on/off and phone-state broadcasts. On screen off with the lock enabled and no call active, it
 * stores isLockOn as true in preferences and launches MainActivity. Other broadcasts update two
 * static flags: lockOn from the IS_ON and IS_OFF actions, and inCall from the phone state. When
 * the phone returns to idle while lockOn is set, MainActivity is launched again with a "lockIsOn"
 * extra.
 */
package utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvafen.fingerprint.screenlock.freeapp.MainActivity;
import com.alvafen.fingerprint.screenlock.freeapp.R;

public class LockscreenIntentReceiver extends BroadcastReceiver {

	/**
	 * Static so the value carries over between broadcasts handled by separate receiver instances;
	 * while true it blocks the screen-off launch.
	 */
	public static boolean inCall = false;
	public static boolean lockOn = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences mySharedPreferences = context.getSharedPreferences(
				"gogonea", Activity.MODE_PRIVATE);

		KeyguardManager myKeyManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		//disable keyguard
		@SuppressWarnings("deprecation")
		KeyguardLock keyLock = myKeyManager.newKeyguardLock("keyguard");
		// The system keyguard is turned off on every broadcast this receiver gets, before any
		// action is checked.
		keyLock.disableKeyguard();

		boolean lockIsEnabled = mySharedPreferences
				.getBoolean(context
						.getString(R.string.preferences_lock_enabled_key),
						false);

		//for debug
		Log.d("PHONE RECEIVER", "PHONE RECEIVER first state of isLockOn "
				+ lockOn);

		if (lockIsEnabled && intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && !inCall) {
			Intent lockScreenIntent = new Intent(context, MainActivity.class);
			
			// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of
			// stacking another; NEW_TASK is required to start an activity from a receiver context.
			lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			SharedPreferences.Editor myEditor = mySharedPreferences.edit();
			// Stored in preferences so other components can read the lock state after this
			// receiver returns.
			myEditor.remove("isLockOn");
			myEditor.putBoolean("isLockOn", true);
			myEditor.commit();
			 
			context.startActivity(lockScreenIntent);
		} else {
			
			// Only phone-state broadcasts carry this extra; for other actions it is null, which
			// resets inCall to false below.
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (intent.getAction().equals("com.scanner.lockscreen.IS_ON")) {

				lockOn = true;
				Log.d("PHONE RECEIVER", "PHONE RECEIVER is LOCK ON ");
				Log.d("PHONE RECEIVER", "PHONE RECEIVER isLockOnValue "
						+ lockOn);

			}
			
			if (intent.getAction().equals("com.scanner.lockscreen.IS_OFF")) {

				lockOn = false;
				Log.d("PHONE RECEIVER", "PHONE RECEIVER is LOCK OFF ");
				Log.d("PHONE RECEIVER", "PHONE RECEIVER isLockOnValue "
						+ lockOn);

			}

			if (phoneState != null) {

				// Ringing and off-hook both count as being in a call.
				inCall = !phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE);
				Log.d("PHONE RECEIVER", "PHONE RECEIVER isLockOnValue "
						+ "state is " + phoneState + "and isLockOn is "
						+ lockOn);

				// Relaunches the lock only when a call ends and the lock was on, so the lock
				// screen comes back after the call.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && lockOn) {

					Log.d("PHONE RECEIVER", "PHONE RECEIVER is IDLE ON PHONE STATE ");

					Log.d("PHONE RECEIVER",
							"DOING nothing, PhoneOfHookrecevier state ringing of offhook");

					Intent lockScreenIntent = new Intent(context,
							MainActivity.class);
					lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					lockScreenIntent.putExtra("lockIsOn", "yes");
					context.startActivity(lockScreenIntent);

				}

			} else {
				inCall = false;
			}

		}

	}

}
