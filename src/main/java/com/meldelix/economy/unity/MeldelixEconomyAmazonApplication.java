package com.meldelix.economy.unity;

import android.app.Application;

import com.meldelix.economy.MeldelixEconomy;

/**
 * Application subclass that registers MeldelixEconomy against Amazon when the process starts.
 */
public class MeldelixEconomyAmazonApplication extends Application {

	@Override
	public void onCreate() {
		MeldelixEconomy.registerForAmazon(this);
	}
}
