/*
 * Starts LockscreenService on any broadcast it receives, but only when the lock-enabled flag in
 * the private "gogonea" preferences is true.
 */
package utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alvafen.fingerprint.screenlock.freeapp.R;

public class BootReceiver extends BroadcastReceiver {

	private SharedPreferences mySharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		mySharedPreferences = context.getSharedPreferences("gogonea",
				Activity.MODE_PRIVATE);

		// A missing flag reads as false, so the service stays stopped until the lock has been
		// enabled once.
		if (mySharedPreferences.getBoolean(
				context.getString(R.string.preferences_lock_enabled_key), false) == true) {
			Intent startServiceIntent = new Intent(context,
					LockscreenService.class);
			context.startService(startServiceIntent);
		}

	}

}
