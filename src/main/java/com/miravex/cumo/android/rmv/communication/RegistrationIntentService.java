package com.miravex.cumo.android.rmv.communication;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Topics
     */
    public static final String[] topics = {"global"};

    public final void ensureReady() {
        // No readiness checks are performed.
    }

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            // Any exception here, including from subscribeTopics, is caught below; token stays
            // null only if fetching it failed.
            token = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

            ensureReady();

            // Subscribe to topic channels
            subscribeTopics(token);

        } catch (Exception e) {
            // Registration and subscription failures are ignored.
        }
        // Notify register completed
        Intent registrationComplete = new Intent("gcm-reg-complete");
        // The completion broadcast is always sent. A missing gcm.token extra means no token was
        // obtained, but the extra is still set when only subscribing failed.
        if(token != null) {
            registrationComplete.putExtra("gcm.token", token);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

    /**
     * Subscribe to the GCM topics defined in {@link #topics}.
     *
     * @param token GCM token
     * @throws IOException if the subscription fails
     */
    public final void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            // With topics = {"global"} this gives "/topics/global", which must match GcmPubSub's topic pattern.
            String topicName = "/topics/" + topic;
            // An empty token throws on the first topic, before any subscription is made.
            pubSub.subscribe(token, topicName, null);
        }
    }
}
