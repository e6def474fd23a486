/*
 * Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not served by a registry): an
 * IntentService that hands registration, registration-error, unregistration and message intents
 * to its four callbacks, keeping the registration id for ADM.getRegistrationId.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(ADM.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(ADM.EXTRA_UNREGISTERED);
            String registrationId = intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID);
            if (error != null) {
                onRegistrationError(error);
            } else if (unregistered != null) {
                getSharedPreferences(ADM.PREFS, Context.MODE_PRIVATE).edit().remove(ADM.EXTRA_REGISTRATION_ID).commit();
                onUnregistered(unregistered);
            } else if (registrationId != null) {
                getSharedPreferences(ADM.PREFS, Context.MODE_PRIVATE).edit().putString(ADM.EXTRA_REGISTRATION_ID, registrationId).commit();
                onRegistered(registrationId);
            }
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
