/*
 * Builds a version 1 Memories.db by hand with one card row and opens it through DBHelper. The test
 * checks that it reaches version 9, that the row comes back as a favourite with version 0, and
 * that the upgraded schema matches the one onCreate builds on an empty database.
 */
package com.mitaren.app.memories.database;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mitaren.app.memories.TestApp;
import com.mitaren.app.memories.model.DeceasedCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A Memories.db of version 1 is upgraded step by step to version 9 and keeps its rows. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestApp.fresh();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void version1IsUpgradedTo9KeepingRowsAsFavourites() throws Exception {
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Memories.db"), null);
		v1.execSQL("CREATE TABLE defunto (_id INTEGER PRIMARY KEY, defuntoID TEXT NOT NULL UNIQUE, version INTEGER,"
				+ " nome TEXT, cognome TEXT, dataNascita INTEGER, dataMorte INTEGER, dedica TEXT)");
		v1.execSQL("INSERT INTO defunto (defuntoID, version, nome, cognome, dataNascita, dataMorte, dedica)"
				+ " VALUES ('d1', 3, 'Mario', 'Rossi', 0, 86400000, 'Ciao')");
		v1.setVersion(1);
		v1.close();

		// Opening through DBHelper finds the file at version 1 and runs the upgrade to 9.
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		assertEquals(9, db.getVersion());
		List<DeceasedCard> favourites = DefuntoDao.getInstance(app).getPreferiti();
		assertEquals(1, favourites.size());
		assertEquals("Mario", favourites.get(0).getNome());
		assertEquals("Ciao", favourites.get(0).getDedica());
		// The stored version was 3 and the upgraded row has 0, so the card counts as older than
		// any server version.
		assertEquals(0, favourites.get(0).getVersion());

		// With a null path this is an in-memory database, used only to hold the schema onCreate
		// builds.
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		DBHelper.getInstance(app).onCreate(fresh);
		assertEquals(schema(fresh), schema(db));
		fresh.close();
		// Reads as column descrizione in AGENZIA: type TEXT, nullable, no default, not part of the
		// key.
		assertTrue(schema(db).contains("AGENZIA.descrizione TEXT 0 null 0"));
	}

	/** Every table's columns (name, type, not null, default, key), order aside. */
	private static TreeSet<String> schema(SQLiteDatabase db) {
		TreeSet<String> columns = new TreeSet<>();
		List<String> tables = new ArrayList<>();
		// android_metadata and sqlite_sequence are left out because DBHelper's schema does not
		// define them.
		Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
		while (t.moveToNext()) tables.add(t.getString(0));
		t.close();
		for (String table : tables) {
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (c.moveToNext()) {
				columns.add(table + "." + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3) + " " + c.getString(4) + " " + c.getInt(5));
			}
			c.close();
		}
		return columns;
	}
}
