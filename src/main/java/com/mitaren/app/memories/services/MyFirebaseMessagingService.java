package com.mitaren.app.memories.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Only logs each incoming message. It shows no notification and keeps nothing, so receiving a
 * message has no other effect here.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMessagingServ", "From: " + remoteMessage.a());

        if (remoteMessage.b().size() > 0)
            Log.d("MyFirebaseMessagingServ", "Message data payload: " + remoteMessage.b());

        if (remoteMessage.c() != null)
            Log.d("MyFirebaseMessagingServ",
                  "Message Notification Body: "
                   + remoteMessage.c().a());

    }
}
