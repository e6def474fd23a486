/*
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer): the engine is not rebuilt here.
 * UnitySendMessage keeps every message in order, for the example and the tests to read, and logs it.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** One call of UnitySendMessage. */
    public static class Message {
        public final String object;
        public final String method;
        public final String message;

        Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }

    private static final List<Message> sMessages = new ArrayList<Message>();

    public static void UnitySendMessage(String object, String method, String message) {
        // This stub delivers nothing to a GameObject, unlike Unity, which calls the method on it.
        Message sent = new Message(object, method, message);
        synchronized (sMessages) {
            sMessages.add(sent);
        }
        Log.i("UnityPlayer", "UnitySendMessage " + sent);
    }

    /** The messages sent so far, oldest first. */
    public static List<Message> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<Message>(sMessages);
        }
    }

    public static void clearMessages() {
        synchronized (sMessages) {
            sMessages.clear();
        }
    }
}
