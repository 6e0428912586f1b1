/*
 * Application class that creates the shared ResourceTaker at startup, applies its stored language
 * to the base resources, and re-imposes that language on every configuration change.
 */
package com.evnevo.uacinemaapps;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

public class MainApplication extends Application {

	/**
	 * Shared ResourceTaker, null until onCreate runs.
	 */
	public ResourceTaker rat = null;

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public void onCreate() {

		rat = ResourceTaker.getInstance(this);
		rat.fixCurrentLanguage(getBaseContext().getResources());

	}

	// Keeps the app's chosen locale when the configuration changes
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting both the incoming locale and the JVM default keeps resources in the app's
		// language rather than the system's.
		newConfig.locale = rat.getCurrentLocale();
		Locale.setDefault(rat.getCurrentLocale());
		getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
