// Stand-in for the StartApp ad network's splash callback: told when the splash screen is gone.
package com.startapp.android.publish.splash;

public interface SplashHideListener {

	void splashHidden();
}
