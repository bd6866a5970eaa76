/*
 * Stand-in for GCM topic subscriptions of Google Play services, which no registry serves: a
 * subscription of a registration token to a topic is kept as the token InstanceID issues for that
 * pair.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.regex.Pattern;

public class GcmPubSub {
    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]+");

    private final InstanceID instanceId;

    private GcmPubSub(Context context) {
        this.instanceId = InstanceID.getInstance(context);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Subscribes the app instance of registrationToken to topic ("/topics/name"). */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid appInstanceToken: " + registrationToken);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Bundle options = extras == null ? new Bundle() : extras;
        options.putString("gcm.topic", topic);
        instanceId.getToken(registrationToken, topic, options);
    }
}
