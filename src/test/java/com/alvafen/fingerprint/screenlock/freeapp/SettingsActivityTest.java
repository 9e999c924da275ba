/*
 * Robolectric tests of SettingsActivity through its preference list, its dialogs and the intents
 * it starts. Each test starts offline, so links fall back to the market address. clickRow finds a
 * row by matching adapter items to the preference object, and clickRowAndGetViewed returns the
 * VIEW intent that the click started.
 */
package com.alvafen.fingerprint.screenlock.freeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import utils.LockscreenService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same preferences file the app uses, so values it stores can be read here.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The market link expected when the app opens the market, offline or without a browser entry.
	 */
	private final String market = "market://details?id=" + app.getPackageName();

	@Before
	public void offline() {
		// Every test begins with no active network; the last test turns it on itself.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	private SettingsActivity open() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Clicks the row of the preference with that key, as the user does. */
	private void clickRow(SettingsActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity with the Preference; a key with no row clicks nothing, yet the
			// looper still idles.
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String clickRowAndGetViewed(SettingsActivity activity, int key) {
		clickRow(activity, activity.getString(key));
		// getNextStartedActivity removes the intent it returns, so each call sees the next one; a
		// null here fails at getAction.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void launchShowsSettingsAndInstructions() {
		SettingsActivity activity = open();
		assertEquals("Fingerprint Lock Screen Settings",
				activity.findPreference(activity.getString(R.string.prefs_cat_lock_func_key)).getTitle());
		// Eleven adapter items, category headers included.
		assertEquals(11, activity.getListView().getAdapter().getCount());
		// Opening stores 2 as the default scan count, which the dialog shows as 3, the stored
		// value plus one.
		assertEquals(2, prefs.getInt("duration", -1));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().contains("Count 3 full scans"));
		// The button with id rateNow closes the dialog without setting dontshowagain; remindLater,
		// in the next test, sets it.
		dialog.findViewById(R.id.rateNow).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(prefs.getBoolean("dontshowagain", false));
	}

	@Test
	public void dontShowAgainSuppressesTheInstructions() {
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.remindLater).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(prefs.getBoolean("dontshowagain", false));

		open();
		// Still one shown dialog after the second open, so that open showed no new one.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void lockEnabledRowStartsAndStopsTheService() {
		SettingsActivity activity = open();
		// Drains stops recorded during setup, so the next stopped service read below is the one
		// the row caused.
		while (shadowOf(app).getNextStoppedService() != null) {
		}
		String key = activity.getString(R.string.preferences_lock_enabled_key);

		clickRow(activity, key);
		assertTrue(prefs.getBoolean(key, false));
		assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Enabling the lock disables the system keyguard lock; disabling it below enables it
		// again.
		assertFalse(shadowOf(activity.getKeyguardLock()).isEnabled());

		clickRow(activity, key);
		assertFalse(prefs.getBoolean(key, true));
		assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(activity.getKeyguardLock()).isEnabled());
	}

	@Test
	public void scanCountShowsValuePlusOneAndStoresIt() {
		SettingsActivity activity = open();
		clickRow(activity, "duration");
		Dialog dialog = ((DialogPreference) activity.findPreference("duration")).getDialog();
		SeekBar seekBar = find(dialog.getWindow().getDecorView(), SeekBar.class);
		// The value label is the second child of the seek bar's parent layout.
		TextView valueView = (TextView) ((LinearLayout) seekBar.getParent()).getChildAt(1);
		assertEquals("3 full scans", valueView.getText().toString());

		// Shown text is progress plus one, and the stored value equals progress: 4 shows "5 full
		// scans" and stores 4.
		seekBar.setProgress(4);
		assertEquals("5 full scans", valueView.getText().toString());
		assertEquals(4, prefs.getInt("duration", -1));
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, pre-order: returns the first view of that type, the root included, or null
		// when there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void shareButtonsOpenTwitterFacebookAndEmail() {
		SettingsActivity activity = open();
		clickRow(activity, activity.getString(R.string.preferences_share_key));
		Dialog share = ShadowDialog.getLatestDialog();
		// The share links carry the encoded store address with the package id.
		String link = Uri.encode(activity.getString(R.string.playstore_url) + "?id=" + app.getPackageName());

		share.findViewById(R.id.btn_twitter).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith(activity.getString(R.string.share_twitter_url) + "?url=" + link + "&text="));
		share.findViewById(R.id.btn_facebook).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith(activity.getString(R.string.share_facebook_url) + "?u=" + link + "&t="));
		share.findViewById(R.id.btn_email).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("mailto:?subject=FingerPrint%20Lock%20Screen&body="));
	}

	@Test
	public void rateOpensTheMarketElseThePlayStore() {
		SettingsActivity activity = open();
		assertEquals(market, clickRowAndGetViewed(activity, R.string.preferences_rate_key));

		String playStore = activity.getString(R.string.playstore_url) + "?id=" + app.getPackageName();
		// A resolve entry for the store link, so that link resolves to an activity while the
		// market link resolves to none.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(playStore)), browser);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
		// nothing resolves, so the store link is the one that can start.
		shadowOf(app).checkActivities(true);
		assertEquals(playStore, clickRowAndGetViewed(activity, R.string.preferences_rate_key));
	}

	@Test
	public void feedbackOpensMail() {
		SettingsActivity activity = open();
		assertEquals("mailto:feedback%40apps.example?subject=Feedback%20FingerPrint%20Lock%20Screen",
				clickRowAndGetViewed(activity, R.string.preferences_feedback_key));
	}

	@Test
	public void moreAppsOpensTheMarketOfflineAndAServedLinkOnline() throws Exception {
		assertEquals(market, clickRowAndGetViewed(open(), R.string.preferences_more_apps_key));

		// the list's text is served here, never from the internet
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// Any other https host fails as if offline; the served host returns one line
				// holding one link.
				if (!url.getHost().equals("pastebin.com")) {
					throw new IOException("offline");
				}
				return new URLConnection(url) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream("https://apps.example/one\n".getBytes());
					}
				};
			}
		});
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		SettingsActivity online = open();
		Intent started = null;
		// The link may not be loaded at the first click, so the row is clicked up to 100 times, 50
		// ms apart, about 5 s in all.
		for (int i = 0; i < 100 && started == null; i++) {
			clickRow(online, online.getString(R.string.preferences_more_apps_key));
			started = shadowOf(app).getNextStartedActivity();
			Thread.sleep(started == null ? 50 : 0);
		}
		assertNotNull(started);
		assertEquals("https://apps.example/one", started.getDataString());
	}
}
