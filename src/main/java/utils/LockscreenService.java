/*
 * Keeps one broadcast receiver registered for as long as the service lives. onCreate builds the
 * filter and registers a LockscreenIntentReceiver, and onDestroy unregisters that same instance,
 * so broadcasts stop reaching it once the service is gone.
 */
package utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class LockscreenService extends Service {

	private BroadcastReceiver lockscreenReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// screen off locks; calls and the lock screen's own state reach the receiver too
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("com.scanner.lockscreen.IS_ON");
		filter.addAction("com.scanner.lockscreen.IS_OFF");

		lockscreenReceiver = new LockscreenIntentReceiver();
		registerReceiver(lockscreenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, and recreating it
		// registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(lockscreenReceiver);
		super.onDestroy();
	}
}
