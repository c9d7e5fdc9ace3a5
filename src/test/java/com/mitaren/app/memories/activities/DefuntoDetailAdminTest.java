/*
 * Robolectric tests of the detail screen of one card, driven by a holder of its admin key. Before
 * each test a fake web service is taken from TestApp.fresh(), and the card is written to the local
 * database. open() then stores a key for the card and starts the detail activity. The helpers work
 * the drawer, the text-submission dialog fragments, the tab lists, the confirmation dialogs and
 * the picture-sending activity. Each test checks the screen and also what the fake server stored.
 * Steps within a test depend on server state left by the earlier ones, so their order matters.
 */
package com.mitaren.app.memories.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.dedica.DedicaListFragment;
import com.mitaren.app.memories.database.AdminKeyDao;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;
import com.mitaren.app.memories.webservice.ServiceUrls;
import com.mitaren.app.memories.webservice.WebServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import static com.mitaren.app.memories.server.FakeWebService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The key holder administers a card from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DefuntoDetailAdminTest {
	/**
	 * Fake server handle, read back to check the card fields, dedications, photos and request
	 * paths the app sent.
	 */
	private FakeWebService server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
		// The card must be in the local database before any activity starts so the detail screen
		// for CARD_MARIO has data; its dedication text is what the wrong-key test expects to
		// survive unchanged.
		DefuntoDao.getInstance(RuntimeEnvironment.getApplication()).insertDefunto(CARD_MARIO, 3, AGENCY_ROSSI, false, "Mario",
				"Rossi", 0L, 0L, "", "", "", "", "Sempre nei nostri cuori", "Nato a Milano.", PHOTO_HASH);
	}

	private static DefuntoDetailActivity open(String key) throws Exception {
		// The key is stored before the activity is built, because the first test checks right
		// after opening that the admin drawer is unlocked.
		AdminKeyDao.getInstance(RuntimeEnvironment.getApplication()).addKey(key, CARD_MARIO);
		DefuntoDetailActivity a = Robolectric.buildActivity(DefuntoDetailActivity.class,
				new Intent().putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, CARD_MARIO)).setup().get();
		// Returns only once the info tab's dedication view exists, so callers can read or edit it
		// at once.
		Waits.until("info tab", () -> a.findViewById(R.id.txDedica) != null);
		return a;
	}

	private static String text(View v) {
		// Returns null for a missing view instead of throwing, so polling waits can call it before
		// the view is inflated.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static String message() {
		// Package-private, so other tests in this package can read the text of the most recent
		// dialog.
		return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
	}

	private static void waitSnackbar(Activity a, int text) throws Exception {
		// The comparison stays false while no snackbar is shown, because text() gives null for the
		// missing view.
		Waits.until("snackbar", () -> a.getString(text).equals(text(a.findViewById(android.support.design.R.id.snackbar_text))));
	}

	private static int width(View image) {
		// Bitmap width tells pictures apart: the rotated upload is 24 wide and the original cover
		// is 32 wide.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	private static void drawer(DefuntoDetailActivity a, int item) {
		((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
	}

	/** Types into the text dialog shown under tag (null: keeps its text) and submits it. */
	private static void submitText(DefuntoDetailActivity a, String tag, String value) {
		// Idling the main looper commits the pending transaction that shows the dialog, so the
		// lookup by tag finds it.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
		if (value != null) ((EditText) dialog.findViewById(R.id.fr_txTextToSubmit)).setText(value);
		dialog.findViewById(R.id.fr_btSubmit).performClick();
	}

	/** Selects the tab, waits for its list to hold n rows and lays it out so rows can be clicked. */
	private static RecyclerView tab(DefuntoDetailActivity a, int index, int listId, int n) throws Exception {
		((TabLayout) a.findViewById(R.id.tabs)).getTabAt(index).select();
		// The list fills asynchronously, so this polls until the adapter reports exactly n rows.
		Waits.until("tab " + index + " with " + n + " rows", () -> {
			RecyclerView rv = a.findViewById(listId);
			return rv != null && rv.getAdapter().getItemCount() == n;
		});
		RecyclerView rv = a.findViewById(listId);
		// A fixed 1000 by 4000 layout creates view holders for the rows, so row() can find them by
		// position.
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 4000);
		return rv;
	}

	private static View row(RecyclerView rv, int i, int view) {
		// Throws if the row has no view holder, so the list must first be laid out through tab().
		return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(view);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the positive button run before the caller checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drawer > send a picture: send without image, pick, rotate, caption, send; the result goes back to the detail. */
	private static PickAndSendPictureActivity sendPicture(DefuntoDetailActivity a, String caption, boolean main) throws Exception {
		drawer(a, R.id.nav_defunto_admin_send_picture);
		// The start intent is kept so the picker's result can be delivered back to the detail
		// activity at the end.
		Intent start = shadowOf(a).getNextStartedActivityForResult().intent;
		PickAndSendPictureActivity p = Robolectric.buildActivity(PickAndSendPictureActivity.class, start).setup().get();
		// Sending before any image is picked must only raise the missing-bitmap alert.
		shadowOf(p).clickMenuItem(R.id.action_send);
		assertEquals(p.getString(R.string.dialog_alert_pick_image_missing_bitmap), message());
		p.findViewById(R.id.btPickImage).performClick();
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ShadowBitmapFactory.provideWidthAndHeightHints(uri, 32, 24); // the shadowed MediaStore getBitmap makes one of this size
		// The content URI comes back as the gallery result, and the hint set on it makes the
		// loaded bitmap 32 by 24.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// Rotating right swaps the sides, so the 32 by 24 picture becomes 24 wide, as asserted
		// next.
		p.findViewById(R.id.btRotateRight).performClick();
		assertEquals(24, width(p.findViewById(R.id.imgPickedView)));
		((EditText) p.findViewById(R.id.etDidascalia)).setText(caption);
		// The counter shows the caption length over the 255 limit, for example "12/255" for "Mario
		// e Anna".
		assertEquals(caption.length() + "/255", text(p.findViewById(R.id.txLetterCount)));
		// The in-lapide checkbox is ticked only when the picture should become the card's cover.
		if (main) p.findViewById(R.id.cbInLapide).performClick();
		shadowOf(p).clickMenuItem(R.id.action_send);
		p.getSupportFragmentManager().executePendingTransactions();
		// While the upload runs, a dialog fragment tagged "dialog" is showing.
		assertTrue(((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
		// The picker finishes itself once the server has answered.
		Waits.until("upload answered", p::isFinishing);
		// The picker's result code and data are handed to the detail activity as the answer to its
		// start intent.
		shadowOf(a).receiveResult(start, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return p;
	}

	@Test
	public void holderEditsDedicationAndBiography() throws Exception {
		DefuntoDetailActivity a = open(ADMIN_KEY);
		// For a key holder the drawer is unlocked.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(a.findViewById(R.id.nav_view)));
		drawer(a, R.id.nav_defunto_admin_edit_dedication);
		submitText(a, "dialog", "Per sempre / con noi");
		Waits.until("info dedica", () -> "Per sempre / con noi".equals(text(a.findViewById(R.id.txDedica))));
		// The server stores the dedication text exactly as typed.
		assertEquals("Per sempre / con noi", server.card(CARD_MARIO).get("dedica").getAsString());

		drawer(a, R.id.nav_defunto_admin_edit_info);
		submitText(a, "dialog", "==Vita\nFalegname.");
		// The screen renders the "==Vita" markup as the heading "Vita", and every block is
		// followed by a blank line; the server keeps the raw markup.
		Waits.until("info biografia", () -> "Vita\n\nFalegname.\n\n".equals(text(a.findViewById(R.id.txBiografia))));
		assertEquals("==Vita\nFalegname.", server.card(CARD_MARIO).get("biografia").getAsString());
	}

	@Test
	public void holderApprovesDiscardsAndDeletesDedications() throws Exception {
		// A dedication from another app, added on the server before opening, shows up as the
		// newest, unapproved row.
		WebServiceClient.addDedica(CARD_MARIO, "another-app", "Carla", "Ciao nonno");
		DefuntoDetailActivity a = open(ADMIN_KEY);
		RecyclerView rv = tab(a, 1, R.id.recycler_view, 3); // newest first: Carla, Anna, Luigi (approved)
		assertEquals("Anna", text(row(rv, 1, R.id.txDedicaAutore)));
		// The already approved row hides its admin buttons.
		assertEquals(View.GONE, row(rv, 2, R.id.adminSection).getVisibility());
		row(rv, 1, R.id.btApprove).performClick();
		waitSnackbar(a, R.string.snackbar_approved_dedica);
		// Anna's dedication is the server's second entry, and approving it sets its approvato
		// flag.
		assertTrue(server.dedications(CARD_MARIO).get(1).get("approvato").getAsBoolean());
		// After the list reloads, Anna's row hides its admin section like any approved one.
		assertEquals(View.GONE, row(tab(a, 1, R.id.recycler_view, 3), 1, R.id.adminSection).getVisibility());

		row(rv, 0, R.id.btDiscard).performClick();
		// Carla's dedication is discarded only after confirmation, leaving two rows.
		confirm();
		// Luigi's is deleted, though a reload puts a newer one first before the confirmation
		row(tab(a, 1, R.id.recycler_view, 2), 1, R.id.btDeleteDedica).performClick();
		// A dedication added on the server and a reload push Luigi's row from index 1 to 2 while
		// the delete confirmation is still open.
		WebServiceClient.addDedica(CARD_MARIO, "third-app", "Paolo", "Riposa");
		((DedicaListFragment) a.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DedicaListFragment).findFirst().get()).loadDedicas();
		tab(a, 1, R.id.recycler_view, 3);
		// Confirming after the reload still removes Luigi's dedication, not the row now at index
		// 1.
		confirm();
		RecyclerView left = tab(a, 1, R.id.recycler_view, 2);
		assertEquals("Paolo", text(row(left, 0, R.id.txDedicaAutore)));
		// Paolo and Anna remain, so the deletion followed the dedication picked, not its position.
		assertEquals("Anna", text(row(left, 1, R.id.txDedicaAutore)));
		assertEquals(2, server.dedications(CARD_MARIO).size());
	}

	@Test
	public void holderSendsACoverPictureThenEditsSetsMainAndDeletesInThePictureDialog() throws Exception {
		DefuntoDetailActivity a = open(ADMIN_KEY);
		// Sends the picture marked for the cover, so the card's cover hash must change.
		sendPicture(a, "Mario e Anna", true);
		// The new photo is the server's second entry, after the one already on the card.
		JsonObject sent = server.photos(CARD_MARIO).get(1);
		assertEquals("Mario e Anna", sent.get("nome").getAsString());
		assertEquals(24, sent.get("width").getAsInt());
		// The card's fotoHash now points to the uploaded photo.
		assertEquals(sent.get("hash").getAsString(), server.card(CARD_MARIO).get("fotoHash").getAsString());
		waitSnackbar(a, R.string.snackbar_uploaded_picture);
		// After the upload the pager moves to the pictures tab, index 2.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.defunto_detail_pager)).getCurrentItem());
		RecyclerView rv = tab(a, 2, R.id.rVdefuntoPictures, 2);
		// The toolbar cover reloads with the new 24-wide picture.
		Waits.until("cover reloaded", () -> width(a.findViewById(R.id.imgDefuntoToolbar)) == 24);

		// Row 0 is the original photo, captioned "Mario al mare".
		row(rv, 0, R.id.imgCellDefunto).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = a.getSupportFragmentManager().findFragmentByTag("SHOW_PICTURE_DIALOG").getView();
		// The caption is read only once loading ends and the progress bar is gone.
		Waits.until("picture shown", () -> dialog.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("Mario al mare", text(dialog.findViewById(R.id.tvCaption)));
		dialog.findViewById(R.id.editButton).performClick();
		// The caption edit is a text dialog tagged "dialogTWS", opened from the picture dialog.
		submitText(a, "dialogTWS", "Al mare");
		Waits.until("caption shown", () -> "Al mare".equals(text(dialog.findViewById(R.id.tvCaption))));
		assertEquals("Al mare", server.photos(CARD_MARIO).get(0).get("nome").getAsString());
		dialog.findViewById(R.id.editButton).performClick();
		submitText(a, "dialogTWS", null); // the edit opens with the new caption, sent as it is
		// Counting the requests whose path contains "/caption/" shows that an unchanged caption is
		// still sent a second time.
		Waits.until("caption sent again", () -> server.requestPaths().stream().filter(p -> p.contains("/caption/")).count() == 2);
		assertEquals("Al mare", server.photos(CARD_MARIO).get(0).get("nome").getAsString());

		// Marking the original picture as main brings back the 32-wide cover and its PHOTO_HASH.
		dialog.findViewById(R.id.toggleMain).performClick();
		Waits.until("cover reloaded", () -> width(a.findViewById(R.id.imgDefuntoToolbar)) == 32);
		assertEquals(PHOTO_HASH, server.card(CARD_MARIO).get("fotoHash").getAsString());

		dialog.findViewById(R.id.deleteButton).performClick();
		// After the confirmed delete, only the uploaded photo is left and the picture dialog is
		// gone.
		confirm();
		tab(a, 2, R.id.rVdefuntoPictures, 1);
		assertEquals(sent, server.photos(CARD_MARIO).get(0));
		assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("SHOW_PICTURE_DIALOG"));
	}

	@Test
	public void wrongKeyChangesNothingAndShowsTheError() throws Exception {
		// This key is not known to the fake server, so every admin call is refused.
		DefuntoDetailActivity a = open("ffffffffffffffffffffffffffffffff");
		drawer(a, R.id.nav_defunto_admin_edit_dedication);
		submitText(a, "dialog", "Altro");
		// A refused edit shows the error snackbar, and the dedication stays the same on the server
		// and on screen.
		waitSnackbar(a, R.string.snackbar_edit_dedica_lapide_error_not_executed);
		assertEquals("Sempre nei nostri cuori", server.card(CARD_MARIO).get("dedica").getAsString());
		assertEquals("Sempre nei nostri cuori", text(a.findViewById(R.id.txDedica)));

		// A refused upload returns result code 226 with the not-authorized alert, and the server
		// still holds one photo.
		assertEquals(226, shadowOf(sendPicture(a, "No", false)).getResultCode());
		assertEquals(a.getString(R.string.alert_dialog_error_message_not_authorized_image_uploading), message());
		assertEquals(1, server.photos(CARD_MARIO).size());

		// an empty reply or one that is not JSON is an error: upload, biography
		String[] reply = new String[1];
		// Port 0 binds any free local port, read back below to build the base URL.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			// The request body is drained before the reply is written.
			exchange.getRequestBody().readAllBytes();
			// A length of 0 makes the server send the body chunked, of any size, including empty.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(reply[0].getBytes());
			exchange.close();
		});
		other.start();
		// Every later service call goes to this local server, not the fake web service.
		ServiceUrls.baseUrl = "http://127.0.0.1:" + other.getAddress().getPort();
		for (String body : new String[]{"", "<html>Errore</html>"}) {
			reply[0] = body;
			// Both the empty body and the HTML body make the upload end with result code 225.
			assertEquals(225, shadowOf(sendPicture(a, "No", false)).getResultCode());
		}
		drawer(a, R.id.nav_defunto_admin_edit_info);
		submitText(a, "dialog", "Altro");
		waitSnackbar(a, R.string.snackbar_edit_biografia_error_not_executed);
		// A delay of 0 stops the server at once.
		other.stop(0);
	}
}
