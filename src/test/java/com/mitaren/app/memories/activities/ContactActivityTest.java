/*
 * Tests ContactActivity's send action against FakeWebService. A valid message is posted, confirmed
 * by a toast and closes the screen. Invalid input, a refusal by the server and an unreachable
 * address each leave the screen open with an error dialog whose text follows the error code. A
 * send in progress survives recreation of the activity, and a send started while the activity is
 * finishing still completes.
 */
package com.mitaren.app.memories.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaren.app.memories.Bootstrap;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.server.FakeWebService;
import com.mitaren.app.memories.webservice.ServiceUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home > Contact, the contact form. */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
	private FakeWebService server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
	}

	/**
	 * Sets the three fields and returns the activity so a call can be chained straight into
	 * sendForError or findViewById.
	 */
	private static ContactActivity fill(ContactActivity contact, String name, String email, String message) {
		((EditText) contact.findViewById(R.id.etName)).setText(name);
		((EditText) contact.findViewById(R.id.etEmail)).setText(email);
		((EditText) contact.findViewById(R.id.etMessage)).setText(message);
		return contact;
	}

	/**
	 * Keeps the latest dialog from before the send, so an earlier error dialog cannot end the
	 * wait. The instanceof check skips dialogs of other kinds.
	 */
	private static String sendForError(ContactActivity contact) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		contact.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		Waits.until("error dialog", () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(contact.isFinishing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void homeContactSendsMessageToastsAndCloses() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_contact_us));
		Intent open = shadowOf(home).getNextStartedActivity();
		final ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
		fill(contact, "Anna Neri", "anna@example.com", "Buongiorno, vorrei informazioni.");
		// The counter shows message length over 1024, and the message is 32 characters long.
		assertEquals("32/1024", ((TextView) contact.findViewById(R.id.txLetterCount)).getText().toString());
		((Spinner) contact.findViewById(R.id.spinnerSubject)).setSelection(2);

		contact.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		Waits.until("screen closed", contact::isFinishing);
		assertEquals(contact.getString(R.string.toast_message_sent), ShadowToast.getTextOfLatestToast());
		Map<String, String> m = server.messages().get(0);
		// Spinner position 2 reaches the server as the subject Assistenza. The four fields are
		// joined so one assertion checks them all.
		assertEquals("Anna Neri|anna@example.com|Assistenza|Buongiorno, vorrei informazioni.",
				m.get("name") + "|" + m.get("email") + "|" + m.get("subject") + "|" + m.get("text"));
	}

	@Test
	public void invalidInputRefusalOrAbsentServiceShowDialogByCode() throws Exception {
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
		String invalid = contact.getString(R.string.dialog_error_message_invalid_paramter);
		// An empty message and an email without an @ are rejected locally, so no /message/ request
		// reaches the server.
		assertEquals(invalid, sendForError(fill(contact, "Anna", "anna@example.com", "")));
		assertEquals(invalid, sendForError(fill(contact, "Anna", "anna-at-example.com", "Ciao")));
		assertTrue(server.requestPaths().stream().noneMatch(p -> p.contains("/message/")));

		// the service refuses a name that is only a slash (sent as a blank)
		assertEquals(invalid, sendForError(fill(contact, "/", "anna@example.com", "Ciao")));
		// A name of "/" passes the local checks and reaches the server, whose refusal maps to the
		// same invalid-parameter text as the local rejection.
		assertTrue(server.requestPaths().stream().anyMatch(p -> p.contains("/message/")));

		// Port 1 on the loopback address is expected to refuse the connection, so the send fails
		// with the I/O error text.
		ServiceUrls.baseUrl = "http://127.0.0.1:1";
		assertEquals(contact.getString(R.string.dialog_error_message_io_exception),
				sendForError(fill(contact, "Anna", "anna@example.com", "Ciao")));
		// The refused and failed sends left no message stored on the server.
		assertTrue(server.messages().isEmpty());
	}

	@Test
	public void sendAcrossRotationOrWhileFinishingNeitherLeaksNorCrashes() throws Exception {
		// This test opens ContactActivity directly instead of through Home, so the initialisation
		// runs here first.
		Bootstrap.initialize(RuntimeEnvironment.getApplication()); // the app id, as Home makes it
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
		((Spinner) fill(controller.get(), "Anna", "anna@example.com", "Ciao").findViewById(R.id.spinnerSubject)).setSelection(2);
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		Dialog progress = ShadowDialog.getLatestDialog();
		// Recreating while the send runs must close the old progress dialog instead of leaving it
		// attached to the destroyed window.
		controller.recreate();
		assertFalse(progress.isShowing());
		// The send started before recreation still completes and shows exactly one toast.
		Waits.until("sent", () -> ShadowToast.shownToastCount() == 1);

		// After recreate, controller.get() returns the new activity with empty fields, so they are
		// filled again.
		ContactActivity contact = fill(controller.get(), "Anna", "anna@example.com", "Ancora");
		((Spinner) contact.findViewById(R.id.spinnerSubject)).setSelection(2);
		// finish is called before sending, so the answer arrives at an activity that is already
		// finishing. It must still toast without crashing, and the server then holds both
		// messages.
		contact.finish();
		contact.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
		Waits.until("sent while finishing", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(2, server.messages().size());
	}
}
