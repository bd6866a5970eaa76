package com.miravex.cumo.android.rmv.communication;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated token and subscribe to the topics again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Registration runs again in the IntentService, which fetches the token and subscribes to
        // every topic again.
        startService(intent);
    }
}
