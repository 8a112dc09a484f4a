package com.zalnovio.app;

import android.app.Application;

import com.zalnovio.app.core.PreferencesWrapper;

/**
 * 
 * The app's start: hands its context to the preferences
 * 
 */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PreferencesWrapper.init(this);
	}
}
