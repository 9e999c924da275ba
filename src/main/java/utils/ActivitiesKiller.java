/*
 * Finishes the main activity instance, if one exists, and then ends the whole process with
 * System.exit(0) as soon as this activity is created.
 */
package utils;

import android.app.Activity;
import android.os.Bundle;

import com.alvafen.fingerprint.screenlock.freeapp.MainActivity;

public class ActivitiesKiller extends Activity {

	int createCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		killApp(MainActivity.activity);

		createCount++;

	}

	public static void killApp(Activity ctx) {

		if (MainActivity.getInstance() != null) {
			try {
				MainActivity.getInstance().finish();
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
