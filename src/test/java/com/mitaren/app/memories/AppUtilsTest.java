/*
 * Checks that digits typed into an EditText watched by DateMaskWatcher come out of
 * AppUtils.toSortableDate as yyyyMMdd. The cases cover a clamped month and year, unfinished input,
 * a dashed date and null.
 */
package com.mitaren.app.memories;

import android.app.Application;
import android.widget.EditText;

import com.mitaren.app.memories.watchers.DateMaskWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	/** What the find form's date mask shows becomes yyyyMMdd for the search query. */
	@Test
	public void maskedDatesBecomeYyyyMMddForTheQuery() {
		assertEquals("19300512", query("12051930"));
		assertEquals("20201215", query("15132020")); // month clamped to 12
		assertEquals("18500101", query("01011800")); // year clamped to 1850
		assertEquals("", query("1205"));             // unfinished: "12/05/AAAA"
		assertEquals("", query(""));
		// A dashed date with a one-digit day and month is padded to 20240305, so the conversion
		// does not depend on the mask's own layout.
		assertEquals("20240305", AppUtils.toSortableDate("5-3-2024"));
		assertEquals("", AppUtils.toSortableDate(null));
	}

	private static String query(String keys) {
		Application app = RuntimeEnvironment.getApplication();
		EditText field = new EditText(app);
		field.addTextChangedListener(new DateMaskWatcher(field, app.getString(R.string.date_mask_pattern)));
		// Inserts one character at a time at the cursor, as typing does, so the watcher reformats
		// after every key instead of seeing the whole string at once.
		for (char c : keys.toCharArray()) field.getText().insert(field.getSelectionStart(), String.valueOf(c));
		return AppUtils.toSortableDate(field.getText().toString());
	}
}
