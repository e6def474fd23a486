package com.meldelix.economy.unity;

import android.app.Application;

import com.meldelix.economy.MeldelixEconomy;

/**
 * Application subclass that registers MeldelixEconomy against Google Play when the process starts.
 */
public class MeldelixEconomyGooglePlayApplication extends Application {

	@Override
	public void onCreate() {
		MeldelixEconomy.registerForGooglePlay(this);
	}
}
