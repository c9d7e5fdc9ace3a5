/*
 * Checks that a view link made from the app's card URL string plus a card id resolves to
 * SplashActivity, and that the activity SplashActivity starts is a HomeActivity showing only that
 * card. Robolectric starts nothing on its own, so the test takes the started intent from the
 * splash shadow and builds Home from it. It then searches for "Giuseppe" from the find form and
 * waits for that card to replace the linked one.
 */
package com.mitaren.app.memories.activities;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.Views;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A card's share link opens Home with that card as the find result. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void shareLinkOpensHomeWithThatCard() throws Exception {
		TestApp.fresh();
		Application app = RuntimeEnvironment.getApplication();
		// The link carries ACTION_VIEW and the BROWSABLE category, as a browser would send it; the
		// assertion below checks that the package manager maps exactly this intent to
		// SplashActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.URL_APP_DEFUNTO_UUID) + FakeWebService.CARD_MARIA))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		// The intent SplashActivity started is handed to a new HomeActivity controller, so Home
		// receives the card URL through its intent.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().visible().get();
		final RecyclerView rv = home.findViewById(R.id.recycler_view);
		Waits.until("the linked card", () -> {
			// Without a measure and layout pass the RecyclerView binds no rows, so each poll lays
			// it out in a 1000x2000 box before asking for the first holder.
			rv.measure(0, 0);
			rv.layout(0, 0, 1000, 2000);
			RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
			return row != null && "Maria Rossi".equals(((TextView) row.itemView.findViewById(R.id.txNomeCognome)).getText().toString());
		});
		// A single item shows that the linked card alone is the find result.
		assertEquals(1, rv.getAdapter().getItemCount());

		// a search from the find form then shows its own result, not the linked one
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_find));
		home.onSearch("Giuseppe", "", "", "");
		Waits.until("the searched card", () -> {
			// The list is looked up again on each poll, not taken from rv, so a list built by the
			// search is found as well.
			android.view.View row = Views.row(home.findViewById(R.id.recycler_view), 0);
			return row != null && "Giuseppe Verdi".equals(Views.text(row, R.id.txNomeCognome));
		});
	}
}
