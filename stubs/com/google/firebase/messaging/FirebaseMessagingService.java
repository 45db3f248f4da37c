// Stand-in for Firebase Cloud Messaging's service (its servers and Play services cannot be had
// here). Called members only: messages are delivered by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Null here; the real service returns its own binder.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
