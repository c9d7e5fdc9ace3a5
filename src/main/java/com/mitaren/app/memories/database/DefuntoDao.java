package com.mitaren.app.memories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitaren.app.memories.model.DeceasedCard;

import java.util.ArrayList;
import java.util.Date;

/**
 * Classe per l'accesso al database dei defunti, sulla tabella defunto.
 */
public class DefuntoDao
{
    private final DBHelper dbHelper;
    private static DefuntoDao instance;

    // private constructor
    private DefuntoDao(Context ctx)
    {
        this.dbHelper = DBHelper.getInstance(ctx);
    }

    /**
     * è un singleton perché in questo modo non ho problemi di concorrenza
     * sulla lettura dei dati dal DB
     * @return	L'unica istanza di questa classe
     */
    public static synchronized DefuntoDao getInstance(Context context)
    {
        if (instance == null){
            instance = new DefuntoDao(context);
        }
        return instance;
    }
    
    /**
     * Funzione di utilità che torna un oggetto DeceasedCard a partire dal suo record
     * presente nella tabella defunto del Database.
     *
     * @param cur       cursore posizionato sul record del defunto da tornare
     * @return          L'oggetto DeceasedCard associato al record attualmente in cur
     */
    private static DeceasedCard readDefunto(Cursor cur)
    {
        DeceasedCard defunto = new DeceasedCard();
        defunto.setId(DBHelper.getString(cur, "defuntoID"));
        defunto.setAgenziaId(DBHelper.getString(cur, "agenziaID"));
        // The stored long version is narrowed to int.
        defunto.setVersion((int)DBHelper.getLong(cur, "version"));
        defunto.setNome(DBHelper.getString(cur, "nome"));
        defunto.setCognome(DBHelper.getString(cur, "cognome"));
        defunto.setDedica(DBHelper.getString(cur, "dedica"));
        // Dates are stored as milliseconds; a missing column gives 0, that is, the epoch.
        defunto.setDataDiNascita(new Date(DBHelper.getLong(cur, "dataNascita")));
        defunto.setDataDecesso(new Date(DBHelper.getLong(cur, "dataMorte")));
        defunto.setBiografia(DBHelper.getString(cur, "biografia"));
        defunto.setFotoHash(DBHelper.getString(cur, "fotoHash"));
        defunto.setPreferito(DBHelper.getBoolean(cur, "preferito"));
        defunto.setComuneDecesso(DBHelper.getString(cur, "comuneDecesso"));
        defunto.setProvinciaDecesso(DBHelper.getString(cur, "provinciaDecesso"));
        defunto.setComuneNascita(DBHelper.getString(cur, "comuneNascita"));
        defunto.setProvinciaNascita(DBHelper.getString(cur, "provinciaNascita"));
        return defunto;
    }
    
    /**
     * Setta (o toglie) il defunto "defuntoUuid" dalla lista "Preferiti"
     *
     * @param defuntoUuid   UUID del defunto da "preferire"
     * @param preferito     Se true il defunto sarà aggiunto a preferiti altrimenti verrà rimosso
     * @return              Il numero di record che hanno subito cambiamenti
     */
    public synchronized int setPreferito(String defuntoUuid, boolean preferito)
    {
        int rowsAffected = 0;
        // An absent defunto returns 0 without writing anything.
        if (this.hasDefunto(defuntoUuid)){
            ContentValues vals  = new ContentValues(1);
            // The CHECK constraint on preferito only allows 0 or 1.
            vals.put("preferito", preferito ? 1 : 0);
            SQLiteDatabase mDb = this.dbHelper.getWritableDatabase();
            rowsAffected = mDb.update("defunto", vals, "defuntoID=? COLLATE NOCASE", new String[]{ defuntoUuid });
            if (rowsAffected < 0){
                Log.e("DefuntoDBHelper", "Error updating 'preferito' field on defunto");
            }
        }
        return rowsAffected;
    }

    /**
     *  @return tutti i preferiti
     */
    public synchronized ArrayList<DeceasedCard> getPreferiti()
    {
        String selection = "preferito=?";
        SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
        // The "1" is bound as the value of preferito; the newest dates of death come first.
        final Cursor cursor = mDb.query("defunto", null, selection, 
                new String[]{"1"}, null, null, "dataMorte DESC");
        final ArrayList<DeceasedCard> defunti = new ArrayList<DeceasedCard>(cursor.getCount());
        while (cursor.moveToNext()) {
            defunti.add(readDefunto(cursor));
        }
        cursor.close();
        return defunti;
    }

    /**
     * Aggiunge un nuovo defunto nel DB locale dei defunti, se non è già presente.
     *
     * @param uuid              UUID del defunto in formato stringa.
     * @param version           Version of the defunto
     * @param agenziaId         UUID of the agenzia.
     * @param preferito         Field "preferito" to be set.
     * @param nome              Nome del defunto.
     * @param cognome           Cognome del defunto.
     * @param dataNascita       data di nascita del defunto in millisecondi.
     * @param dataMorte         data di morte del defunto in millisecondi.
     * @param comuneDecesso     Comune del luogo di decesso
     * @param provinciaDecesso  Provincia del luogo di decesso
     * @param comuneNascita     Comune del luogo di nascita
     * @param provinciaNascita  Provincia del luogo di nascita
     * @param dedica            (OPZIONALE) frase di dedica. Default "".
     * @param biografia         (OPZIONALE) biografia del defunto. Default "".
     * @param fotoHash          (OPZIONALE) hash univoco della foto memorizzata in locale.
     */
    public synchronized void insertDefunto(String uuid, int version, String agenziaId, boolean preferito, String nome, String cognome, Long dataNascita, Long dataMorte, String comuneDecesso, String provinciaDecesso, String comuneNascita, String provinciaNascita, String dedica, String biografia, String fotoHash)
    {
        // The existence check is case-insensitive, so an existing row is never overwritten here;
        // use updateDefunto for that.
        if (this.hasDefunto(uuid)){
            Log.w("DefuntoDBHelper", String.format("Defunto with uid %s is present", uuid));
            return;
        }
        ContentValues vals  = new ContentValues(10);
        vals.put("defuntoID", uuid);
        vals.put("version", version);
        vals.put("agenziaID", agenziaId);
        vals.put("nome", nome);
        vals.put("cognome", cognome);
        // Null Long dates are stored as NULL, not converted.
        vals.put("dataNascita", dataNascita);
        vals.put("dataMorte", dataMorte);
        // Optional text fields are stored as "" instead of NULL; nome, cognome and agenziaID are
        // stored exactly as given.
        vals.put("dedica", (dedica == null) ? "" : dedica);
        vals.put("biografia", (biografia == null) ? "" : biografia);
        vals.put("fotoHash", (fotoHash == null) ? "" : fotoHash);
        vals.put("preferito", preferito ? 1 : 0);
        vals.put("provinciaDecesso", (provinciaDecesso == null) ? "" : provinciaDecesso);
        vals.put("comuneDecesso", (comuneDecesso == null) ? "" : comuneDecesso);
        vals.put("provinciaNascita", (provinciaNascita == null) ? "" : provinciaNascita);
        vals.put("comuneNascita", (comuneNascita == null) ? "" : comuneNascita);

        SQLiteDatabase mDb = this.dbHelper.getWritableDatabase();
        final long res = mDb.insert("defunto", null, vals);
        if (res < 0){
            Log.e("DefuntoDBHelper", "Error inserting new DefuntoDB.");
        }
    }
    
    /**
     * Fornisce una conferma in merito alla presenza del defunto con UUID "uuid" nel db locale.
     * Il confronto sulla UUID avviene in maniera case insensitive.
     *
     * @param uuid                  UUID del defunto da controllare
     * @return                      true se il defunto con UUID uuid è presente nel db. false altrimenti
     */
    public synchronized boolean hasDefunto(String uuid)
    {
        SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
        final Cursor cur = mDb.query("defunto", new String[] { "defuntoID" }, "defuntoID=? COLLATE NOCASE",
                new String[] { uuid }, null, null, null);
        // Attenzione ricordarsi di chiudere sempre il cursore se
        // si torna prima di una eccezione.
        try{
            // Only the count is needed; the finally block closes the cursor even on an early
            // return.
            return (cur.getCount() > 0);
        }finally{
            cur.close();
        }
    }

    /**
     * Aggiorna un defunto già presente nel database locale dei defunti.
     *
     * @param uuid          UUID del defunto in formato stringa.
     * @param version       Version of the defunto
     * @param agenziaId     UUID of the agenzia.
     * @param preferito     Field "preferito" to be set.
     * @param nome          (OPZIONALE) Nome del defunto.
     * @param cognome       (OPZIONALE)  Cognome del defunto.
     * @param dataNascita   (OPZIONALE) data di nascita del defunto in millisecondi.
     * @param dataMorte     (OPZIONALE) data di morte del defunto in millisecondi.
     * @param comuneDecesso Comune del luogo di decesso
     * @param provinciaDecesso  Provincia del luogo di decesso
     * @param comuneNascita Comune del luogo di nascita
     * @param provinciaNascita  Provincia del luogo di nascita
     * @param dedica        (OPZIONALE) frase di dedica. Default "".
     * @param biografia     (OPZIONALE) biografia del defunto. Default "".
     * @param fotoHash      (OPZIONALE) hash univoco della foto memorizzata in locale.
     * @return              Il numero di record modificati
     */
    public synchronized int updateDefunto(String uuid, int version, String agenziaId, boolean preferito, String nome, String cognome, Long dataNascita, Long dataMorte, String comuneDecesso, String provinciaDecesso, String comuneNascita, String provinciaNascita, String dedica, String biografia, String fotoHash)
    {
        // Every column, preferito included, is overwritten, so callers must pass the current
        // preferito value to keep it.
        int rowsAffected = 0;
        if (this.hasDefunto(uuid)){
            ContentValues vals  = new ContentValues(10);
            // Also rewrites defuntoID with the caller's spelling, so a match that differs only in
            // letter case takes on the new casing.
            vals.put("defuntoID", uuid);
            vals.put("version", version);
            vals.put("agenziaID", agenziaId);
            vals.put("nome", nome);
            vals.put("cognome", cognome);
            vals.put("dataNascita", dataNascita);
            vals.put("dataMorte", dataMorte);
            vals.put("dedica", (dedica == null) ? "" : dedica);
            vals.put("biografia", (biografia == null) ? "" : biografia);
            vals.put("fotoHash", (fotoHash == null) ? "" : fotoHash);
            vals.put("preferito", preferito ? 1 : 0);
            vals.put("provinciaDecesso", (provinciaDecesso == null) ? "" : provinciaDecesso);
            vals.put("comuneDecesso", (comuneDecesso == null) ? "" : comuneDecesso);
            vals.put("provinciaNascita", (provinciaNascita == null) ? "" : provinciaNascita);
            vals.put("comuneNascita", (comuneNascita == null) ? "" : comuneNascita);

            SQLiteDatabase mDb = this.dbHelper.getWritableDatabase();
            rowsAffected = mDb.update("defunto", vals, "defuntoID=? COLLATE NOCASE", new String[]{ uuid });
            // update returns the number of rows changed; a negative result is only logged.
            if (rowsAffected < 0){
                Log.e("DefuntoDBHelper", "Error updaging defunto.");
            }
        }
        return rowsAffected;
    }

    /**
     * Basta che sia presente nel DB locale un record defunto con UUID uuid (confronto case insensitive)
     * e campo "preferito" impostato a 1 nel database interno per considerare il defunto
     * tra quelli "preferiti" dall'utente.
     *
     * @param    uuid                    UUID del defunto da controllare in formato stringa
     * @return                           true se il defunto con UUID uuid è presente ed è tra i preferiti
     */
    public synchronized boolean isPreferito(String uuid)
    {
        // An absent defunto returns false before the second query runs.
        if (!this.hasDefunto(uuid)){
            return false;
        }
        SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
        // Same case-insensitive ID match, with the extra requirement that preferito is 1.
        String selection = "defuntoID=? COLLATE NOCASE AND preferito= 1";
        final Cursor cursor = mDb.query("defunto", new String[]{"defuntoID"}, selection,
                new String[]{ uuid }, null, null, null);
        try{
            return (cursor.getCount() > 0);
        }finally{
            cursor.close();
        }
    }
    
    /**
     * Torna un oggetto Defunto del DB locale tramite l'UUID del defunto.
     *
     * @param uuid              UUID del defunto in formato stringa.
     * @return                  L'oggetto defunto trovato, null se non c'è un match con la query.
     */
    public synchronized DeceasedCard getDefunto(String uuid)
    {
        SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
        final Cursor cur = mDb.query("defunto", null, "defuntoID=? COLLATE NOCASE",
                new String[] { uuid }, null, null, null);
        DeceasedCard defunto = null;
        // When several rows match without regard to case, only the first is returned.
        if (cur.getCount() > 0){
            cur.moveToFirst();
            defunto = readDefunto(cur);
        }
        cur.close();
        return defunto;
    }

    /**
     * Torna il nome e cognome di un defunto dato l'id.
     *
     * @param uuid         UUID del defunto di interesse
     * @return             La stringa contenente il nome completo del defunto. Stringa vuota se non esiste un defunto con id uuid.
     */
    public synchronized String getDefuntoName(String uuid)
    {
        SQLiteDatabase mDb = this.dbHelper.getReadableDatabase();
        final Cursor cursor = mDb.query("defunto", new String[]{"nome", "cognome"}, "defuntoID=? COLLATE NOCASE",
                new String[]{uuid}, null, null, null);
        String nomeCompleto = "";
        if (cursor.getCount() > 0){
            cursor.moveToFirst(); // just one result
            // With a matching row the result always contains the separating space, even when a
            // name part is empty.
            nomeCompleto = DBHelper.getString(cursor, "nome") + " " + DBHelper.getString(cursor, "cognome");
        }
        cursor.close();
        return nomeCompleto;
    }
}
