/*
 * Logs the sender, any data payload and any notification body of each incoming Firebase Cloud
 * Message, without showing anything to the user.
 */
package com.mitaren.app.memories.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMessagingServ", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0)
            Log.d("MyFirebaseMessagingServ", "Message data payload: " + remoteMessage.getData());

        // getNotification is null for data-only messages, so the body is read only after this
        // check.
        if (remoteMessage.getNotification() != null)
            Log.d("MyFirebaseMessagingServ",
                  "Message Notification Body: "
                   + remoteMessage.getNotification().getBody());

    }
}
