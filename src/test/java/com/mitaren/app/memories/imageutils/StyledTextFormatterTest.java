/*
 * Formats a text with =1= and =2= line markers. Each non-blank line must come out without its
 * marker, followed by a blank line and covered by a TextAppearanceSpan, while empty lines are
 * dropped and leading spaces are kept.
 */
package com.mitaren.app.memories.imageutils;

import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The =1=/=2= markup of agency descriptions and the intro. */
@RunWith(RobolectricTestRunner.class)
public class StyledTextFormatterTest {

	@Test
	public void everyTitleAndBodyLineIsStyledBlankLinesDropped() {
		SpannableStringBuilder text = StyledTextFormatter.format(
				"=1=Chi siamo\nDal 1950.\n\n=1=Servizi\n=2=Cremazione\nA Milano.\n  Ora puoi condividere le foto.", RuntimeEnvironment.getApplication());
		// The empty line after "Dal 1950." adds no extra paragraph, and the indented last line
		// keeps its two spaces.
		assertEquals("Chi siamo\n\nDal 1950.\n\nServizi\n\nCremazione\n\nA Milano.\n\n  Ora puoi condividere le foto.\n\n", text.toString());
		List<String> styled = new ArrayList<>();
		for (TextAppearanceSpan span : text.getSpans(0, text.length(), TextAppearanceSpan.class)) {
			styled.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		assertEquals("[Chi siamo, Dal 1950., Servizi, Cremazione, A Milano.,   Ora puoi condividere le foto.]", styled.toString());
	}
}
