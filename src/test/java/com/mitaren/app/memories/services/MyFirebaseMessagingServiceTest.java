/*
 * Sends a raw push broadcast with the RECEIVE action and waits for the Firebase messaging event it
 * leads to. It then runs MyFirebaseMessagingService on that intent and compares the lines logged
 * under the tag MyFirebaseMessagingServ. A full push yields three lines, while one with only a
 * sender and a message id yields just the sender line.
 */
package com.mitaren.app.memories.services;

import android.app.Application;
import android.content.Intent;

import com.mitaren.app.memories.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push broadcast reaches the messaging service, which logs sender, data payload and notification body. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	@Test
	public void pushBroadcastIsLoggedAndAMessageWithoutNotificationIsTaken() throws Exception {
		// Only defunto is expected in the data payload; the from, google.* and gcm.* extras are
		// read by the messaging library as sender, id and notification fields.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "12345").putExtra("google.message_id", "m1").putExtra("defunto", "d1")
				.putExtra("gcm.n.e", "1").putExtra("gcm.notification.body", "Nuova dedica");
		deliver(push, 3);
		assertEquals("[From: 12345, Message data payload: {defunto=d1}, Message Notification Body: Nuova dedica]", logs().toString());

		ShadowLog.clear();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "12345").putExtra("google.message_id", "m2"), 1);
		assertEquals("[From: 12345]", logs().toString());
	}

	private static void deliver(Intent push, int lines) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(push.setPackage(app.getPackageName()));
		// A one-slot array lets the lambda keep the messaging intent across polls, since other
		// started services may come first and are skipped.
		Intent[] event = new Intent[1];
		Waits.until("messaging event", () -> {
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && "com.google.firebase.MESSAGING_EVENT".equals(started.getAction())) {
				event[0] = started;
			}
			return event[0] != null;
		});
		assertEquals(MyFirebaseMessagingService.class.getName(), event[0].getComponent().getClassName());
		Robolectric.buildService(MyFirebaseMessagingService.class, event[0]).create().startCommand(0, 1);
		Waits.until("log lines", () -> logs().size() == lines);
	}

	private static List<String> logs() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMessagingServ")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
