/*
 * Drives the dedication dialog on the Dediche tab of DefuntoDetailActivity. setUp calls
 * TestApp.fresh and writes an APP_ID that the sent dedication must carry as appKey. openDediche
 * stores a card and opens its detail on the second pager page. openAddDialog taps the fab and
 * returns the dialog of the fragment tagged "dialog", and send fills it, taps send and returns the
 * text of the next AlertDialog. The first test checks local validation and the stored request. The
 * second checks the admin flow and the message shown for each result code.
 */
package com.mitaren.app.memories.activities.dedica;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.data.response.DedicaResponse;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.mitaren.app.memories.server.FakeWebService.CARD_MARIA;
import static com.mitaren.app.memories.server.FakeWebService.CARD_MARIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The Dediche tab's button opens the dialog that sends a dedication; the answer shows a dialog. */
@RunWith(RobolectricTestRunner.class)
public class DedicaAddFragmentTest {
	/**
	 * Returned by TestApp.fresh, and queried for the dedications it has stored for a card.
	 */
	private FakeWebService server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the APP_ID is in the preference file before any activity
		// reads it.
		app.getSharedPreferences("com.mitaren.memories.PREFERENCE_FILE", Context.MODE_PRIVATE).edit().putString("APP_ID", "app-j8").commit();
	}

	/** Stores the card as a tap on it would, opens its detail on the Dediche tab. */
	private DefuntoDetailActivity openDediche(String id, String nome) throws Exception {
		DefuntoDao.getInstance(app).insertDefunto(id, 1, FakeWebService.AGENCY_ROSSI, false, nome, "Rossi",
				0L, 0L, "Milano", "MI", "Milano", "MI", "", "", "");
		Intent intent = new Intent().putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, id);
		DefuntoDetailActivity detail = Robolectric.buildActivity(DefuntoDetailActivity.class, intent).setup().visible().get();
		((ViewPager) detail.findViewById(R.id.defunto_detail_pager)).setCurrentItem(1);
		// Pager page 1 is the Dediche tab, and the wait gives its fragment time to build the view
		// holding the fab.
		Waits.until("Dediche tab", () -> detail.findViewById(R.id.fabNewDedica) != null);
		return detail;
	}

	private static Dialog openAddDialog(DefuntoDetailActivity detail) throws Exception {
		detail.findViewById(R.id.fabNewDedica).performClick();
		// The instanceof test is also false while no fragment has the tag, so the wait covers the
		// fragment not being added yet.
		Waits.until("add dialog", () -> detail.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DedicaAddFragment);
		// The dialog stays open after each send, so the first test uses one dialog for three
		// sends.
		return ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static String send(Dialog add, String author, String text) throws Exception {
		((EditText) add.findViewById(R.id.etAuthor)).setText(author);
		((EditText) add.findViewById(R.id.etDedicaText)).setText(text);
		// The dialog shown before the tap is remembered, so the wait below succeeds only on a new
		// AlertDialog and never on an earlier answer.
		Dialog before = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.btSend).performClick();
		Waits.until("answer dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog answer = ShadowDialog.getLatestDialog();
		String message = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
		// Dismissed before returning, so the next send starts with no answer dialog showing.
		answer.dismiss();
		return message;
	}

	@Test
	public void dedicationIsCheckedSentAndConfirmed() throws Exception {
		DefuntoDetailActivity detail = openDediche(CARD_MARIA, "Maria");
		Dialog add = openAddDialog(detail);
		String invalid = detail.getString(R.string.dialog_add_dedica_parameter_error_message);
		// A two-letter author here, and an empty text below, each get the invalid-parameters
		// message.
		assertEquals(invalid, send(add, "Lu", "Ciao nonna"));
		// The counter shows the length of "Ciao nonna", 10 characters, out of 1024.
		assertEquals("10/1024", ((TextView) add.findViewById(R.id.txLetterCount)).getText().toString());
		assertEquals(invalid, send(add, "Luisa", ""));
		// One dedication was already stored before these sends, so a count of 1 means neither
		// rejected send reached the server.
		assertEquals(1, server.dedications(CARD_MARIA).size());

		assertEquals(detail.getString(R.string.dialog_dedica_added_message), send(add, "Luisa", "Ciao nonna"));
		List<JsonObject> stored = server.dedications(CARD_MARIA);
		// The last stored dedication is the one just sent.
		JsonObject sent = stored.get(stored.size() - 1);
		assertEquals("Luisa", sent.get("autore").getAsString());
		assertEquals("app-j8", sent.get("appKey").getAsString());
		// A dedication sent with the app's key is stored as not approved.
		assertFalse(sent.get("approvato").getAsBoolean());
	}

	@Test
	public void answersShowTheMessageForTheirCodeAndTheAdminsListIsReloaded() throws Exception {
		// Registering the admin key for CARD_MARIO before opening the detail gives the admin view.
		// That view lists 2 dedications, shows the admin message after a send and reloads to 3.
		AdminKeyDao.getInstance(app).addKey(FakeWebService.ADMIN_KEY, CARD_MARIO);
		DefuntoDetailActivity detail = openDediche(CARD_MARIO, "Mario");
		RecyclerView list = detail.findViewById(R.id.recycler_view);
		Waits.until("admin list", () -> list.getAdapter().getItemCount() == 2);
		assertEquals(detail.getString(R.string.dialog_dedica_admin_added_messaggio), send(openAddDialog(detail), "Luisa", "Ciao nonno"));
		Waits.until("reloaded list", () -> list.getAdapter().getItemCount() == 3);

		// Each row pairs a result code with the message expected for it. IOException and
		// JsonSyntaxException share the server-unreachable text.
		String[][] codes = {
				{"InvalidParameter", detail.getString(R.string.dialog_add_dedica_result_error_parameters_missing)},
				{"IOException", detail.getString(R.string.dialog_response_error_server_unreachable)},
				{"JsonSyntaxException", detail.getString(R.string.dialog_response_error_server_unreachable)},
				{"NotFound", detail.getString(R.string.dialog_response_error_undisclosed_error)},
				{"NotAuthorized", detail.getString(R.string.dialog_response_error_not_authorized)},
				{"TooManyRequests", detail.getString(R.string.dialog_response_error_too_many_dedications)},
		};
		for (String[] code : codes) {
			// Responses go straight into onDedicaAdded without a server round trip, so codes the
			// server would not send can be tested too.
			detail.onDedicaAdded(new DedicaResponse(code[0], true, null));
			Dialog shown = ShadowDialog.getLatestDialog();
			// The code is the assertion message, so a failure names the row.
			assertEquals(code[0], code[1], ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
			shown.dismiss();
		}
	}
}
