/*
 * Stand-in for Unity's UnityPlayerProxyActivity: the engine is not rebuilt here, so this is a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
