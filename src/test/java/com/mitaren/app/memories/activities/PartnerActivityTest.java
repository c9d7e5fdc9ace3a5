/*
 * Robolectric tests of the partner agencies. The first goes from the home drawer to the agency
 * list. From there it opens an agency's screen and checks its contact details, about page and card
 * list. It works the favourite, share, open and agency actions on a card, and reads the click
 * reports written under report/agenzia in the Firebase Realtime Database. It then checks that the
 * back button returns home to the partners section. The second test opens the screen with an
 * unknown or missing agency id and expects an error dialog whose OK finishes the activity.
 */
package com.mitaren.app.memories.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.mitaren.app.memories.Views.row;
import static com.mitaren.app.memories.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home > Partners, the agency list and an agency's screen. */
@RunWith(RobolectricTestRunner.class)
public class PartnerActivityTest {

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
	}

	private static Map<?, ?> clicks(final int n) throws Exception {
		// Holds the latest snapshot read by any of the polls.
		final AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
		Waits.until(n + " click reports", () -> {
			// Each poll attaches a new single-read listener and succeeds once a snapshot with
			// exactly n children has arrived, so an extra report also keeps it waiting.
			FirebaseDatabase.getInstance().getReference("report/agenzia/" + FakeWebService.AGENCY_ROSSI + "/clicks")
					.addListenerForSingleValueEvent(new ValueEventListener() {
						public void onDataChange(DataSnapshot s) { snapshot.set(s); }
						public void onCancelled(DatabaseError e) { }
					});
			return snapshot.get() != null && snapshot.get().getChildrenCount() == n;
		});
		// The reports as a map from child key to each report's fields.
		return (Map<?, ?>) snapshot.get().getValue();
	}

	@Test
	public void partnersListOpensAgencyTabsAndReportsClicks() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Selecting Partners fills the home screen's list with the two agencies.
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_partner));
		Waits.until("agencies listed", () -> {
			RecyclerView rv = home.findViewById(R.id.recycler_view);
			return rv != null && rv.getAdapter().getItemCount() == 2;
		});
		RecyclerView list = home.findViewById(R.id.recycler_view);
		View first = row(list, 0);
		assertEquals("Onoranze Funebri Rossi", text(first, R.id.txNomeAgenzia));
		assertEquals("Milano (MI)", text(first, R.id.txLuogoAgenzia));
		assertEquals("Via Roma 1 20121 Milano (MI)", text(first, R.id.txIndirizzo));
		// Email, main contact and website are joined with spaces to check all three in one
		// assertion.
		assertEquals("info@rossi.example 02 1234567 http://rossi.example", text(first, R.id.txEmail) + " "
				+ text(first, R.id.txRecapitoPrincipale) + " " + text(first, R.id.txWebSite));
		assertEquals("Torino (TO)", text(row(list, 1), R.id.txLuogoAgenzia));

		// Tapping an agency starts PartnerActivity, whose intent is built here by hand.
		first.performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		PartnerActivity partner = Robolectric.buildActivity(PartnerActivity.class, open).setup().get();
		// The title is the agency name followed by its province in parentheses.
		assertEquals("Onoranze Funebri Rossi (MI)", partner.getTitle().toString());
		final ImageView logo = partner.findViewById(R.id.imgLogo);
		// The logo is fetched asynchronously from the service.
		Waits.until("logo from the service", () -> logo.getDrawable() != null);
		assertEquals("info@rossi.example", text(partner.findViewById(R.id.partner_viewpager), R.id.txEmail));
		// Opening from the list writes the first click report, with no defuntoId.
		assertTrue(((Map<?, ?>) clicks(1).values().iterator().next()).get("defuntoId") == null);

		ViewPager pager = partner.findViewById(R.id.partner_viewpager);
		// Page 2 holds the about text and the agency's cards.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Chi siamo\n\nUn'agenzia di famiglia.\n\n", text(pager, R.id.txAboutPartner));
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
		// finds the page 2 fragment.
		final RecyclerView cards = partner.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.partner_viewpager + ":2").getView().findViewById(R.id.recycler_view);
		Waits.until("agency cards", () -> cards.getAdapter().getItemCount() == 2);
		View card = row(cards, 0);
		card.findViewById(R.id.imgFavourite).performClick();
		// The favourite must be stored locally and the heart switched to the accent drawable
		// before the test continues.
		Waits.until("favourite stored", () -> DefuntoDao.getInstance(partner).isPreferito(FakeWebService.CARD_MARIO)
				&& heart(card) == R.drawable.ic_favourite_accent_24dp);
		// Rebinding must keep the stored favourite heart.
		cards.getAdapter().notifyDataSetChanged(); // bound again, as when scrolled back into view
		assertEquals(R.drawable.ic_favourite_accent_24dp, heart(row(cards, 0)));
		// Tapping the card opens the detail screen for that card's uuid.
		card.performClick();
		assertEquals(FakeWebService.CARD_MARIO, shadowOf(partner).getNextStartedActivity()
				.getStringExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA));

		card.findViewById(R.id.imgShare).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(partner).getNextStartedActivity().getAction());
		// Tapping the agency area of a card opens PartnerActivity again; building it writes a
		// second click report carrying the card's id.
		card.findViewById(R.id.layoutAgenzia).performClick();
		Robolectric.buildActivity(PartnerActivity.class, shadowOf(partner).getNextStartedActivity()).setup();
		assertTrue(clicks(2).toString().contains("defuntoId=" + FakeWebService.CARD_MARIO));

		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_pref));
		// Back from Preferences returns to the partners section, with its title and its drawer
		// item checked again.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Agenzie convenzionate", home.getTitle().toString());
		assertEquals(R.id.nav_partner, ((NavigationView) home.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
	}

	@Test
	public void unknownOrMissingAgencyShowsErrorWhoseOkCloses() throws Exception {
		// An id unknown to the service and no id at all both lead to the same error dialog.
		for (String id : new String[]{"a0000000-0000-4000-8000-00000000dead", null}) {
			Intent intent = new Intent().putExtra(PartnerActivity.EXTRA_AGENZIA_ID, id);
			PartnerActivity partner = Robolectric.buildActivity(PartnerActivity.class, intent).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(partner.getString(R.string.dialog_error_opening_partner_message),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Pressing OK finishes the activity.
			assertTrue(partner.isFinishing());
		}
	}

	private static int heart(View card) {
		// The resource id the heart's drawable was created from, which tells the filled heart from
		// the plain one.
		return shadowOf(((ImageView) card.findViewById(R.id.imgFavourite)).getDrawable()).getCreatedFromResId();
	}
}
