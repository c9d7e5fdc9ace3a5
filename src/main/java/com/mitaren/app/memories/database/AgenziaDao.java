package com.mitaren.app.memories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitaren.app.memories.AppUtils;
import com.mitaren.app.memories.model.Agency;
import com.mitaren.app.memories.data.response.AgenziaSyncResult;
import com.mitaren.app.memories.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Classe per l'accesso al database delle agenzie.
 */
public class AgenziaDao
{
	private final DBHelper dbHelper;
	/**
	 * Guards syncAgenzie without blocking: a second caller returns at once instead of waiting for
	 * the running sync.
	 */
	private final AtomicBoolean updating = new AtomicBoolean(false);
	/**
	 * Starts at 0, so the first sync after the instance is created always runs. Read and written
	 * only while the updating flag is held.
	 */
	private long lastUpdateMillis = 0;
	private static AgenziaDao instance;

	// private constructor
	private AgenziaDao(Context ctx)
	{
		this.dbHelper = DBHelper.getInstance(ctx);
	}

	/**
	 * è un singleton perché in questo modo non ho problemi di concorrenza
	 * sulla lettura dei dati dal DB
	 * @return	L'unica istanza di questa classe
	 */
	public static synchronized AgenziaDao getInstance(Context context)
	{
		if (instance == null){
			instance = new AgenziaDao(context);
		}
		return instance;
	}

	/**
	 * Funzione di utilità che torna un oggetto Agency a partire dal suo record
	 * presente nella tabella AGENZIA del Database.
	 *
	 * @param cur       cursore posizionato sul record dell'agenzia da tornare
	 * @return          L'oggetto Agency associato al record attualmente in cur
	 */
	private static Agency readAgenzia(Cursor cur)
	{
		Agency agenzia = new Agency();

		agenzia.setId(DBHelper.getString(cur, "agenziaID"));
		agenzia.setNome(DBHelper.getString(cur, "nome"));
		agenzia.setMotto(DBHelper.getString(cur, "motto"));
		agenzia.setPiva(DBHelper.getString(cur, "piva"));
		agenzia.setCf(DBHelper.getString(cur, "cf"));
		agenzia.setIndirizzo(DBHelper.getString(cur, "indirizzo"));
		agenzia.setComune(DBHelper.getString(cur, "comune"));
		agenzia.setProvincia(DBHelper.getString(cur, "provincia"));
		agenzia.setCap(DBHelper.getString(cur, "cap"));
		agenzia.setRecapito1(DBHelper.getString(cur, "recapito1"));
		agenzia.setRecapito2(DBHelper.getString(cur, "recapito2"));
		agenzia.setEmail(DBHelper.getString(cur, "email"));
		agenzia.setHomePage(DBHelper.getString(cur, "homePage"));
		// The stored long version is narrowed to int.
		agenzia.setVersion((int) DBHelper.getLong(cur, "version"));
		agenzia.setDescrizione(DBHelper.getString(cur, "descrizione"));

		return agenzia;
	}

	public synchronized List<Agency> getAgenzie()
	{
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		// Agencies come back ordered by province, ascending.
		final Cursor cursor = mDb.query("AGENZIA", null, null, null, null, null, "provincia ASC");
		final List<Agency> agenzie = new ArrayList<Agency>(cursor.getCount());
		while (cursor.moveToNext()) {
			agenzie.add(readAgenzia(cursor));
		}
		cursor.close();
		return agenzie;
	}

	public void insertAgenzia(Agency a){
		this.insertAgenzia(a.getId(), a.getVersion(), a.getNome(), a.getMotto(), a.getPiva(), a.getCf(), a.getIndirizzo(), a.getComune(), a.getProvincia(), a.getCap(), a.getRecapito1(), a.getRecapito2(), a.getEmail(), a.getHomePage(), a.getDescrizione());
	}
	/**
	 * Aggiunge una agenzia al database, se non è già presente.
	 *
	 * @param uuid          UUID dell'agenzia in formato stringa.
	 * @param version       Numero di versione dell'agenzia
	 * @param nome          Nome della'agenzia.
	 * @param motto         Motto dell'agenzia.
	 * @param piva          Partita IVA dell'agenzia.
	 * @param cf            Codice fiscale dell'agenzia.
	 * @param indirizzo     indirizzo completo dell'agenzia.
	 * @param comune        comune/città dell'indirizzo dell'agenzia.
	 * @param provincia     provincia dell'indirizzo dell'agenzia.
	 * @param cap           CAP dell'indirizzo dell'agenzia.
	 * @param recapito1     numero di telefono fisso (o altro numero).
	 * @param recapito2     numero di telefono mobile (o altro numero).
	 * @param email         indirizzo email.
	 * @param homePage      URL della home page dell'agenzia.
	 * @param descrizione   Descrizione HTML formattata dell'agenzia
	 */
	public synchronized void insertAgenzia(String uuid, int version, String nome, String motto, String piva, String cf, String indirizzo, String comune, String provincia, String cap, String recapito1, String recapito2, String email, String homePage, String descrizione)
	{
		// The existence check is case-insensitive, so an existing row is left exactly as it is,
		// even if the passed data is newer.
		if (this.hasAgenzia(uuid)){
			Log.w("AgenziaDBHelper", String.format("Agenzia with UUID %s is present", uuid));
			return;
		}
		ContentValues vals  = new ContentValues();
		vals.put("agenziaID", uuid);
		vals.put("version", version);
		vals.put("nome", nome);
		// Optional fields are stored as "" instead of NULL; nome and version are stored exactly as
		// given.
		vals.put("motto", AppUtils.nullToEmpty(motto));
		vals.put("piva", AppUtils.nullToEmpty(piva));
		vals.put("cf", AppUtils.nullToEmpty(cf));
		vals.put("indirizzo", AppUtils.nullToEmpty(indirizzo));
		vals.put("comune", AppUtils.nullToEmpty(comune));
		vals.put("provincia", AppUtils.nullToEmpty(provincia));
		vals.put("cap", AppUtils.nullToEmpty(cap));
		vals.put("recapito1", AppUtils.nullToEmpty(recapito1));
		vals.put("recapito2", AppUtils.nullToEmpty(recapito2));
		vals.put("email", AppUtils.nullToEmpty(email));
		vals.put("homePage", AppUtils.nullToEmpty(homePage));
		vals.put("descrizione", AppUtils.nullToEmpty(descrizione));
		SQLiteDatabase mDb = this.dbHelper.getWritableDatabase();
		// insert returns -1 on failure, which is only logged.
		final long res = mDb.insert("AGENZIA", null, vals);
		if (res < 0){
			Log.e("AgenziaDBHelper", "Error inserting new Agenzia.");
		}
	}

	/**
	 * Controlla se l'agenzia con UUID uuid è presente nel database. Il confronto sull'UUID avviene in maniera
	 * case-insensitive.
	 *
	 * @param uuid                  UUID dell'agenzia da controllare
	 * @return                      true se l'ageniza con UUID uuid è presente nel db. false altrimenti
	 */
	public synchronized boolean hasAgenzia(String uuid)
	{
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		final Cursor cur = mDb.query("AGENZIA", new String[] { "agenziaID" }, "agenziaID=? COLLATE NOCASE",
				new String[] { uuid }, null, null, null);
		try{
			// Only the row count is used; the try/finally closes the cursor on every path.
			return (cur.getCount() > 0);
		}finally{
			cur.close();
		}
	}

	/**
	 * Aggiorna una agenzia già presente nel database locale sostituendo tutti i campi con quelli
	 * passati in con new_agenzia
	 *
	 * @param new_agenzia	l'agenzia nuova da aggiornare nel db locale
	 * @return  			Il numero di agenzie modificate
	 */
	public synchronized int updateAgenzia(Agency new_agenzia)
	{
		return this.updateAgenzia(new_agenzia.getId(),
				new_agenzia.getVersion(),
				new_agenzia.getNome(),
				new_agenzia.getMotto(),
				new_agenzia.getPiva(),
				new_agenzia.getCf(),
				new_agenzia.getIndirizzo(),
				new_agenzia.getComune(),
				new_agenzia.getProvincia(),
				new_agenzia.getCap(),
				new_agenzia.getRecapito1(),
				new_agenzia.getRecapito2(),
				new_agenzia.getEmail(),
				new_agenzia.getHomePage(),
				new_agenzia.getDescrizione());
	}

	/**
	 * Aggiorna una agenzia già presente nel database locale sostituendo tutti i campi con quelli
	 * passati in ingresso.
	 *
	 * @param uuid          UUID dell'agenzia in formato stringa.
	 * @param version       Numero di versione dell'agenzia
	 * @param nome          Nome della'agenzia.
	 * @param motto         Motto dell'agenzia.
	 * @param piva          Partita IVA dell'agenzia.
	 * @param cf            Codice fiscale dell'agenzia.
	 * @param indirizzo     indirizzo completo dell'agenzia.
	 * @param comune        comune/città dell'indirizzo dell'agenzia.
	 * @param provincia     provincia dell'indirizzo dell'agenzia.
	 * @param cap           CAP dell'indirizzo dell'agenzia.
	 * @param recapito1     numero di telefono fisso (o altro numero).
	 * @param recapito2     numero di telefono mobile (o altro numero).
	 * @param email         indirizzo email.
	 * @param homePage      URL della home page dell'agenzia.
	 * @param descrizione   Descrizione HTML formattata dell'agenzia
	 * @return              Il numero di righe modificate. 0 se l'agenzia non è presente.
	 */
	public synchronized int updateAgenzia(String uuid, int version, String nome, String motto, String piva, String cf, String indirizzo, String comune, String provincia, String cap, String recapito1, String recapito2, String email, String homePage, String descrizione)
	{
		int affectedRows = 0;
		// Returns 0 without touching the table when the agency is not present.
		if (!this.hasAgenzia(uuid)){
			return affectedRows;
		}

		ContentValues vals  = new ContentValues();
		// Also rewrites agenziaID with the caller's spelling, so a match that differs only in
		// letter case takes on the new casing.
		vals.put("agenziaID", uuid);
		vals.put("version", version);
		vals.put("nome", nome);
		vals.put("motto", AppUtils.nullToEmpty(motto));
		vals.put("piva", AppUtils.nullToEmpty(piva));
		vals.put("cf", AppUtils.nullToEmpty(cf));
		vals.put("indirizzo", AppUtils.nullToEmpty(indirizzo));
		vals.put("comune", AppUtils.nullToEmpty(comune));
		vals.put("provincia", AppUtils.nullToEmpty(provincia));
		vals.put("cap", AppUtils.nullToEmpty(cap));
		vals.put("recapito1", AppUtils.nullToEmpty(recapito1));
		vals.put("recapito2", AppUtils.nullToEmpty(recapito2));
		vals.put("email", AppUtils.nullToEmpty(email));
		vals.put("homePage", AppUtils.nullToEmpty(homePage));
		vals.put("descrizione", AppUtils.nullToEmpty(descrizione));

		SQLiteDatabase mDb = this.dbHelper.getWritableDatabase();
		// Every column is overwritten, using the same null-to-"" rule as insert.
		affectedRows = mDb.update("AGENZIA", vals, "agenziaID=? COLLATE NOCASE", new String[]{ uuid });
		if (affectedRows < 0){
			Log.e("AgenziaDBHelper", "Error updating Agenzia.");
		}
		return affectedRows;
	}

	/**
	 * @return      L'insieme di tutti UUID delle agenzie presenti nel database
	 */
	public synchronized Set<String> getAgenziaIds()
	{
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		Cursor cur = mDb.query("AGENZIA", new String[] { "agenziaID" }, null, null, null, null, null);
		Set<String> uuids = new HashSet<String>(cur.getCount());
		while (cur.moveToNext()){
			// Index 0 is agenziaID, the only projected column.
			uuids.add(cur.getString(0));
		}
		cur.close();
		return uuids;
	}

	/**
	 * Esegue un aggiornamento delle agenzie dal DB remoto rispetto al DB locale.
	 */
	public void syncAgenzie(Context context){
		// The flag is set before any work and is cleared in the finally block, so an early return
		// or an exception cannot leave it stuck at true.
		if (updating.compareAndSet(false, true)){
			try{
				Log.d("AgenziaDBHelper", "Starting UpdateAgenzie");
				final long now = System.currentTimeMillis();
				// 15 * 60 * 1000 = 900000 ms. The timestamp is stored before the request, so a
				// failed fetch also blocks new attempts for 15 minutes.
				if ((now - lastUpdateMillis) < 15 * 60 * 1000){
					Log.d("AgenziaDBHelper", "Update is not necessary. We wait at least 15 minutes");
					return;
				}else{
					lastUpdateMillis = now;
				}

				AgenziaSyncResult result = WebServiceClient.loadAgenzie(0, 0, context);
				List<Agency> agenzie = result.getAgenziaList();
				// An error or a null list leaves the local table untouched.
				if (result.isError() || agenzie == null){
					return;
				}else if (agenzie.size() == 0){
					// An empty but successful response is taken as "no agencies" and wipes the
					// whole table.
					Log.w("AgenziaDBHelper", "We received an empty list. We delete all entries from DB");
					this.dbHelper.getWritableDatabase().execSQL("DELETE FROM AGENZIA");
					return;
				}

				// ci sono elementi da considerare
				final Set<String> localAgenzieIds = getAgenziaIds();
				// The IDs just received, in lower case, for the deletion pass below.
				final Set<String> webAgenzieIds = new HashSet<String>(agenzie.size());
				for (Agency a : agenzie)
				{
					webAgenzieIds.add(a.getId().toLowerCase(Locale.ROOT));
					// Updates only when the local version is strictly older. Otherwise it calls
					// insertAgenzia, which adds new agencies and skips existing ones with a
					// warning. getVersion's -1 for a missing row is never reached here, because
					// hasAgenzia is checked first.
					if (hasAgenzia(a.getId()) && (getVersion(a.getId()) < a.getVersion())){
						// agenzia modificata. Update necessario
						this.updateAgenzia(a);
					}
					else{
						// nuova agenzia. Inseriamola
						this.insertAgenzia(a);
					}
				}

				// rimuoviamo dal database tutti le agenzie non presenti nella lista letta
				for (String uid :  localAgenzieIds){
					// Compared in lower case, as deleteAgenzia matches without regard to case.
					if (!webAgenzieIds.contains(uid.toLowerCase(Locale.ROOT))){
						Log.w("AgenziaDBHelper", String.format("Agenzia %s deleted", uid));
						this.deleteAgenzia(uid);
					}
				}
			}finally{
				// sblocco gli altri thread di aggiornamento
				updating.set(false);
			}
		}else{
			Log.w("AgenziaDBHelper", "Cannot execute another instance of UpdateAgenzie thread");
		}
	}

	/**
	 * Rimuove una agenzia già presente nel database.
	 *
	 * @param uuid      UUID dell'agenzia da rimuovere   .
	 */
	public synchronized void deleteAgenzia(String uuid)
	{
		// confronto case insensitive sull'UUID
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int rowsAffected = db.delete("AGENZIA", "agenziaID=? COLLATE NOCASE", new String[]{ uuid });
		Log.i("AgenziaDBHelper", String.format("Removed agenzia ID %s. Row affected %d.", uuid, rowsAffected));
	}

	/**
	 * Torna un oggetto Agenzia del DB locale tramite l'UUID.
	 *
	 * @param uuid              UUID dell'agenzia in formato stringa.
	 * @return                  L'oggetto Agenzia trovato, null se non c'è un match con la query.
	 */
	public synchronized Agency getAgenzia(String uuid)
	{
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		final Cursor cur = mDb.query("AGENZIA", null, "agenziaID=? COLLATE NOCASE",
				new String[] { uuid }, null, null, null);
		Agency agenzia = null;
		// When several rows match without regard to case, only the first is returned.
		if (cur.getCount() > 0){
			cur.moveToFirst();
			agenzia = readAgenzia(cur);
		}
		cur.close();
		return agenzia;
	}

	/**
	 * Torna il numero di versione dell'agenzia con identificativo "uuid"
	 *
	 * @param uuid  Id dell'agenzia
	 * @return      Il numero di versione dell'agenzia o "-1" se l'agenzia non è stata trovata
	 */
	public synchronized int getVersion(String uuid){
		SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
		final Cursor cur = mDb.query("AGENZIA", new String[] { "version" }, "agenziaID=? COLLATE NOCASE ",
				new String[] { uuid }, null, null, null);
		try{
			if (cur.getCount() > 0){
				cur.moveToFirst();
				// Returns 0 if the column is missing; -1 means only that no row matched.
				return DBHelper.getInt(cur, "version");
			}
			return -1;
		}finally{
			cur.close();
		}
	}
}
