/*
 * Tests AgenziaDao.syncAgenzie against FakeWebService. setUp reads the server's private agencies
 * map by reflection so the test can edit what is served, and syncLater sets the DAO's private
 * lastUpdateMillis back so the next sync is not held by the 15-minute wait. The test checks the
 * insert, the version rule, the wait, and deletion down to an empty list.
 */
package com.mitaren.app.memories.database;

import android.app.Application;

import com.google.gson.JsonObject;
import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.server.FakeWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The agency sync rules of AgenziaDao.syncAgenzie against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgenziaDaoTest {
	private Map<String, JsonObject> served;
	private AgenziaDao dao;
	private Application app;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		FakeWebService server = TestApp.fresh();
		Field f = FakeWebService.class.getDeclaredField("agencies");
		f.setAccessible(true);
		// This is the map object the server holds, so edits here change what later syncs receive.
		served = (Map<String, JsonObject>) f.get(server);
		app = RuntimeEnvironment.getApplication();
		dao = AgenziaDao.getInstance(app);
	}

	/** Syncs as if 15 minutes had passed since the last sync. */
	private void syncLater() throws Exception {
		Field f = AgenziaDao.class.getDeclaredField("lastUpdateMillis");
		f.setAccessible(true);
		// 15 * 60 * 1000 is 900000 ms. One more millisecond puts the last sync just past the wait.
		f.set(dao, System.currentTimeMillis() - 15 * 60 * 1000 - 1);
		dao.syncAgenzie(app);
	}

	@Test
	public void syncInsertsUpdatesByVersionDeletesAndWaits15Minutes() throws Exception {
		dao.syncAgenzie(app);
		assertEquals(2, dao.getAgenzie().size());
		assertEquals("TO", dao.getAgenzie().get(1).getProvincia());

		// a newer version is taken, the same version with other data is not
		served.get(FakeWebService.AGENCY_ROSSI).addProperty("version", 2);
		served.get(FakeWebService.AGENCY_ROSSI).addProperty("nome", "Rossi & Figli");
		served.get(FakeWebService.AGENCY_BIANCHI).addProperty("nome", "Bianchi bis");
		// This sync comes right after the first, inside 15 minutes, so Rossi keeps its old name.
		dao.syncAgenzie(app);
		assertEquals("Onoranze Funebri Rossi", dao.getAgenzia(FakeWebService.AGENCY_ROSSI).getNome());
		syncLater();
		assertEquals("Rossi & Figli", dao.getAgenzia(FakeWebService.AGENCY_ROSSI).getNome());
		// Bianchi's name changed without a version change, so the newer data is not taken.
		assertEquals("Agenzia Funebre Bianchi", dao.getAgenzia(FakeWebService.AGENCY_BIANCHI).getNome());

		served.remove(FakeWebService.AGENCY_BIANCHI);
		syncLater();
		// An agency the server no longer lists is deleted locally.
		assertNull(dao.getAgenzia(FakeWebService.AGENCY_BIANCHI));
		assertEquals(1, dao.getAgenzie().size());

		served.clear();
		syncLater();
		assertEquals(0, dao.getAgenzie().size());
	}
}
