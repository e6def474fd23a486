package com.meldelix.economy.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.economy.MeldelixEconomy;

/**
 * Forwards activity results to MeldelixEconomy first, so purchase flows started from a Unity activity
 * get their results.
 */
public class MeldelixEconomyActivity extends UnityPlayerActivity {

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results MeldelixEconomy does not claim reach the Unity player.
		if (!MeldelixEconomy.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
