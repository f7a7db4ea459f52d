// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage), which no registry here serves.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message: its data payload as string pairs.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    /** Every string extra of the bundle becomes a data entry. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Every string extra is kept; the real getData leaves out reserved keys such as
                // from.
                if (value instanceof String)
                    map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
