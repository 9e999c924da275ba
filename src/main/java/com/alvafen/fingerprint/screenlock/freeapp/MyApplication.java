/*
 * Application subclass that, when the process starts, passes itself and a new a_2 to c.a and then
 * keeps itself in the static instance field.
 */
package com.alvafen.fingerprint.screenlock.freeapp;

import a.a.a.a.c;

import android.app.Application;

import com.a.a.a_2;

public class MyApplication extends Application {

	private static MyApplication instance = null;
	
	public boolean enabled = false;
	public boolean ready = false;

	@Override
	public void onCreate() {
		super.onCreate();
		c.a(this, new a_2());
		instance = this;		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
