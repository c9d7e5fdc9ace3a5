/*
 * Feeds out-of-range and in-range positions to removeItem on AdminKeyAdapter and DedicaAdapter and
 * checks the lists the test passed in.
 */
package com.mitaren.app.memories.adapters;

import android.content.Context;

import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.model.AdminKey;
import com.mitaren.app.memories.model.Dedication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A removal outside the list is ignored, one inside removes exactly that row. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRemovalTest {
	@Test
	public void removeItemIgnoresPositionsOutsideTheList() throws Exception {
		TestApp.fresh();
		Context context = RuntimeEnvironment.getApplication();
		AdminKey a = new AdminKey("a", "1"), b = new AdminKey("b", "2"), c = new AdminKey("c", "3");
		List<AdminKey> keys = new ArrayList<>(Arrays.asList(a, b, c));
		AdminKeyAdapter keyAdapter = new AdminKeyAdapter(null, keys, context);
		// Traced: -1 and 3 are outside [a, b, c] and ignored, 2 removes c, then 0 removes a, which
		// leaves [b].
		for (int position : new int[]{-1, 3, 2, 0}) keyAdapter.removeItem(position);
		assertEquals(Arrays.asList(b), keys);

		Dedication x = new Dedication(), y = new Dedication();
		x.setAutore("x");
		List<Dedication> dedicas = new ArrayList<>(Arrays.asList(x, y));
		DedicaAdapter dedicaAdapter = new DedicaAdapter("1", dedicas, null, context);
		// For [x, y]: 2 is ignored, 1 removes y, and the second 1 is now outside the one-item list
		// and ignored.
		for (int position : new int[]{2, 1, 1}) dedicaAdapter.removeItem(position);
		assertEquals(Arrays.asList(x), dedicas);
		dedicaAdapter.removeItem(0);
		// The second removal at 0 runs on an empty list and is ignored.
		dedicaAdapter.removeItem(0);
		assertEquals(0, dedicaAdapter.getItemCount());
	}
}
