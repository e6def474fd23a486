package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;

import com.meldelix.economy.unity.MeldelixEconomyActivity;

/**
 * The game's Unity activity. Purchase results reach MeldelixEconomy through its parent; push and
 * local notifications open it, and it keeps the latest intent for the game's scripts to read.
 */
public class MeldelixUnityActivity extends MeldelixEconomyActivity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the notification's intent rather than the one the activity was
		// first started with.
		setIntent(intent);
	}
}
