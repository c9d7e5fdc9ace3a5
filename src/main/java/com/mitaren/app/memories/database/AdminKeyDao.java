package com.mitaren.app.memories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitaren.app.memories.model.AdminKey;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 *	Classe per interfacciarsi con il DB locale sulla tabella ADMIN_KEY.
 *	E' una classe singleton, usare il metodo getInstance() per ottenere l'unica istanza
 *	utilizzabile per la lettura e l'inserimento delle chiavi amministrative.
 */
public class AdminKeyDao
{
	private final DBHelper dbHelper;

	private static AdminKeyDao instance;
	/**
	 * Static, so the cached keys belong to the class rather than the instance; reload() clears and
	 * refills both collections together so they stay in step with the ADMIN_KEY table.
	 */
	private static final Set<AdminKey> adminKeys = new HashSet<AdminKey>(5);
	private static final Hashtable<String,String> adminKeysByDefunto = new Hashtable<String,String>(5);

	// private constructor
	private AdminKeyDao(Context ctx)
	{
		this.dbHelper = DBHelper.getInstance(ctx);
		// Fills the cache at construction, so the first getInstance() already returns keys loaded
		// from the database.
		this.reload();
	}

	/**
	 * è un singleton perché in questo modo non ho problemi di concorrenza
	 * sulla lettura dei dati dal DB
	 * @return	L'unica istanza di questa classe
	 */
	public static synchronized AdminKeyDao getInstance(Context context)
	{
		if (instance == null){
			instance = new AdminKeyDao(context);
		}
		return instance;
	}

	/**
	 * ricaricao tutti i dati dal database rileggendoli da zero
	 */
	private synchronized void reload()
	{
		// Clearing first makes rows deleted from the table disappear from the cache too.
		adminKeys.clear();
		adminKeysByDefunto.clear();
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		Cursor cursor = mDb.query("ADMIN_KEY", null, null, null, null, null, null);
		while (cursor.moveToNext()){
			String defunto = DBHelper.getString(cursor, "defuntoID");
			String key = DBHelper.getString(cursor, "adminKey");
			adminKeys.add(new AdminKey(key, defunto));
			// If two rows share a defuntoID, the set keeps both keys but the map keeps only the
			// last one read. Hashtable rejects null keys and values.
			adminKeysByDefunto.put(defunto, key);
		}
		cursor.close();
	}

	/**
	 *	@return		tutte le chiavi amministrative collezionate dall'utente
	 */
	public synchronized Set<AdminKey> getAdminKeys()
	{
		// Returns the live cached set, which later reloads clear and refill, not a snapshot.
		return adminKeys;
	}

	/**
	 * Rimuove una chiave amministrativa.
	 *
	 * @param adminKey		la chiave amministartiva da rimuovere. La chiave viene cancellata dalla
	 * 						tabella ADMIN_KEY con un confronto case insensitive.
	 */
	public synchronized void removeKey(String adminKey)
	{
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Case-insensitive match on adminKey; the reload below keeps the cache in line with what
		// was deleted.
		int rowsAffected = db.delete("ADMIN_KEY", "adminKey=? COLLATE NOCASE", new String[]{ adminKey });
		this.reload();
		Log.i("AdminKeyDBHelper", String.format("Removed key ID %s. Row affeceted: %d.", adminKey, rowsAffected));
	}
	
	/**
	 * Aggiunted una nuova chiave amministrativa al database locale
	 * @param key				chiave da aggiungere, deve essere di 32 caratteri.
	 * @param defuntoUuid		UUID in formato stringa. Nel formato 36 caratteri con i trattini.
	 */
	public synchronized void addKey(String key, String defuntoUuid)
	{
		// Only the lengths are checked, not the characters. A null argument throws before any
		// database access.
		if (key.length() == AdminKey.KEY_LENGTH && defuntoUuid.length() == AdminKey.UUID_LENGTH)
		{
			ContentValues values = new ContentValues(2);
			values.put("adminKey", key);
			values.put("defuntoID", defuntoUuid);
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			// insert returns -1 on failure, for example when adminKey violates the UNIQUE
			// constraint; the cache is reloaded only after a successful insert.
			long rowId = db.insert("ADMIN_KEY", null, values);
			if (rowId < 0){
				Log.e("AdminKeyDBHelper", "Error in inserting new AdminKey");
			}else{
				this.reload();
			}
		}
		else{
			Log.w("AdminKeyDBHelper", String.format("addKey error: parameters are not valid. key.length() = %s defuntoUuid.length() = %s", key.length(), defuntoUuid.length()));
		}
	}

	/**
	 * Torna la chiave amministrativa associata al defunto con UUID defuntoUuid.
	 * La chiave viene cercata su una tabella di accesso rapido.
	 *
	 * @param defuntoUuid	UUID del defunto in formato stringa (36 caratteri).
	 * @return				La chiave amministrativa se è stata trovata. null altrimenti.
	 */
	public synchronized String getAdminKey(String defuntoUuid)
	{
		// Exact, case-sensitive lookup on the cached map, unlike the NOCASE match in removeKey.
		if (adminKeysByDefunto.containsKey(defuntoUuid)){
			return adminKeysByDefunto.get(defuntoUuid);
		}
		return null;
	}
	
	/**
	 * @return	true se esiste una chiave amministrativa associata al defunto defuntoUuid
	 */
	public synchronized boolean hasDefunto(String defuntoUuid)
	{
		// Reads only the cache, so it reflects the table as of the last reload.
		return adminKeysByDefunto.containsKey(defuntoUuid);
	}
}
