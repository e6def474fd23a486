package com.meldelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Reads what reached Unity, running the main looper while answers come from other threads. */
public final class UnityMessages {

    /** The payloads sent to Unity under this method so far, oldest first. */
    public static List<JSONObject> sent(String method) throws Exception {
        // Runs every task already posted to the main looper, so answers that other threads hand to
        // the main thread are in the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (UnityPlayer.Message message : UnityPlayer.getMessages()) {
            if (message.method.equals(method)) {
                found.add(new JSONObject(message.message));
            }
        }
        return found;
    }

    /** Waits up to ten seconds for a message under this method and returns the latest one. */
    public static JSONObject await(String method) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> found = sent(method);
            if (!found.isEmpty()) {
                // The latest, since earlier messages under the same method stay in the list until
                // it is cleared.
                return found.get(found.size() - 1);
            }
            Thread.sleep(5);
        }
        fail("Unity got no " + method + " message; it got " + UnityPlayer.getMessages());
        return null;
    }
}
