/*
 * Settings screen for the lock, backed by the shared preferences file "gogonea". The activity
 * listens to that file, so any preference change re-reads the lock-enabled flag. When the flag is
 * on, it disables the system keyguard and starts LockscreenService; when it is off, it re-enables
 * the keyguard and stops the service. Startup also sets up the ad SDKs and a splash screen. After
 * the splash hides, an interstitial's callback shows a scan-count instruction dialog unless the
 * user turned it off. A background thread fills the links list from a remote text file, and the
 * "more apps" item opens a random entry from it.
 */
package com.alvafen.fingerprint.screenlock.freeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.CallbackResponse.TYPE;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import utils.LockscreenService;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
			
	/**
	 * Static reference set in onCreate, so it points at the most recently created instance.
	 */
	public static SettingsActivity instance;

	private static String appName;
	
	private MyApplication app;
	private KeyguardLock keyguardLock;
	
	/**
	 * Built in the field initializer, before onCreate runs; its lifecycle is forwarded from
	 * onResume, onPause and onBackPressed below.
	 */
	private StartAppAd startAppAd = new StartAppAd(SettingsActivity.this);
	private boolean isConnected = false;
	private boolean isSplashShown = false;
	
	/**
	 * Synchronized because the download thread adds to it while the UI thread reads it in the
	 * "more apps" click handler.
	 */
	private List<String> links = Collections.synchronizedList(new ArrayList<String>());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			instance = this;
			app = (MyApplication) getApplication();
			appName = "FingerPrint Lock Screen";
			
			// Must come before addPreferencesFromResource so the inflated preferences read and
			// write the same "gogonea" file that getSharedPreferences opens on the next lines.
			getPreferenceManager().setSharedPreferencesName("gogonea");
			addPreferencesFromResource(R.xml.preferences);
			setContentView(R.layout.preferences_layout);			
			final SharedPreferences prefs = getSharedPreferences("gogonea", Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// A null key still works because the handler ignores the key; this syncs the keyguard
			// and service with the stored flag at startup instead of waiting for a change.
			onSharedPreferenceChanged(prefs, null);
			
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
			MobileCore.init(SettingsActivity.this, "YOUR_MOBILECORE_DEV_HASH", LOG_TYPE.PRODUCTION, AD_UNITS.INTERSTITIAL);
			
			StartAppAd.showSplash(SettingsActivity.this, savedInstanceState,
				    new SplashConfig()
				        .setTheme(SplashConfig.Theme.OCEAN)
				        .setAppName(appName)
				        .setLogo(R.drawable.ic_launcher) //your drawable icon from res
				        .setOrientation(SplashConfig.Orientation.PORTRAIT),
				    new AdPreferences(),
				    new SplashHideListener() {
						@Override
						public void splashHidden() {
							MobileCore.showInterstitial(SettingsActivity.this, new CallbackResponse() {
			    				    @Override
			    				    public void onConfirmation(TYPE type) {
			    				        	
			    				        	final Editor edit = prefs.edit();
			    				    		// Seeds a default of 2 the first time, so the read
			    				    		// just below never sees -1 once the commit succeeds;
			    				    		// with the default, the dialog then asks for 3 scans.
			    				    		if (prefs.getInt("duration", -1) == -1) {
			    				    			edit.putInt("duration", 2);
			    				    			edit.commit();
			    				    		} 
			    				    		
			    				    		final int duration = prefs.getInt("duration", -1);
			    				    		final boolean dontshowagain = prefs.getBoolean("dontshowagain", false);
			    				    		
			    				    		// The flag is only written by the dialog's second
			    				    		// button, so the dialog reappears after every splash
			    				    		// until that button is pressed.
			    				    		if (!dontshowagain) {
			    				    			showRateDialog(SettingsActivity.this, edit, duration);
			    				    		} 
			    				    }
			    				});
						}

						
				});
			
			StartAppAd.showSlider(SettingsActivity.this);
			
			 // Only reports whether an active network exists; with none, the store link is added
			 // at once so the list is not left empty.
			 if (isNetworkAvailable()) {
				 Thread th = new Thread(new Runnable() {
			            @Override
			            public void run() {
							StringBuilder builder = new StringBuilder();
							
						    try {
						        URL url = new URL("https://pastebin.com/raw.php?i=yg7Dktsi");
						        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
						        String temp;
						        
						        if (reader != null) {
						        	while ((temp = reader.readLine()) != null) {
									builder.append(temp + "\n");
									// Each line of the response becomes one link. On any exception
									// the store link is added, and any lines read before the
									// failure stay in the list.
									links.add(temp);
							        }
						        	reader.close();
						        }
						        
						    } catch (Exception ex) {
						    	links.add("market://details?id=com.alvafen.fingerprint.screenlock.freeapp");
						    }
				}
			});
				 th.start();
			 } else {
				 links.add("market://details?id=com.alvafen.fingerprint.screenlock.freeapp");
			 }
		
			PreferenceCategory preferenceCategory = ((PreferenceCategory) findPreference(getString(R.string.prefs_cat_lock_func_key)));

			preferenceCategory.setTitle("Fingerprint Lock Screen Settings");
			// Returning false makes the framework discard the new value, so choosing a value here
			// leaves the stored duration unchanged.
			findPreference("duration").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					return false;
				}
			});
			
			final Preference sharePref = findPreference(getString(R.string.preferences_share_key));
			sharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					Dialog shareDialog = new Dialog(
							SettingsActivity.this);
					String title = "Share this app";
		    		shareDialog.setTitle(title);
		    		shareDialog.setContentView(R.layout.share);
					
					View twitter = shareDialog.findViewById(R.id.btn_twitter);
					View facebook = shareDialog.findViewById(R.id.btn_facebook);
					View email = shareDialog.findViewById(R.id.btn_email);

					twitter.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
			                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
			                // Produces share_twitter_url?url=<encoded store URL with
			                // ?id=package>&text=<encoded app name>; the Facebook handler below
			                // builds the same shape with u and t parameters.
			                twitterIntent.setData(Uri.parse(getString(R.string.share_twitter_url) + "?" 
			                		+ "url=" + Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&"
			                		+ "text=" + Uri.encode(appName)));
			                startActivity(twitterIntent);
						}
					});

					facebook.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							 Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
				             facebookIntent.setData(Uri.parse(getString(R.string.share_facebook_url) + "?" 
				                 	+ "u=" + Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&"
				                 	+ "t=" + Uri.encode(appName)));
				             startActivity(facebookIntent); 
						}
					});

					email.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent emailIntent = new Intent(Intent.ACTION_VIEW);
			                emailIntent.setData(Uri.parse("mailto:" + "?"
			                	+ "subject=" + Uri.encode(appName) + "&"
			                	+ "body=" + Uri.encode(getString(R.string.playstore_url)) + "?id=" + getApplicationContext().getPackageName()));
			                startActivity(emailIntent);  
						}
					});
					
					shareDialog.show();
					// Returning false tells the framework the click was not consumed, so default
					// preference click handling still runs after the dialog opens.
					return false;
				}
			});
			
			findPreference(getString(R.string.preferences_rate_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String appId = getApplicationContext().getPackageName();
					// Tries the market: scheme first; if no app can handle it, startActivity
					// throws ActivityNotFoundException and the web store URL is opened instead.
					try {
						intent.setData(Uri.parse("market://details?id=" + appId));
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						intent.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + appId));
						startActivity(intent);
					}
					return false;
				}
			});
			findPreference(getString(R.string.preferences_feedback_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
	                emailIntent.setData(Uri.parse("mailto:" + Uri.encode("feedback@apps.example") + "?"
	                	+ "subject=" + Uri.encode("Feedback " + appName)));
	                startActivity(emailIntent);   
					return false;
				}
			});
			findPreference(getString(R.string.preferences_more_apps_key)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					 // If the download thread has not added anything yet, links is empty and
					 // getRandomIndex throws; the empty catch turns that into a click that does
					 // nothing.
					 try {
						 Intent intent = new Intent(Intent.ACTION_VIEW);
						 int i = getRandomIndex();					
						 intent.setData(Uri.parse(links.get(i)));
						 startActivity(intent);
					 } catch (Exception ex) {
					 }
					return false;
				}
			});

	}
	
	/*
	 * 	FlurryAgent for check duration session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so each visible period of the activity
		// counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	//Start App Lifecycle
	@Override
	public void onResume() {
		  super.onResume();
		  startAppAd.onResume();
	}
	 
	@Override
	public void onPause() {
	   super.onPause();
	   startAppAd.onPause();
	}
	 
	@Override
	public void onBackPressed() {		
		// The ad SDK sees the back press first; super then finishes the activity as usual.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}
	//End
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,	Intent data) {}
	 
	 /**
	  * The key is ignored, so a change to any preference in the file re-applies the current
	  * lock-enabled state.
	  */
	 @Override
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	 String key) {
		 Intent intent = new Intent(SettingsActivity.this, LockscreenService.class);
		 boolean enabled = sharedPreferences.getBoolean(getString(R.string.preferences_lock_enabled_key), false);
		 if (enabled) {
			 // Uses the single lazily created lock, so the later reenableKeyguard call acts on the
			 // same lock that disabled the keyguard.
			 getKeyguardLock().disableKeyguard();
		 	 startService(intent);
		 } else {
			 getKeyguardLock().reenableKeyguard();
			 stopService(intent);
		 }
	}
	
	/**
	 * Returns true as soon as the system reports an active network; it does not check whether that
	 * network is actually connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}

	
	/**
	 * Picks a uniform index from 0 to size-1. For example, size 3 gives max 2 and nextInt(3),
	 * which yields 0, 1 or 2. Size 0 gives nextInt(0), which throws IllegalArgumentException.
	 */
	public int getRandomIndex() {
		int min = 0;
		int max = links.size() - 1;

		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}
	

	/**
	 * Created once per activity and cached, because disable and re-enable must be called on the
	 * same KeyguardLock instance to pair up.
	 */
	public KeyguardLock getKeyguardLock() {
		if (keyguardLock == null) {
			keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
		}
		return keyguardLock;
	}
	
	/**
	 * Static so it needs only a context and an editor. It reuses the rate_dialog layout, relabels
	 * its two buttons as "Ok" and "Don't show this again", and writes the opt-out flag through the
	 * editor passed in.
	 */
	public static void showRateDialog(final Context context, final Editor editor, int duration) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rate_dialog, null);
		layout.setBackgroundColor(Color.DKGRAY);
		builder.setView(layout);
		
		TextView titleTV = new TextView(context);
		titleTV.setText("Scan your fingerprint");
		titleTV.setBackgroundColor(Color.DKGRAY);
		titleTV.setPadding(10, 10, 10, 10);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setTextSize(20);
		builder.setCustomTitle(titleTV);
		
		TextView txt = (TextView) layout.findViewById(R.id.text);
		// Shows duration + 1 scans; with the default duration of 2, the text reads "Count 3 full
		// scans".
		txt.setText("Tap and hold your finger. Count " + (duration + 1) + " full scans in order to unlock your device.\nTo change the Scan Count, use the Settings Panel.");
		txt.setBackgroundColor(Color.DKGRAY);
		txt.setTextColor(Color.WHITE);
		txt.setPadding(4, 0, 4, 10);
		
		Button rateNow = (Button) layout.findViewById(R.id.rateNow);
		rateNow.setText("Ok");
		
		Button remindLater = (Button) layout.findViewById(R.id.remindLater);
		remindLater.setText("Don't show this again");
		
		final Dialog rateDialog = builder.create();

		rateNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateDialog.dismiss();
			}
		});
		
		remindLater.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			// commit writes synchronously, so the next splash-hidden callback already
		    			// reads true and skips the dialog.
		    			editor.putBoolean("dontshowagain", true);
			    		editor.commit();
			    		rateDialog.dismiss();
		    		}
		});
				
		rateDialog.show();		
	}
}
