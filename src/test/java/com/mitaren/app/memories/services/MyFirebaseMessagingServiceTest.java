package com.mitaren.app.memories.services;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J16: a push message is logged (sender, data payload, notification body). */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	@Test
	public void logsSenderDataAndBodyAndTakesAMessageWithoutNotification() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		Bundle push = new Bundle();
		push.putString("from", "12345");
		push.putString("defunto", "d1");
		push.putString("gcm.n.e", "1");
		push.putString("gcm.notification.body", "Nuova dedica");
		service.onMessageReceived(new RemoteMessage(push));
		assertEquals("[From: 12345, Message data payload: {defunto=d1}, Message Notification Body: Nuova dedica]", logs().toString());

		ShadowLog.clear();
		Bundle dataOnly = new Bundle();
		dataOnly.putString("from", "12345");
		service.onMessageReceived(new RemoteMessage(dataOnly));
		assertEquals("[From: 12345]", logs().toString());
	}

	private static List<String> logs() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMessagingServ")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
