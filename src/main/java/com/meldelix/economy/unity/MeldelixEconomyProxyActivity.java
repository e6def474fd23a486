package com.meldelix.economy.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerProxyActivity;
import com.meldelix.economy.MeldelixEconomy;

/**
 * Proxy-activity variant that routes activity results through MeldelixEconomy before Unity sees them.
 */
public class MeldelixEconomyProxyActivity extends UnityPlayerProxyActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called for its effect only, so the singleton exists before results are handled; the
		// return value is ignored.
		MeldelixEconomy.getInstance();
		if (!MeldelixEconomy.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
