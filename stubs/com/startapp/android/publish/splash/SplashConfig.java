// Stand-in for the StartApp ad network's splash settings: kept for the caller, shown nowhere.
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme { OCEAN }

	public enum Orientation { PORTRAIT }

	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setAppName(String appName) {
		return this;
	}

	public SplashConfig setLogo(int resId) {
		return this;
	}

	public SplashConfig setOrientation(Orientation orientation) {
		return this;
	}
}
