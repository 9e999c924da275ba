/*
 * Fills the status area of MainActivity's lock view with the operator name, signal bars, wifi
 * icon, battery level and an optional clock. The constructor looks up every view in
 * MainActivity.lockView, so that view must exist first, and styles the text with one font and
 * colour. registerReceivers hooks the battery and wifi broadcasts. startMonitoring starts the
 * signal listener, sets the full battery width and launches a clock thread, once.
 * unregisterReceivers removes the receivers and the listener again, and every handler writes
 * straight into the shared views.
 */
package utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.fingerprint.screenlock.freeapp.MainActivity;
import com.alvafen.fingerprint.screenlock.freeapp.R;

import java.util.Calendar;
import java.util.Date;

public class StatusBarWidgets {
	/**
	 * Must be a string Color.parseColor accepts, such as "#RRGGBB", or the constructor throws
	 * IllegalArgumentException.
	 */
	public String colorString = "";
	
	private Activity activity;
	private boolean started = false;
	private boolean showClock = false;
	private boolean use24HourFormat;

	private TextView operatorView, batteryLevelView, clockView;
	private ImageView wifiIcon;
	private View batteryIcon;
	private int batteryLevel, maxBatteryWidth;
	private boolean wifiConnected;
	/**
	 * A single instance, so unregisterReceivers can pass the same object to stop listening.
	 */
	private final SignalStrengthListener signalListener = new SignalStrengthListener();

	public StatusBarWidgets(Activity _activity, boolean _showClock, String _colorString) {

		colorString = _colorString;
		activity = _activity;
		showClock = _showClock;

		Typeface font = Typeface.createFromAsset(activity.getAssets(),
				"fonts/Helvetica LT 55 Roman.ttf");

		operatorView = (TextView) MainActivity.lockView
				.findViewById(R.id.operator_name);
		operatorView.setTypeface(font);
		operatorView.setTextColor(Color.parseColor(colorString));

		wifiIcon = (ImageView) MainActivity.lockView
				.findViewById(R.id.wifi_icon);

		batteryLevelView = (TextView) MainActivity.lockView
				.findViewById(R.id.battery_level);
		batteryLevelView.setTypeface(font);
		batteryLevelView.setTextColor(Color.parseColor(colorString));

		batteryIcon = MainActivity.lockView
				.findViewById(R.id.battery_icon);

		clockView = (TextView) MainActivity.lockView.findViewById(R.id.clock);

		if (showClock) {
			clockView.setTypeface(font);
			clockView.setTextColor(Color.parseColor(colorString));
		} else {
			// With the clock off, the view is hidden and never updated, because startMonitoring
			// only starts the thread when showClock is set.
			clockView.setVisibility(View.GONE);
		}

	}

	public void registerReceivers() {
		activity.registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		activity.registerReceiver(wifiReceiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * Each call is wrapped because unregistering a receiver that is not registered throws
	 * IllegalArgumentException, so this still works if registerReceivers never ran.
	 */
	public void unregisterReceivers() {
		try {
			activity.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			activity.unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException e) {
		}
		((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(signalListener, PhoneStateListener.LISTEN_NONE);
	}

	public void startMonitoring() {

		SharedPreferences preferences = activity.getSharedPreferences(
				"gogonea", Context.MODE_PRIVATE);

		// Guarded so repeated calls add no second listener or clock thread; started stays true
		// after the first call.
		if (!started) {
			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(signalListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			// 27 dp converted to pixels: at 320 dpi, 27 * 320 / 160 = 54 px for a full battery
			// bar.
			maxBatteryWidth = (int) ((27 * activity.getResources()
					.getDisplayMetrics().densityDpi) / 160f);
			if (showClock) {
				// Any stored format other than "24" selects 12-hour time; a missing key defaults
				// to "24".
				use24HourFormat = preferences.getString(
						activity.getString(R.string.preferences_time_format_key),
						"24").equals("24");
				// Drawn once right away, so the clock shows before the thread's first tick.
				updateClock();
				new ClockThread().start();
			}
		}
		started = true;
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_SCALE is not read; the level is shown directly as a percent, and a missing
			// level gives 0.
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			// A full battery status also lights the charge icon.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			updateBattery(batteryLevel, isCharging);
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// No active network, or an active network that is not wifi, hides the icon.
			if (networkInfo != null
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				updateWifi(true);
			} else {
				updateWifi(false);
			}
		}
	};

	public final class SignalStrengthListener extends PhoneStateListener {
		@Override
		public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);

			TelephonyManager telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);

			String operator = telephonyManager.getNetworkOperatorName();

			// A null or empty operator name is replaced by the fallback text.
			if (operator == null || operator.length() == 0) {
				operator = "No Network";
			}

			operatorView.setText(operator);

			// GSM strength is an ASU value from 0 to 31, with 99 meaning unknown.
			int strengthAmplitude = signalStrength.getGsmSignalStrength();

			int networkType = telephonyManager.getNetworkType();
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
				// on LTE the value is taken from the text form of SignalStrength
				String ssignal = signalStrength.toString();
				String[] parts = ssignal.split(" ");
				try {
					// Takes the ninth space-separated token of the text; a shorter string or a
					// non-number throws, and the bars keep their previous state. For example, 25
					// gives 4 bars, 10 gives 2 and 5 gives 1. Values above 96 give none, and
					// values below 2 match no branch and leave the bars unchanged.
					strengthAmplitude = Integer.parseInt(parts[8]);
					if (strengthAmplitude > 96) {
						updateSignal(0);
					} else if (strengthAmplitude >= 29) {
						updateSignal(5);
					} else if (strengthAmplitude >= 21) {
						updateSignal(4);
					} else if (strengthAmplitude >= 13) {
						updateSignal(3);
					} else if (strengthAmplitude < 8 && strengthAmplitude >= 2) {
						updateSignal(1);
					} else if (strengthAmplitude >= 8) {
						updateSignal(2);
					}
				} catch (Exception e) {
				}
			} else {
				// ASU 0 to 2 and 99 show no bars; for example, 7 gives 3 bars and 12 or more gives
				// 5.
				if (strengthAmplitude > 2 && strengthAmplitude != 99) {
					if (strengthAmplitude >= 12) {
						updateSignal(5);
					} else if (strengthAmplitude >= 8) {
						updateSignal(4);
					} else if (strengthAmplitude >= 6) {
						updateSignal(3);
					} else if (strengthAmplitude >= 3) {
						updateSignal(2);
					} else {
						updateSignal(1);
					}
				} else {
					updateSignal(0);
				}
			}

		}

	}

	private void updateBattery(int level, boolean isCharging) {
		// The label uses the field batteryLevel set by the receiver, which equals level on that
		// path.
		batteryLevelView.setText(Integer.toString(batteryLevel) + "%");
		View batteryLevelIcon = MainActivity.lockView
				.findViewById(R.id.battery_icon_bg);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) batteryLevelIcon
				.getLayoutParams();
		// Integer math scales the bar: with 54 px full width at 50%, 54 * 50 / 100 = 27 px.
		// maxBatteryWidth is only set in startMonitoring, and before that it is 0.
		params.width = maxBatteryWidth * level / 100;
		batteryLevelIcon.setLayoutParams(params);

		if (isCharging) {
			((ImageView) MainActivity.lockView
					.findViewById(R.id.battery_charge))
					.setImageResource(R.drawable.battery_charge_on);
		} else {
			((ImageView) MainActivity.lockView
					.findViewById(R.id.battery_charge))
					.setImageResource(R.drawable.battery_charge);
		}
	}

	/**
	 * Lights the first level segments and dims the rest; level 3 turns segments 1 to 3 on and 4
	 * and 5 off.
	 */
	private void updateSignal(int level) {
		((ImageView) MainActivity.lockView.findViewById(R.id.signal_level_1))
				.setImageResource(level >= 1 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) MainActivity.lockView.findViewById(R.id.signal_level_2))
				.setImageResource(level >= 2 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) MainActivity.lockView.findViewById(R.id.signal_level_3))
				.setImageResource(level >= 3 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) MainActivity.lockView.findViewById(R.id.signal_level_4))
				.setImageResource(level >= 4 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) MainActivity.lockView.findViewById(R.id.signal_level_5))
				.setImageResource(level >= 5 ? R.drawable.signal_on
						: R.drawable.signal_off);
	}

	private void updateWifi(boolean isConnected) {
		wifiConnected = isConnected;
		wifiIcon.setVisibility(isConnected ? View.VISIBLE : View.GONE);
	}

	public void updateClock() {
		// Time values are read on the calling thread and the text is posted to the UI thread,
		// since the clock thread must not touch views.
		final int hours = use24HourFormat ? Calendar.getInstance().get(
				Calendar.HOUR_OF_DAY) : Calendar.getInstance()
				.get(Calendar.HOUR);
		final int minutes = Calendar.getInstance().get(Calendar.MINUTE);
		final int amPm = Calendar.getInstance().get(Calendar.AM_PM);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (use24HourFormat) {
					clockView.setText(String.format("%02d:%02d", hours,
							minutes));
				} else {
					// Calendar.HOUR reports 12 o'clock as 0
					clockView.setText(String.format("%d:%02d %s", hours == 0 ? 12 : hours,
							minutes, amPm == Calendar.AM ? "AM" : "PM"));
				}
			}
		});
	}

	public class ClockThread extends Thread {
		public void run() {
			try {
				// The finishing check runs only after each sleep, so the thread can outlive the
				// activity by up to about a minute.
				while (!activity.isFinishing()) {
					updateClock();
					// Sleeps until one second past the next whole minute: at 12:00:45.300, 60000 -
					// 45300 + 1000 = 15700 ms, waking at 12:01:01.000.
					Thread.sleep(60000 - (new Date().getTime() % 60000) + 1000);
				}
			} catch (InterruptedException e) {
			}
		}
	}

}
