/*
 * Walks from a search result in HomeActivity into DefuntoDetailActivity and checks each tab
 * against FakeWebService data. The cover is downloaded and kept as a webp file, and the Info tab
 * reloads and stores a card whose server version is newer. The Dediche tab shows approved
 * dedications only and survives two overlapping reloads. The Foto tab sizes cells by aspect ratio
 * and shares a JPEG, and the visit is logged under report/defunto in Firebase. A second test opens
 * a card that is not stored and expects an error dialog that closes the screen.
 */
package com.mitaren.app.memories.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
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
import com.google.gson.JsonObject;
import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.activities.dedica.DedicaListFragment;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.model.DeceasedCard;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import static com.mitaren.app.memories.server.FakeWebService.CARD_MARIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A result card opens the detail screen with its tabs Info, Dediche and Foto. */
@RunWith(RobolectricTestRunner.class)
public class DefuntoDetailActivityTest {
	private FakeWebService server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.fresh();
	}

	/**
	 * Polls until the view exists and its adapter has rows, then measures and lays it out at 1000
	 * by 2000 so view holders exist for findViewHolderForAdapterPosition.
	 */
	private static RecyclerView list(View root, int id) throws Exception {
		final RecyclerView[] rv = new RecyclerView[1];
		// The lambda assigns into a one-element array because a lambda cannot write a local
		// variable, and the array carries the found view out of the wait.
		Waits.until("list " + id, () -> (rv[0] = root.findViewById(id)) != null && rv[0].getAdapter().getItemCount() > 0);
		rv[0].measure(0, 0);
		rv[0].layout(0, 0, 1000, 2000);
		return rv[0];
	}

	/**
	 * Dialogs here are shown as fragments, so the test waits until the fragment manager holds a
	 * DialogFragment under the tag.
	 */
	private static DialogFragment dialog(DefuntoDetailActivity detail, String tag) throws Exception {
		Waits.until(tag, () -> detail.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment);
		return (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void tappedResultCardOpensDetailWithRefreshedInfoDedicheAndFoto() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The search runs before the server's card is changed, so the detail screen has to fetch
		// the update itself.
		home.onSearch("Mario", "Rossi", "", "");
		RecyclerView results = list(home.getWindow().getDecorView(), R.id.recycler_view);
		JsonObject served = server.card(CARD_MARIO);
		// Raising the version to 4, with a new biography and birth province, makes the served card
		// newer than the copy the app already has.
		served.addProperty("version", 4);
		served.addProperty("biografia", "==Vita\nFalegname.");
		served.addProperty("provinciaNascita", "CO");
		results.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CARD_MARIO, next.getStringExtra("ARG_DEFUNTO_UUID"));
		DefuntoDetailActivity detail = Robolectric.buildActivity(DefuntoDetailActivity.class, next).setup().visible().get();
		assertEquals("Mario Rossi", detail.getTitle().toString());

		ImageView cover = detail.findViewById(R.id.imgDefuntoToolbar);
		Waits.until("cover", () -> cover.getDrawable() instanceof BitmapDrawable);
		// The cover file is named after the photo hash with a webp extension, inside
		// downloadedPics.
		assertTrue(new File(detail.getExternalFilesDir("/downloadedPics/"), FakeWebService.PHOTO_HASH + ".webp").exists());
		// Info: the server's newer version is reloaded, stored and drawn
		TextView bio = detail.findViewById(R.id.txBiografia);
		// The "==Vita" heading marker is stripped and each paragraph is followed by a blank line,
		// giving "Vita\n\nFalegname.\n\n".
		Waits.until("refreshed biography", () -> bio.getText().toString().equals("Vita\n\nFalegname.\n\n"));
		// Birth and death dates are shown as dd.MM.yyyy joined by " - ".
		assertEquals("12.05.1930 - 01.03.2015", ((TextView) detail.findViewById(R.id.txData)).getText().toString());
		assertEquals("Sempre nei nostri cuori", ((TextView) detail.findViewById(R.id.txDedica)).getText().toString());
		DeceasedCard stored = DefuntoDao.getInstance(detail).getDefunto(CARD_MARIO);
		assertEquals(4, stored.getVersion());
		assertEquals("CO", stored.getProvinciaNascita());
		View photo = detail.findViewById(R.id.imgDefunto);
		// The test waits for the click listener to be attached before tapping the photo.
		Waits.until("photo", photo::hasOnClickListeners);
		photo.performClick();
		DialogFragment picture = dialog(detail, "SHOW_PICTURE_DIALOG");
		assertEquals("Mario Rossi", ((TextView) picture.getDialog().findViewById(R.id.tvCaption)).getText().toString());
		picture.dismiss();

		// Dediche: approved ones only; a tap opens the dedication
		ViewPager pager = detail.findViewById(R.id.defunto_detail_pager);
		pager.setCurrentItem(1);
		RecyclerView dediche = list(pager, R.id.recycler_view);
		assertEquals(1, dediche.getAdapter().getItemCount());
		dediche.findViewHolderForAdapterPosition(0).itemView.performClick();
		Dialog dedica = dialog(detail, "dialog").getDialog();
		assertEquals("Luigi", ((TextView) dedica.findViewById(R.id.txDedicaAutore)).getText().toString());
		assertEquals("Ciao papa, ci manchi.", ((TextView) dedica.findViewById(R.id.txDedicaTesto)).getText().toString());
		// The dedication time is shown as dd.MM.yyyy HH:mm.
		assertEquals("05.03.2015 10:00", ((TextView) dedica.findViewById(R.id.txDedicaData)).getText().toString());
		dedica.dismiss();
		DedicaListFragment tab = (DedicaListFragment) detail.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof DedicaListFragment).findFirst().get();
		tab.loadDedicas();
		tab.loadDedicas(); // a pull to refresh while a load runs
		// Waits until no AsyncTask pool thread is active, so both overlapping loads have answered
		// before counting.
		Waits.until("both loads answered", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
				&& dediche.getAdapter().getItemCount() > 0);
		// The count must still be 1 after two loads, so a second answer replaces the rows rather
		// than adding to them.
		assertEquals(1, dediche.getAdapter().getItemCount());

		// Foto: cells sized from the photo's width and height; a tap opens it with its caption
		pager.setCurrentItem(2);
		View cell = list(pager, R.id.rVdefuntoPictures).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCellDefunto);
		JsonObject foto = server.photos(CARD_MARIO).get(0);
		// Cell height must equal cell width times photo height over photo width, in integer math;
		// for example, a 300-wide cell for an 800 by 600 photo gives 300 * 600 / 800 = 225.
		assertEquals(cell.getLayoutParams().width * foto.get("height").getAsInt() / foto.get("width").getAsInt(), cell.getLayoutParams().height);
		cell.performClick();
		Dialog shown = dialog(detail, "SHOW_PICTURE_DIALOG").getDialog();
		assertEquals("Mario al mare", ((TextView) shown.findViewById(R.id.tvCaption)).getText().toString());
		Waits.until("picture", () -> ((ImageView) shown.findViewById(R.id.img)).getDrawable() != null);
		shown.findViewById(R.id.shareButton).performClick();
		// The share button starts a chooser, and the ACTION_SEND intent is carried in its
		// EXTRA_INTENT.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		byte[] shared = Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
		// The bytes ff d8 open every JPEG file, so the shared file is JPEG even though the cover
		// is kept as webp.
		assertEquals("JPEG", "ffd8", String.format("%02x%02x", shared[0], shared[1]));

		// the view is reported
		final DataSnapshot[] clicks = new DataSnapshot[1];
		// A value listener gets the current data at once and then every change, so the wait ends
		// once exactly one click entry exists.
		FirebaseDatabase.getInstance().getReference("report/defunto/" + CARD_MARIO + "/clicks").addValueEventListener(new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) { clicks[0] = snapshot; }
			public void onCancelled(DatabaseError error) { }
		});
		Waits.until("click report", () -> clicks[0] != null && clicks[0].getChildrenCount() == 1);
		// The single entry's appKey must be this install's app id.
		assertEquals(AppUtils.getAppId(detail), clicks[0].getChildren().iterator().next().child("appKey").getValue());
	}

	@Test
	public void cardNotStoredShowsErrorDialogWhoseOkClosesTheScreen() throws Exception {
		// After fresh, CARD_GIUSEPPE is not in the local database, which is the case under test.
		Intent intent = new Intent().putExtra("ARG_DEFUNTO_UUID", FakeWebService.CARD_GIUSEPPE);
		DefuntoDetailActivity detail = Robolectric.buildActivity(DefuntoDetailActivity.class, intent).setup().get();
		// No wait is needed: the error dialog is already the latest one when setup returns.
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.dialog_error_opening_defunto_detail_message),
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		// Pressing OK must finish the activity instead of leaving an empty detail screen behind.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until("screen closed", detail::isFinishing);
	}
}
