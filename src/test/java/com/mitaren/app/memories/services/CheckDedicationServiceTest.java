/*
 * Boot and bootstrap broadcasts must start CheckDedicationService, and once it has run, dedication
 * nodes pushed into the in-memory Firebase tree under dediche/<card> decide which notifications
 * appear. setUp gives Mario's card an admin key and a stored record named Mario Rossi, the name
 * the notification must show. Each test then writes nodes and uses Waits.until to let the
 * deliveries arrive before checking the notification manager's shadow.
 */
package com.mitaren.app.memories.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot or bootstrap -> BootReceiver -> StartCheckDedicationServiceReceiver -> CheckDedicationService. */
@RunWith(RobolectricTestRunner.class)
public class CheckDedicationServiceTest {
	private static final String MARIA_KEY = "fedcba9876543210fedcba9876543210";
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// CARD_GIUSEPPE never gets a key, and the second test expects its fresh dedication to post
		// nothing.
		AdminKeyDao.getInstance(app).addKey(FakeWebService.ADMIN_KEY, FakeWebService.CARD_MARIO);
		DefuntoDao.getInstance(app).insertDefunto(FakeWebService.CARD_MARIO, 1, null, false, "Mario", "Rossi",
				null, null, null, null, null, null, null, null, null);
	}

	@Test
	public void bootStartsServiceThatNotifiesNewUnapprovedDedication() throws Exception {
		// Both the system boot action and the app's own bootstrap action must start the service;
		// getNextStartedService takes the entry off, so each round sees only its own start.
		for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "com.mitaren.memories.intent.action.BOOTSTRAP_COMPLETED"}) {
			app.sendBroadcast(new Intent(action));
			Waits.until("service started on " + action, () -> shadowOf(app).peekNextStartedService() != null);
			assertEquals(CheckDedicationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
		// The check itself is run directly with handleIntent, before any dedication is written.
		Robolectric.buildIntentService(CheckDedicationService.class, new Intent(app, CheckDedicationService.class)).create().handleIntent();

		// Unapproved and timestamped now: the one case expected to notify.
		dedication(FakeWebService.CARD_MARIO, false, System.currentTimeMillis());
		Waits.until("notification", () -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Ricordi", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Mario Rossi", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
		// Tapping the notification must open the detail screen of the dedication's card.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DefuntoDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(FakeWebService.CARD_MARIO, open.getStringExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA));

		// the next check in this process does not post that dedication again
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Robolectric.buildIntentService(CheckDedicationService.class, new Intent(app, CheckDedicationService.class)).create().handleIntent();
		// The condition is true at once; the call only passes through Waits.until before the zero
		// count is checked.
		Waits.until("deliveries", () -> true);
		assertEquals(0, notifications.size());
	}

	@Test
	public void approvedOrOldDedicationsPostNothingAndEveryKeyHasItsOwnNotification() throws Exception {
		AdminKeyDao.getInstance(app).addKey(MARIA_KEY, FakeWebService.CARD_MARIA);
		Robolectric.buildIntentService(CheckDedicationService.class, new Intent(app, CheckDedicationService.class)).create().handleIntent();

		// Approved, dated 1000 ms after the epoch, or for a card without a key: none of these
		// three may post.
		dedication(FakeWebService.CARD_MARIO, true, System.currentTimeMillis());
		dedication(FakeWebService.CARD_MARIO, false, 1000L);
		dedication(FakeWebService.CARD_GIUSEPPE, false, System.currentTimeMillis());
		Waits.until("deliveries", () -> true);
		assertEquals(0, notifications.size());

		// One fresh unapproved dedication for each keyed card must give two notifications, told
		// apart by the card id in their open intent.
		dedication(FakeWebService.CARD_MARIO, false, System.currentTimeMillis());
		dedication(FakeWebService.CARD_MARIA, false, System.currentTimeMillis());
		Waits.until("two notifications", () -> notifications.size() == 2);
		Map<String, String> cardByNotification = new HashMap<>();
		for (Notification n : notifications.getAllNotifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			cardByNotification.put(open.getStringExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA),
					n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
		}
		assertEquals("Mario Rossi", cardByNotification.get(FakeWebService.CARD_MARIO));
		// Maria's card was never stored in DefuntoDao, so only the presence of its notification is
		// checked, not its text.
		assertTrue(cardByNotification.containsKey(FakeWebService.CARD_MARIA));
	}

	/** A dedication node as the web service writes it (its date travels as `timestamp`, no numeric `data`). */
	private static void dedication(String cardId, boolean approved, long timestamp) {
		// push() gives each node its own key, so repeated calls under one card never overwrite
		// each other.
		Map<String, Object> d = new HashMap<>();
		d.put("defuntoId", cardId);
		d.put("autore", "Anna");
		d.put("testo", "Ciao");
		d.put("approvato", approved);
		d.put("timestamp", timestamp);
		FirebaseDatabase.getInstance().getReference("dediche/" + cardId).push().setValue(d);
	}
}
