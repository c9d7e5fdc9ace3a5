/*
 * Checks on a fresh store that the favourites list holds only cards flagged as favourite, newest
 * death time first. It also checks that the flag can be switched either way without deleting the
 * card, and that inserting an id already stored keeps the stored flag.
 */
package com.mitaren.app.memories.database;

import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.model.DeceasedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefuntoDaoTest {
	private DefuntoDao dao;

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
		dao = DefuntoDao.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void favouritesAreTheFlaggedCardsNewestDeathFirst() {
		insert("a", true, 100L);
		insert("b", true, 300L);
		insert("c", false, 200L); // opened, not a favourite
		assertEquals(Arrays.asList("b", "a"), ids());
		// "B" finds the card stored as "b", so the favourite lookup ignores the case of the id.
		assertTrue(dao.isPreferito("B"));
		assertFalse(dao.isPreferito("c"));
		assertFalse(dao.isPreferito("z"));

		dao.setPreferito("c", true);
		// c, dead at 200, now sits between b at 300 and a at 100.
		assertEquals(Arrays.asList("b", "c", "a"), ids());
		dao.setPreferito("b", false);
		assertEquals(Arrays.asList("c", "a"), ids());
		assertTrue(dao.hasDefunto("b"));
		// Flagging an id that was never stored returns 0.
		assertEquals(0, dao.setPreferito("z", true));
		insert("a", false, 100L); // already stored: kept as it is
		assertTrue(dao.isPreferito("a"));
	}

	private void insert(String id, boolean favourite, long died) {
		dao.insertDefunto(id, 1, "agency", favourite, "Nome " + id, "Cognome", 0L, died, "", "", "", "", "", "", "");
	}

	private List<String> ids() {
		List<String> ids = new ArrayList<>();
		for (DeceasedCard card : dao.getPreferiti()) ids.add(card.getId());
		return ids;
	}
}
