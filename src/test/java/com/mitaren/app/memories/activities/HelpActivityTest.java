/*
 * Tests of the help screen, which shows FAQ markup read from config/faq in the Firebase Realtime
 * Database. The first test opens the screen from the home drawer and checks that it follows
 * changes to the value while open but not after destroy. The second calls buildFormattedText
 * directly and traces how titles, body lines and blank lines turn into styled text.
 */
package com.mitaren.app.memories.activities;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.mitaren.app.memories.R;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Home > Help, the FAQ text from config/faq. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
	}

	private static String styled(Spanned text, int index) {
		// Takes the index-th TextAppearanceSpan in the order getSpans returns them and gives its
		// covered text followed by ":" and its style.
		TextAppearanceSpan span = text.getSpans(0, text.length(), TextAppearanceSpan.class)[index];
		// the text and its style: 1 bold (titles), 0 normal (body)
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + ":" + span.getTextStyle();
	}

	@Test
	public void homeHelpShowsFaqAndFollowsItsChanges() throws Exception {
		// The FAQ value is written before the home screen opens.
		FirebaseDatabase.getInstance().getReference("config/faq").setValue("=1=Domande\nCome cerco un defunto?");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_help));
		Intent open = shadowOf(home).getNextStartedActivity();
		ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, open).setup();
		final HelpActivity help = controller.get();
		assertEquals(help.getString(R.string.help_activity_title), help.getTitle().toString());
		// Polls because the value arrives asynchronously; "=1=Domande" becomes the line "Domande",
		// and each block is followed by a blank line.
		Waits.until("faq shown", () -> help.findViewById(R.id.txHelpSummary) != null
				&& ((TextView) help.findViewById(R.id.txHelpSummary)).getText().toString().equals("Domande\n\nCome cerco un defunto?\n\n"));
		TextView summary = help.findViewById(R.id.txHelpSummary);
		assertEquals("Domande:1", styled((Spanned) summary.getText(), 0));

		// An "=2=" line is also turned into a title, and the open screen updates without being
		// reopened.
		FirebaseDatabase.getInstance().getReference("config/faq").setValue("=2=Novità\nNuova risposta");
		Waits.until("new faq shown", () -> summary.getText().toString().equals("Novità\n\nNuova risposta\n\n"));

		// once the screen is gone its text no longer follows
		controller.pause().stop().destroy();
		// This write comes after destroy, so the text must keep the earlier value.
		FirebaseDatabase.getInstance().getReference("config/faq").setValue("=1=Altro");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Novità\n\nNuova risposta\n\n", summary.getText().toString());
	}

	@Test
	public void titlesAndBodyAreStyledBlankLinesDropped() {
		// Built without setup(), since only buildFormattedText is used.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).get();
		SpannableStringBuilder text = help.buildFormattedText("=1=Titolo\r\n\n  =2=Sotto\nRiga uno\n   \n  Riga due");
		// The "\r\n" ending, the empty line and the whitespace-only line are dropped, and the
		// spaces before "=2=" are cut; body line "  Riga due" keeps its leading spaces.
		assertEquals("Titolo\n\nSotto\n\nRiga uno\n\n  Riga due\n\n", text.toString());
		assertEquals(4, text.getSpans(0, text.length(), TextAppearanceSpan.class).length);
		assertEquals("Titolo:1|Sotto:1|Riga uno:0|  Riga due:0",
				styled(text, 0) + "|" + styled(text, 1) + "|" + styled(text, 2) + "|" + styled(text, 3));
	}
}
