/*
 * Puts a full-screen overlay lock screen on top of every other window, with a clock, a row of
 * weekdays and a simulated fingerprint pad that unlocks once the finger has been held for a set
 * number of scanner sweeps. onCreate builds the overlay, reads the settings through
 * applyPreferences and wires the touch handling. onResume starts background threads that repaint
 * the clock on the UI thread. dismissLock tears the overlay down, takes turns between two ad SDKs
 * after repeated failed scans and finishes the activity. PhoneStateReceiver removes the overlay
 * whenever a call is ringing or active, and the "isLockOn" preference plus the IS_ON and IS_OFF
 * broadcasts tell other components whether the lock is showing.
 */
package com.alvafen.fingerprint.screenlock.freeapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.StatusBarWidgets;

/**
 * Holds the overlay's view references and settings, and handles MediaPlayer completion by exiting
 * the process.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener{


    /**
     * Static so that other classes can reach the overlay window manager and root view; lockView is
     * attached in onCreate and detached in dismissLock, onDestroy or the receiver.
     */
    public static WindowManager windowManager;
    public static ViewGroup lockView;
    /**
     * Interstitial handle for StartApp; it gets onPause and onResume calls here, and dismissLock
     * shows it through onBackPressed.
     */
    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Last created instance, returned by getInstance; assigned near the end of onCreate.
     */
    static MainActivity instance;
    public static Context appContext;
    public static Activity activity;

    // The clock and date views.
    private TextView clockText;
    private TextView periodText;
    private TextView dateText;
    private StatusBarWidgets statusBarHelper;
    private ImageView outerCircle;
    private ImageView innerCircle;
    private ImageView scannerLine;

    /**
     * Display width taken in onCreate; screenHeight starts as the display height and is later
     * replaced by the container's measured height.
     */
    private int screenWidth;


    private MyApplication myApplication;
    private Thread clockThread;
    private Thread refreshThread;

    private ImageView instructionsImage,profileMismatchImage, lockImage;

    private TelephonyManager telephonyManager;
    FrameLayout fingerprintContainer;

    /**
     * Natural heights of the fingerprint circles and their container, measured in onCreate with
     * unspecified specs before any layout pass.
     */
    public int screenHeight, outerCircleHeight, innerCircleHeight, containerHeight;
    /**
     * Window parameters for the overlay added through windowManager rather than the activity's own
     * window.
     */
    protected WindowManager.LayoutParams layoutParams;
    /**
     * Position of today in dayViews and dayOrder, 0 until the matching weekday is found.
     */
    int todayIndex;
    /**
     * Receiver for screen-on and phone-state broadcasts, registered on the application context in
     * onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver screenReceiver;
    /**
     * The "gogonea" preferences file, which holds the user settings and the isLockOn and
     * showStartApp flags.
     */
    SharedPreferences prefs;
    Typeface robotoLightFont, robotoBoldFont;
    TextView[] dayViews;
    /**
     * Count of rejected scans; once it has reached 2, the next rejected scan calls dismissLock and
     * dismissLock shows an ad.
     */
    int failedAttempts;

    Bundle savedState;
    /**
     * Assigned in applyPreferences, which onCreate must call before it adds the layout listener on
     * this view.
     */
    private RelativeLayout container = null;
    /**
     * Hold time in milliseconds of the last touch, -1 until the first release.
     */
    int touchDuration = 0;


    boolean isWallpaperSet = false;


    private boolean use24Hour = true; // This indicates if time has to be displayed in 24 hour format or not
    private boolean isFirstRun = false;
	
    private boolean isDismissing = false;
    private boolean vibrateEnabled = false;

    /**
     * Number of scanner sweeps needed to unlock: the stored "duration" setting plus one, so the
     * default of 3 becomes 4.
     */
    int duration = 1;

    /**
     * Set when the MobileCore interstitial confirms; while false, dismissLock finishes the
     * activity itself.
     */
    boolean startAppShown = false;

    // Day order of the week row, Monday first unless the locale starts on Sunday
    int[] dayOrder = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    // Grows by half a step every time the scanner line animation repeats
    float scanProgress = 0f;
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus triggers the refresh hook, and losing focus is ignored.
        if (hasFocus) {
            refreshOnFocus();
        }
    }

    @SuppressLint("NewApi")
    public void refreshOnFocus() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        failedAttempts = 0;
        savedState = savedInstanceState;


        // Static references to this activity, cleared again in onDestroy.
        appContext = this;
        activity = this;
        screenReceiver = new PhoneStateReceiver();

        // register for screen on and phone state
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        getApplicationContext().registerReceiver(screenReceiver, intentFilter);

        // Both ad SDKs are set up before the overlay exists, so dismissLock can show their ads
        // later.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

        MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);


        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // First guess for screenHeight; the global layout listener below replaces it with the
        // container's measured height.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        Display display = getWindowManager().getDefaultDisplay();
        int width;

        int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        else {
            display.getWidth();
            display.getHeight();
        }


        width = getWindowManager().getDefaultDisplay().getWidth();
        height = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = width;

        // All settings, including the ones applyPreferences reads, come from this private file.
        prefs = getApplicationContext().getSharedPreferences("gogonea", Context.MODE_PRIVATE);

        // The overlay uses a system error window so it draws above other apps and the keyguard. It
        // fills the screen and never takes key focus, and touches outside it pass to the windows
        // underneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT);

        // The portrait lock is applied only above API 17; on older versions the overlay follows
        // the sensor freely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }


        layoutParams.gravity = Gravity.BOTTOM;
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent, because the window manager becomes its parent through
        // addView.
        lockView = (ViewGroup) ((LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_lockscreen, null);

        // From here on the overlay is visible; any path that ends the activity should remove it
        // with removeView.
        windowManager.addView(lockView, layoutParams);

        // The seven weekday labels in Monday-first layout order; the texts written below follow
        // dayOrder, so the labels can shift to Sunday first.
        dayViews = new TextView[] { (TextView) lockView.findViewById(R.id.monday),
                (TextView) lockView.findViewById(R.id.tuesday),
                (TextView) lockView.findViewById(R.id.wednesday),
                (TextView) lockView.findViewById(R.id.thursday),
                (TextView) lockView.findViewById(R.id.friday),
                (TextView) lockView.findViewById(R.id.saturday),
                (TextView) lockView.findViewById(R.id.sunday) };

        robotoLightFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");


        // Locales whose week starts on Sunday, as in the US, reorder dayOrder so that slot 0 is
        // Sunday and the labels below follow it.
        if(Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek() == Calendar.SUNDAY){
            dayOrder[0] = Calendar.SUNDAY;
            dayOrder[1] = Calendar.MONDAY;
            dayOrder[2] = Calendar.TUESDAY;
            dayOrder[3] = Calendar.WEDNESDAY;
            dayOrder[4] = Calendar.THURSDAY;
            dayOrder[5] = Calendar.FRIDAY;
            dayOrder[6] = Calendar.SATURDAY;
        }


        // time setup
        Typeface robotoThinFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        robotoBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");


        // Writes each label as the shortest weekday name for its dayOrder entry, in the light
        // font.
        dayViews[0].setText(DateUtils.getDayOfWeekString(dayOrder[0], DateUtils.LENGTH_SHORTEST));
        dayViews[0].setTypeface(robotoLightFont);
        dayViews[1].setText(DateUtils.getDayOfWeekString(dayOrder[1], DateUtils.LENGTH_SHORTEST));
        dayViews[1].setTypeface(robotoLightFont);
        dayViews[2].setText(DateUtils.getDayOfWeekString(dayOrder[2], DateUtils.LENGTH_SHORTEST));
        dayViews[2].setTypeface(robotoLightFont);
        dayViews[3].setText(DateUtils.getDayOfWeekString(dayOrder[3], DateUtils.LENGTH_SHORTEST));
        dayViews[3].setTypeface(robotoLightFont);
        dayViews[4].setText(DateUtils.getDayOfWeekString(dayOrder[4], DateUtils.LENGTH_SHORTEST));
        dayViews[4].setTypeface(robotoLightFont);


        dayViews[5].setText(DateUtils.getDayOfWeekString(dayOrder[5], DateUtils.LENGTH_SHORTEST));
        dayViews[5].setTypeface(robotoLightFont);
        dayViews[6].setText(DateUtils.getDayOfWeekString(dayOrder[6], DateUtils.LENGTH_SHORTEST));
        dayViews[6].setTypeface(robotoLightFont);

        // Set the current day as bold and higher contrast
        todayIndex = 0; // Default to just something...
        // Finds today's slot, makes it bold and shows the first child of its parent layout. It
        // then fades the days on each side by distance: 0.8, 0.6, 0.4, then about 0.2 onward. For
        // example, Thursday at index 3 in Monday-first order gives Wed 0.8, Tue 0.6, Mon 0.4 and
        // Fri 0.8, Sat 0.6, Sun 0.4.
        for (int i = 0; i < dayOrder.length; i++) {
            if (dayOrder[i] == Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                todayIndex = i;
                dayViews[todayIndex].setTypeface(robotoBoldFont);
                ((ViewGroup) dayViews[todayIndex].getParent()).getChildAt(0).setVisibility(View.VISIBLE);
                // Fade out days of the week
                float alphaLevel = 0.8f;
                for (int j = (i - 1); j >= 0; j--) { // days on the left
                    dayViews[j].setAlpha(alphaLevel);
                    // The fade stops dropping once alpha reaches about 0.2, because 0.2 is not
                    // above 0.3.
                    if (alphaLevel > .3f) {
                        alphaLevel -= 0.2f;
                    }
                }
                alphaLevel = 0.8f;
                for (int j = (i + 1); j <= 6; j++) { // days on the right
                    dayViews[j].setAlpha(alphaLevel);
                    if (alphaLevel > .3f) {
                        alphaLevel -= 0.2f;
                    }
                }

                break;
            }
        }
        instance = this;
        myApplication = (MyApplication) getApplication();

        // Must run before the container layout listener below, because container is only assigned
        // inside applyPreferences.
        applyPreferences();

        //set the animation
        TranslateAnimation updateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        // Slides in from one parent height below to its resting place over one second.
        updateAnimation.setDuration(1000);

        Typeface hlulFont = Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");
        Typeface helveticaLightFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");


        // Set up views for clock and date
        clockText = (TextView)lockView.findViewById(R.id.clock_big);
        clockText.setTypeface(robotoThinFont);

        dateText = (TextView)lockView.findViewById(R.id.date);
        dateText.setTypeface(robotoLightFont);

        periodText = (TextView)lockView.findViewById(R.id.period);
        periodText.setTypeface(robotoThinFont);

        // Waits for the first real layout so that the container has a measured height.
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself at once makes the listener run only once, even though later
                // layouts would fire it again.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                screenHeight = container.getMeasuredHeight();

            }
        });


        instructionsImage = (ImageView) lockView.findViewById(R.id.text_instructions);
        profileMismatchImage = (ImageView) lockView.findViewById(R.id.profile_mismatch);
        lockImage = (ImageView) lockView.findViewById(R.id.lockImg);

        outerCircle = (ImageView) lockView.findViewById(R.id.outer_circle);
        innerCircle = (ImageView) lockView.findViewById(R.id.inner_circle);
        scannerLine = (ImageView) lockView.findViewById(R.id.scanner_line);
        fingerprintContainer = (FrameLayout) lockView.findViewById(R.id.fingeprintContainer);

        // measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural size before the
        // overlay has been laid out.
        outerCircle.measure(0, 0);
        outerCircleHeight = outerCircle.getMeasuredHeight();

        innerCircle.measure(0, 0);
        innerCircleHeight = innerCircle.getMeasuredHeight();


        fingerprintContainer.measure(0, 0);
        containerHeight = fingerprintContainer.getMeasuredHeight();


        // Moves the scanner line from the top to the bottom of its parent in 500 ms, reversing
        // forever. Each repeat is therefore one sweep, and onAnimationRepeat counts it as half a
        // unit in scanProgress.
        final TranslateAnimation scanAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);

        scanAnimation.setDuration(500);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(Animation.REVERSE);


        touchDuration =  -1;

        // The inner circle is the fingerprint pad: pressing starts the scan, and releasing judges
        // it by how many sweeps were counted.
        innerCircle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:

                        // Each new press starts counting from zero, so only continuous holds count
                        // toward unlocking.
                        scanProgress = 0f;
                        innerCircle.setImageResource(R.drawable.fingerprint_standby);

                        scannerLine.setVisibility(View.VISIBLE);
                        scannerLine.clearAnimation();
                        scannerLine.startAnimation(scanAnimation);

                        // A new listener is attached on every press, replacing the previous one on
                        // the same animation object.
                        scanAnimation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                // Adds 0.5 per repeat, so after n full sweeps scanProgress equals
                                // n/2 exactly, with no float rounding.
                                scanProgress = scanProgress + 0.5f;

                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }
                        });
                        break;
                    case MotionEvent.ACTION_UP:

                        scanAnimation.cancel();

                        scannerLine.setVisibility(View.INVISIBLE);

                        // Hold time in milliseconds from press to release.
                        touchDuration = (int) (event.getEventTime() - event.getDownTime());

                            // The hold passes only when the release lands in a narrow window. With
                            // the default duration of 4, scanProgress must be 3.5 or 4.0, which
                            // means releasing after the 7th or 8th sweep, about 3.5 to 4.5 seconds
                            // into the hold. Releasing earlier or later is rejected.
                            if (scanProgress == (duration - 0.5) || scanProgress == (duration)) {
                                innerCircle.setImageResource(R.drawable.fingerprint_granted);

                                lockImage.setImageBitmap(null);
                                lockImage.setBackgroundResource(R.drawable.lock_animation);
                                AnimationDrawable lockThrobber = (AnimationDrawable)lockImage.getBackground();
                                lockThrobber.start();

                                instructionsImage.setImageResource(R.drawable.granted_text_instructions);

                                // Marks the lock as off in preferences before dismissing;
                                // dismissLock's vibrate branch depends on this write, because that
                                // branch does not write isLockOn.
                                SharedPreferences.Editor editor1 = prefs.edit();
                                editor1.remove("isLockOn");
                                editor1.putBoolean("isLockOn", false);
                                editor1.commit();
                                editor1.apply();
                                // Detaching the listener stops any further scans while the granted
                                // animation plays.
                                innerCircle.setOnTouchListener(null);

                                Handler handler = new Handler();
                                // The 1.5 second delay lets the lock animation and the granted
                                // text show before the overlay is removed.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLock();
                                    }
                                }, 1500);

                            } else {
                                // This check runs before the increment, so the third rejected
                                // release (failedAttempts already 2) calls dismissLock. The denied
                                // images are still set on that release.
                                if(failedAttempts >= 2 )
                                    dismissLock();
                                innerCircle.setImageResource(R.drawable.fingerprint_denied);
                                profileMismatchImage.setVisibility(View.VISIBLE);
                                instructionsImage.setImageResource(R.drawable.denied_text_instructions);
                                failedAttempts++;

                                Handler handler = new Handler();
                                // After 1.5 seconds the pad, the mismatch notice and the
                                // instructions return to their standby state, ready for another
                                // try.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        innerCircle.setImageResource(R.drawable.fingerprint_standby);
                                        profileMismatchImage.setVisibility(View.INVISIBLE);
                                        instructionsImage.setImageResource(R.drawable.text_instructions);
                                    }
                                }, 1500);
                            }
                        break;
                }

                // Consumes every touch event, so the pad's touches never reach views underneath.
                return true;
            }
        });
    }

    /**
     * Returns null until an instance has run onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Reads the time format, the scan duration, the vibrate flag, the wallpaper and the status bar
     * setting from prefs and applies them to the overlay. It also assigns container, which
     * onCreate needs before it uses that view.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void applyPreferences() {

        container = (RelativeLayout)lockView.findViewById(R.id.container);
        // The format setting is stored as a string, and only "24" (also the default) selects
        // 24-hour display.
        use24Hour = prefs.getString(this.getString(R.string.preferences_time_format_key), "24").equals("24");
        duration = prefs.getInt("duration", 3);
        // Adds one to the stored value; the unlock test in onTouch compares scanProgress against
        // this adjusted number.
        duration += 1;

        // vibrateEnabled is only ever switched on here, never back off.
        if(prefs.getBoolean(this.getString(R.string.preferences_vibrate_key), false))
            vibrateEnabled = true;

        // Update the wallpaper
        String storedFileName = prefs.getString(this.getString(
                R.string.preferences_lock_wallpaper_key),
                this.getString(R.string.preferences_lock_wallpaper_default));

        Display display = getWindowManager().getDefaultDisplay();
        // Looks up the wallpaper drawable by its stored resource name; an unknown name resolves to
        // 0, and setBackgroundResource(0) leaves the container with no background.
        int drawable = getResources().getIdentifier(storedFileName, "drawable", getApplicationContext().getPackageName());

        container.setBackgroundResource(drawable);

        // Set up other options
        // Status bar

        statusBarHelper = new StatusBarWidgets(this, false, "#FFFFFF");
        // When this flag is false, which is the default, the custom status bar strip is hidden and
        // fullscreen is cleared. Otherwise the widgets start monitoring and registering receivers,
        // and onDestroy unregisters them.
        if (!prefs.getBoolean(
                this.getString(R.string.preferences_lock_status_bar_disabled_key), false)) {
            lockView.findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            statusBarHelper.startMonitoring();
            statusBarHelper.registerReceivers();
            lockView.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so that it does nothing while the lock is showing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Left empty, so the back key cannot close the lock screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();

        startAppAd.onPause();

        // When paused, the activity window is allowed over the keyguard and the system keyguard is
        // switched off through a KeyguardLock, so the overlay is the only lock in the way.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        mKeyguardLock.disableKeyguard();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.i("test","OnDestroy is called");
        // Depends on applyPreferences having created statusBarHelper during onCreate.
        statusBarHelper.unregisterReceivers();
        getApplicationContext().unregisterReceiver(screenReceiver);
        // A non-null window token means the overlay is still attached; dismissLock or the receiver
        // may already have removed it.
        if (lockView.getWindowToken() != null)
            windowManager.removeView(lockView);
        // Clears the static activity reference only; instance and appContext keep pointing here.
        activity = null;
    }

    /**
     * Ends the lock screen: removes the overlay and tells listeners through the IS_OFF broadcast.
     * After at least two failed scans it shows an ad, alternating between StartApp and MobileCore
     * according to the stored showStartApp flag. It then finishes unless the MobileCore callback
     * has already finished the activity.
     */
    public void dismissLock(){

        // With vibration on, the phone gives a 50 ms buzz and this branch skips writing isLockOn;
        // without it, isLockOn is cleared to false.
        if(vibrateEnabled) {
            //Send broadcast for RCV to know MainActivity is off
            Intent close = new Intent("com.scanner.lockscreen.IS_OFF");
            sendBroadcast(close);

            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);
                if(lockView.getWindowToken() != null)
                    try{
                       windowManager.removeView(lockView);
                    }catch(IllegalArgumentException e){
                       Log.e("removing vg", "view not found");
                    }


        // Ads appear only after repeated failures. The showStartApp flag flips on every such
        // dismissal, so StartApp and MobileCore take turns, starting with MobileCore when the flag
        // is unset.
        if(failedAttempts >= 2)
        {

            if(prefs.getBoolean("showStartApp", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("showStartApp");
                editor.putBoolean("showStartApp", false);
                editor.commit();
                editor.apply();
                startAppAd.onBackPressed();
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("showStartApp");
                editor.putBoolean("showStartApp", true);
                editor.commit();
                editor.apply();

                // If the MobileCore interstitial is not loaded yet, no ad is shown and the lock
                // simply closes below.
                if (MobileCore.isInterstitialReady()) {
                    MobileCore.showInterstitial(this, new CallbackResponse() {
                        @Override
                        public void onConfirmation(TYPE arg0) {
                            startAppShown = true;

                            finish();
                        }

                    });

                } else {

                    Log.d("MobileCore", "MobileCore not ready yet");
                }

            }
        }
        if(!startAppShown)
            finish();

            }
        else {

            // Writes isLockOn=false so that other components reading the preference see that the
            // lock is off.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("isLockOn");
            editor.putBoolean("isLockOn", false);
            editor.commit();
            editor.apply();


            //Send broadcast for RCV to know MainActivity is off
            Intent close = new Intent("com.scanner.lockscreen.IS_OFF");
            sendBroadcast(close);

            if (lockView.getWindowToken() != null)
                try {
                    windowManager.removeView(lockView);
                } catch (IllegalArgumentException e) {
                    Log.e("removing vg", "view not found");
                }


            if(failedAttempts >= 2)
            {

                // Same alternation as the vibrate branch: a true flag shows StartApp and clears
                // the flag, while false or unset sets it and tries MobileCore.
                if(prefs.getBoolean("showStartApp", false)) {
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.remove("showStartApp");
                    editor1.putBoolean("showStartApp", false);
                    editor1.commit();
                    editor1.apply();
                    startAppAd.onBackPressed();
                }
                else {
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.remove("showStartApp");
                    editor1.putBoolean("showStartApp", true);
                    editor1.commit();
                    editor1.apply();

                if (MobileCore.isInterstitialReady()) {
                    MobileCore.showInterstitial(this, new CallbackResponse() {
                        @Override
                        public void onConfirmation(TYPE arg0) {
                            startAppShown = true;

                            finish();
                        }

                    });

                } else {
                    Log.d("MobileCore", "MobileCore not ready yet");
                }
                }
            }

            if(!startAppShown)
                finish();


        }
    }


    /**
     * Ends the whole process as soon as any MediaPlayer that reports to this activity finishes
     * playing.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        System.exit(0);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();

        startAppAd.onResume();
    	
    	// Shows the overlay again on every resume and switches the system keyguard off once more.
    	lockView.setVisibility(View.VISIBLE);
    	
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
        mKeyguardLock.disableKeyguard();
    	
    	// Start clock thread
        if (clockThread != null && clockThread.isAlive())
        	updateClock();
        else
        {
        	clockThread = new ClockThread();
        	clockThread.start();
        }
        
        if (refreshThread != null && refreshThread.isAlive())
        	refresh();
        else
        {
        	refreshThread = new RefreshThread();
        	refreshThread.start();
        }
        
    }
    /**
     * Redraws the clock and the date. In 24-hour mode hours are zero-padded and the AM/PM label is
     * hidden. In 12-hour mode Calendar.HOUR gives 0–11, and 0 is shown as 12, so 00:05 shows
     * "12:05" with "AM". The date uses the "MMMM d" pattern.
     */
    private void updateClock()
    {
    	int hour;
    	
    	if (use24Hour)
    	{
    		hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    	}
    	else
    	{
    		hour = Calendar.getInstance().get(Calendar.HOUR);
    	}
    	
    	// Each field comes from a fresh Calendar, so at a minute boundary the hour and minute can
    	// come from different instants.
    	int minute = Calendar.getInstance().get(Calendar.MINUTE);
    	int ampm = Calendar.getInstance().get(Calendar.AM_PM);
    	CharSequence dateString = DateFormat.format("MMMM d", new Date());
    	
    	// Set the time to the clock
    	if (use24Hour)
        {
	    	clockText.setText(String.format("%02d:%02d", hour, minute));
            periodText.setVisibility(View.GONE);
        }
    	else
    	{
	    	clockText.setText(String.format("%d:%02d", hour == 0 ? 12 : hour, minute));
    	
	    	if (ampm == Calendar.AM)
	    		periodText.setText("AM");
	    	else
	    		periodText.setText("PM");
            periodText.setVisibility(View.VISIBLE);
    	}
    	
    	dateText.setText(dateString);

    }

	private void refresh() {

	}

    /**
     * Repaints the clock on the UI thread, then sleeps until one second past the next whole
     * minute. For example, at 45 000 ms into a minute it sleeps 60 000 − 45 000 + 1 000 = 16 000
     * ms. It stops once the activity is finishing or the thread is interrupted.
     */
    public class ClockThread extends Thread {
        @Override
        public void run() {
            final Activity activity = MainActivity.this;
            try {
                while (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateClock();
                        }
                    });
                    long now = new Date().getTime();

                    Thread.sleep(60000 - (now % 60000) + 1000);  // Every minute, plus a one-second buffer
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Posts refresh() to the UI thread every 90 ms until the activity is finishing.
     */
    public class RefreshThread extends Thread {
        @Override
        public void run() {
            final Activity activity = MainActivity.this;
            try {
                while (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                    Thread.sleep(90);  // Every 90ms
                }
            } catch (InterruptedException e) {
            }
        }
    }




    /**
     * Closes the lock screen during calls. Both paths broadcast IS_ON, remove the overlay if it is
     * attached and finish the activity.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {
        //Called when the BroadcastReceiver is receiving an Intent broadcast.

        boolean screenOnHandled = false;
        boolean callHandled = false;
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                String callState = "";

                   // getCallState() is 0 (CALL_STATE_IDLE) when no call is ringing or active; it
                   // is turned into a string for the comparison below.
                   callState = String.valueOf(telephonyManager.getCallState());
                   Log.d("state", "Value of state is callState " + callState);

                Log.d("state", "Value of state is intent action" + intent.getAction());


                // When the screen turns on during a ringing or active call, the lock is removed so
                // that the call stays reachable.
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){

                if(!callState.equals("0")) {

                    Intent close = new Intent("com.scanner.lockscreen.IS_ON");
                    sendBroadcast(close);
                    if(lockView.getWindowToken() != null)
                        try{
                            windowManager.removeView(lockView);
                        }catch(IllegalArgumentException e){
                            Log.e("removing vg", "view not found");
                        }
                    finish();

                }



                    // A screen-on intent is also checked for a phone-state extra; if one is
                    // present, isLockOn is set to true before the overlay is removed.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state != null) {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isLockOn", true);
                        editor.commit();

                        Log.d("PHONE RECEIVER", "VALUE OF IsLockON ALERT!!!!!!!!!!!!!!!!!!!!: " + prefs.getBoolean("isLockOn", false));

                        Intent close = new Intent("com.scanner.lockscreen.IS_ON");
                        sendBroadcast(close);
                        if(lockView.getWindowToken() != null)
                            try{
                                windowManager.removeView(lockView);
                            }catch(IllegalArgumentException e){
                                Log.e("removing vg", "view not found");
                            }
                        finish();

                    }
                } else {
                    // Phone-state changes close the lock only when the state is ringing or
                    // off-hook; idle leaves it in place. A missing state extra throws here, and
                    // the outer catch swallows it.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isLockOn", true);
                    editor.commit();

                    Log.d("PHONE RECEIVER", "VALUE OF IsLockON ALERT!!!!!!!!!!!!!!!!!!!!: " + prefs.getBoolean("isLockOn", false));

                    Log.d("PHONE RECEIVER", "PHONE RECEIVER calling, closing activity 11111");
                    Intent close = new Intent("com.scanner.lockscreen.IS_ON");
                    // The "extra" value "YES" tells IS_ON listeners that a call, not the screen
                    // turning on, caused the close.
                    close.putExtra("extra", "YES");
                    sendBroadcast(close);
                        if(lockView.getWindowToken() != null)
                            try{
                                windowManager.removeView(lockView);
                            }catch(IllegalArgumentException e){
                                Log.e("removing vg", "view not found");
                            }

                    finish();
                    }
                }

            } catch (Exception e) {

            }

        }
    }


}
