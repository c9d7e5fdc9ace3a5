/*
 * Stores a card whose biography mixes "\r\n" and "\n" line ends, an empty line and a bare "=="
 * line, opens its detail and checks the text and title spans the Info tab shows.
 */
package com.mitaren.app.memories.activities.dedica;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.activities.DefuntoDetailActivity;
import com.mitaren.app.memories.database.DefuntoDao;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The Info tab's biography: lines starting with "==" are titles, empty lines are dropped. */
@RunWith(RobolectricTestRunner.class)
public class DefuntoDetailMainFragmentTest {

	@Test
	public void biographyLinesStartingWithEqualsBecomeStyledTitles() throws Exception {
		TestApp.fresh();
		Application app = RuntimeEnvironment.getApplication();
		// The biography is the second-to-last string argument: "==Vita", an empty line,
		// "Insegnante a Monza.", "==" and "Nonna".
		DefuntoDao.getInstance(app).insertDefunto(FakeWebService.CARD_MARIA, 1, FakeWebService.AGENCY_ROSSI, false, "Maria", "Rossi",
				0L, 0L, "Milano", "MI", "Monza", "MB", "", "==Vita\r\n\r\nInsegnante a Monza.\n==\nNonna", "");
		Intent intent = new Intent().putExtra(DefuntoDetailActivity.DEFUNTO_UUID_EXTRA, FakeWebService.CARD_MARIA);
		DefuntoDetailActivity detail = Robolectric.buildActivity(DefuntoDetailActivity.class, intent).setup().get();

		CharSequence bio = ((TextView) detail.findViewById(R.id.txBiografia)).getText();
		// Traced: the empty line is dropped, each remaining line ends in "\n\n", and "==" becomes
		// an empty title, which gives the four newlines before "Nonna".
		assertEquals("Vita\n\nInsegnante a Monza.\n\n\n\nNonna\n\n", bio.toString());
		Spanned spanned = (Spanned) bio;
		TextAppearanceSpan[] titles = spanned.getSpans(0, bio.length(), TextAppearanceSpan.class);
		// Only "Vita" gets a span. The bare "==" line adds its newlines but no span.
		assertEquals(1, titles.length);
		assertEquals(0, spanned.getSpanStart(titles[0]));
		// The span ends at 4, the length of "Vita", so it covers the title without its "=="
		// marker.
		assertEquals(4, spanned.getSpanEnd(titles[0]));
	}
}
