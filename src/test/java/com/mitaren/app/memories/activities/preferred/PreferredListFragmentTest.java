/*
 * Tests favourites stored through DefuntoDao and shown under Home > Favourites. One test stores a
 * card from a result's heart, checks the list order, removes a card after a confirmation and
 * checks the heart state after a restart. Another checks which stored cards are reloaded from the
 * server by version, and the last checks the chooser intent sent by a card's share icon. row and
 * adapter read the recycler_view of whichever fragment Home shows.
 */
package com.mitaren.app.memories.activities.preferred;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.Views;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.HomeActivity;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.mitaren.app.memories.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites (from a result's heart to Home > Favourites) and sharing a card. */
@RunWith(RobolectricTestRunner.class)
public class PreferredListFragmentTest {
	/**
	 * Death time stored for Giuseppe. The test expects his card above Mario's in the favourites
	 * list.
	 */
	private static final long DIED_2020 = 1609372800000L;
	private FakeWebService server;
	private DefuntoDao dao;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		dao = DefuntoDao.getInstance(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(HomeActivity.class).setup().visible();
		home = controller.get();
	}

	@Test
	public void heartStoresTheCardListsNewestDeathFirstUpdatesAndRemoves() throws Exception {
		store(FakeWebService.CARD_GIUSEPPE, 0, "Giuseppe", "Verdi", DIED_2020); // server has version 1
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_find));
		Waits.until("find form", () -> home.findViewById(R.id.btFind) != null);
		((EditText) home.findViewById(R.id.etFindNome)).setText("Mario");
		home.findViewById(R.id.btFind).performClick();
		Waits.until("result", () -> row(0) != null);
		// The server's card is changed after the search but before the heart tap, and the stored
		// favourite shows "Dal server". The favourite is therefore taken from the server at tap
		// time, not from the result row.
		server.card(FakeWebService.CARD_MARIO).addProperty("dedica", "Dal server");
		row(0).findViewById(R.id.imgFavourite).performClick();

		// Tapping the heart switches Home to the favourites fragment, and the wait also needs
		// Giuseppe's reloaded dedica.
		Waits.until("favourites, updated", () -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof PreferredListFragment
				&& row(1) != null && "Riposa in pace".equals(text(row(0), R.id.txDedica)));
		assertEquals("Giuseppe Verdi", text(row(0), R.id.txNomeCognome));
		assertEquals("Mario Rossi", text(row(1), R.id.txNomeCognome));
		assertEquals("Dal server", text(row(1), R.id.txDedica));

		// A heart tap inside favourites asks for confirmation before removing the card.
		row(0).findViewById(R.id.imgFavourite).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.dialog_alert_delete_favourite_message),
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait needs one item and no second row, so it passes only once the removal has been
		// drawn.
		Waits.until("card left the list", () -> adapter().getItemCount() == 1 && row(0) != null && row(1) == null);
		assertEquals("Mario Rossi", text(row(0), R.id.txNomeCognome));
		assertFalse(dao.isPreferito(FakeWebService.CARD_GIUSEPPE));

		// the heart on a result card that is a favourite takes it out, and stays so after coming back
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_find));
		home.findViewById(R.id.btFind).performClick();
		// The accent heart marks a result card that is already a favourite.
		Waits.until("result", () -> row(0) != null && heart() == R.drawable.ic_favourite_accent_24dp);
		row(0).findViewById(R.id.imgFavourite).performClick();
		// A full stop and restart makes Home redraw, so the light heart and the DAO both show that
		// the tap removed the favourite.
		controller.pause().stop().restart().start().resume();
		assertEquals(R.drawable.ic_favourite_light_24dp, heart());
		assertFalse(dao.isPreferito(FakeWebService.CARD_MARIO));
	}

	private int heart() {
		// getCreatedFromResId tells which drawable resource the heart currently shows.
		return shadowOf(((ImageView) row(0).findViewById(R.id.imgFavourite)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void onlyCardsWithANewerServerVersionAreReloaded() throws Exception {
		// Only Giuseppe's local version, 0, is below the server's 1. Mario's 5 is above 3 and
		// Maria's 1 equals 1, so both keep "locale". Giuseppe also has the latest death value, 3,
		// so he is row 0.
		store(FakeWebService.CARD_MARIO, 5, "Mario", "Rossi", 1L);      // server: 3
		store(FakeWebService.CARD_MARIA, 1, "Maria", "Rossi", 2L);      // server: 1
		store(FakeWebService.CARD_GIUSEPPE, 0, "Giuseppe", "Verdi", 3L); // server: 1
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_pref));
		Waits.until("Giuseppe reloaded", () -> row(0) != null && "Riposa in pace".equals(text(row(0), R.id.txDedica)));
		assertEquals("locale", dao.getDefunto(FakeWebService.CARD_MARIO).getDedica());
		assertEquals("locale", dao.getDefunto(FakeWebService.CARD_MARIA).getDedica());
		// Reloading a card keeps it a favourite.
		assertTrue(dao.isPreferito(FakeWebService.CARD_GIUSEPPE));
	}

	/** The share icon on a card. */
	@Test
	public void shareIconSendsSubjectAndLink() throws Exception {
		store(FakeWebService.CARD_MARIA, 1, "Maria", "Rossi", 1L);
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_pref));
		Waits.until("favourite card", () -> row(0) != null);
		row(0).findViewById(R.id.imgShare).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Subject is "Ricordi - " followed by name and surname joined by a comma.
		assertEquals("Ricordi - Maria, Rossi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the card URL plus id, the same link that SplashActivityTest opens.
		assertEquals(home.getString(R.string.URL_APP_DEFUNTO_UUID) + FakeWebService.CARD_MARIA, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	private void store(String id, int version, String nome, String cognome, long died) {
		// The fourth argument is true here, while the detail tests pass false, and cards stored
		// this way are listed as favourites. The dedica "locale" makes a reload visible as changed
		// text.
		dao.insertDefunto(id, version, FakeWebService.AGENCY_ROSSI, true, nome, cognome, 0L, died, "", "", "", "", "locale", "", "");
	}

	private RecyclerView.Adapter adapter() {
		return ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter();
	}

	private View row(int position) {
		RecyclerView rv = home.findViewById(R.id.recycler_view);
		return rv == null ? null : Views.row(rv, position);
	}
}
