package com.mitaren.app.memories.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Classe per la creazione dello schema e la gestione del database del applicazione.
 */
public class DBHelper extends SQLiteOpenHelper
{
    /**
     * Raising this requires a matching upgradeToVersionN step chained from the last one and the
     * same change in onCreate.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "Memories.db";
    private static DBHelper instance;

    // singleton pattern
    private DBHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DBHelper getInstance(Context ctx)
    {
        if (instance == null){
            // Keeps the application context, because the singleton outlives whatever component
            // first asked for it.
            instance = new DBHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Torna il valore nel campo "colName" di tipo String a partire da un record di qualsiasi tabella.
     *
     * @param cursor		cursore posizionato sul record della tabella
     * @param colName       nome della colonna da recuperare
     * @return         	Il valore letto. "" (stringa vuota) se colName non esiste nella tabella
     */
    static String getString(Cursor cursor, String colName)
    {
        int index = cursor.getColumnIndex(colName);
        // A missing column gives ""; a column that exists but holds NULL is returned as the cursor
        // gives it, without conversion.
        return (index < 0) ? "" : cursor.getString(index);
    }
    
    /**
     * Torna il valore nel campo "colName" di tipo long a partire da un record di qualsiasi tabella.
     *
     * @param cursor		cursore posizionato sul record della tabella
     * @param colName    nome della colonna da recuperare
     * @return              Il valore letto. 0 se colName non esiste nella tabella
     */
    static long getLong(Cursor cursor, String colName)
    {
        int index = cursor.getColumnIndex(colName);
        // A missing column gives 0, which callers building a Date turn into the epoch.
        return (index < 0) ? 0 : cursor.getLong(index);
    }

    /**
     * Torna il valore nel campo "colName" di tipo boolean a partire da un record di qualsiasi tabella.
     * Se il campo indicato da colName non esiste viene tornato false.
     *
     * @param cursor		cursore posizionato sul record della tabella
     * @param colName       nome della colonna da recuperare
     * @return              Il valore letto. false se colName non esiste nella tabella
     */
    static boolean getBoolean(Cursor cursor, String colName)
    {
        int index = cursor.getColumnIndex(colName);
        // Any non-zero value counts as true; a missing column counts as false.
        return (index >= 0 && cursor.getInt(index) != 0);
    }

    static int getInt(Cursor cursor, String colName)
    {
        int index = cursor.getColumnIndex(colName);
        return (index < 0) ? 0 : cursor.getInt(index);
    }

    /**
     * Used only on fresh installs, so it must give the same schema as running every upgrade step
     * from version 1 up to DATABASE_VERSION.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // definiamo la tabella dei defunti
        db.execSQL(
                "CREATE TABLE defunto ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "defuntoID TEXT NOT NULL UNIQUE,"
                        + "version INTEGER,"
                        + "agenziaID TEXT,"
                        + "preferito BOOLEAN NOT NULL DEFAULT 0 CHECK (preferito IN (0,1)),"
                        + "nome TEXT,"
                        + "cognome TEXT,"
                        + "dataNascita INTEGER,"
                        + "dataMorte INTEGER,"
                        + "dedica TEXT,"
                        + "biografia TEXT,"
                        + "comuneNascita TEXT,"
                        + "provinciaNascita TEXT,"
                        + "comuneDecesso TEXT,"
                        + "provinciaDecesso TEXT,"
                        + "fotoHash TEXT)");
        // adminKey is UNIQUE, but defuntoID is not, so one defunto can have several keys.
        db.execSQL(
                "CREATE TABLE ADMIN_KEY ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "adminKey TEXT NOT NULL UNIQUE,"
                        + "defuntoID TEXT NOT NULL)");
        db.execSQL(
                "CREATE TABLE AGENZIA ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "agenziaID TEXT NOT NULL UNIQUE,"
                        + "version INTEGER,"
                        + "nome TEXT,"
                        + "motto TEXT,"
                        + "piva TEXT,"
                        + "cf TEXT,"
                        + "indirizzo TEXT,"
                        + "comune TEXT,"
                        + "provincia TEXT,"
                        + "cap TEXT,"
                        + "recapito1 TEXT,"
                        + "recapito2 TEXT,"
                        + "email TEXT,"
                        + "homePage TEXT,"
                        + "descrizione TEXT)");
        db.execSQL(
                "CREATE TABLE PROPERTY_CONFIG ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "name TEXT NOT NULL UNIQUE,"
                        + "value TEXT NOT NULL,"
                        + "version INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each step calls the next, so only the branch matching oldVersion starts the chain, which
        // always ends at version 9. Example: oldVersion 6 runs the steps to versions 7, 8 and 9.
        Log.w("DBHelper", String.format("Upgrading from %s to %s", oldVersion, newVersion));
        //Upgrade all versions of database in incremental way
        if (oldVersion == 1)
            upgradeToVersion2(db);
        if (oldVersion == 2)
            upgradeToVersion3(db);
        if (oldVersion == 3)
            upgradeToVersion4(db);
        if (oldVersion == 4)
            upgradeToVersion5(db);
        if (oldVersion == 5)
            upgradeToVersion6(db);
        if (oldVersion == 6)
            upgradeToVersion7(db);
        if (oldVersion == 7)
            upgradeToVersion8(db);
        if (oldVersion == 8)
            upgradeToVersion9(db);
    }

    /**
     *  Eseguita con l'upgrade della versione 1 alla versione 2
     *
     *  @param db       Il database da aggiornare
     */
    private void upgradeToVersion2(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 2");
        db.execSQL("ALTER TABLE defunto ADD COLUMN biografia TEXT");
        // Chains to the next step; removing a call would leave every later step unapplied for
        // older databases.
        this.upgradeToVersion3(db);
    }

    /**
     *  Eseguita con l'upgrade della versione 2 alla versione 3
     *
     *  @param db       Il database da aggiornare
     */
    private void upgradeToVersion3(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 3");
        db.execSQL( "CREATE TABLE ADMIN_KEY ("
                + "_id INTEGER PRIMARY KEY,"
                + "adminKey TEXT NOT NULL UNIQUE,"
                + "defuntoID TEXT NOT NULL)");
        this.upgradeToVersion4(db);
    }
    
    /**
     *  Upgrade to version 4. Add the fields "fotoHash" and "preferito" to defunto table and set "preferito"
     *  on every existing row.
     * 
     *  @param db       The database to be upgraded
     */
    private void upgradeToVersion4(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 4");
        // add the new column "fotoHash" to the defunto table
        db.execSQL("ALTER TABLE defunto ADD COLUMN fotoHash TEXT");
        // tutti i defunti già presenti diventano preferiti
        db.execSQL("ALTER TABLE defunto ADD COLUMN preferito BOOLEAN NOT NULL DEFAULT 0 CHECK (preferito IN (0,1))");
        // The new column defaults to 0, so this turns every existing row into a favourite.
        db.execSQL("UPDATE defunto SET preferito = 1");
        this.upgradeToVersion5(db);
    }
    
    /**
     * Upgrade to version 5. Adds the field "agenziaID" to defunto table and resets the version of every defunto.
     *  
     *  @param db       The database to be upgraded
     */
    private void upgradeToVersion5(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 5");
        db.execSQL("ALTER TABLE defunto ADD COLUMN agenziaID TEXT");
        // Resets version to 0 on every existing defunto row.
        db.execSQL("UPDATE defunto SET version = 0");
        this.upgradeToVersion6(db);
    }

    private void upgradeToVersion6(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 6");
        // la colonna "descrizione" viene aggiunta con la versione 8
        db.execSQL("CREATE TABLE AGENZIA ("
                + "_id INTEGER PRIMARY KEY, "
                + "agenziaID TEXT NOT NULL UNIQUE,"
                + "version INTEGER,"
                + "nome TEXT,"
                + "motto TEXT,"
                + "piva TEXT,"
                + "cf TEXT,"
                + "indirizzo TEXT,"
                + "comune TEXT,"
                + "provincia TEXT,"
                + "cap TEXT,"
                + "recapito1 TEXT,"
                + "recapito2 TEXT,"
                + "email TEXT,"
                + "homePage TEXT)");
        this.upgradeToVersion7(db);
    }

    private void upgradeToVersion7(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 7");
        db.execSQL("ALTER TABLE defunto ADD COLUMN comuneNascita TEXT");
        db.execSQL("ALTER TABLE defunto ADD COLUMN provinciaNascita TEXT");
        db.execSQL("ALTER TABLE defunto ADD COLUMN comuneDecesso TEXT");
        db.execSQL("ALTER TABLE defunto ADD COLUMN provinciaDecesso TEXT");
        this.upgradeToVersion8(db);
    }

    private void upgradeToVersion8(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 8");
        // The AGENZIA table created in the step to version 6 lacks this column, so this step must
        // run after it.
        db.execSQL( "ALTER TABLE AGENZIA ADD COLUMN descrizione TEXT;");
        this.upgradeToVersion9(db);
    }

    private void upgradeToVersion9(SQLiteDatabase db){
        Log.i("DBHelper", "Upgrading DB to version 9");
        // Last step of the chain; a step to version 10 would have to be called from here.
        db.execSQL( "CREATE TABLE PROPERTY_CONFIG ("
                + "_id INTEGER PRIMARY KEY, "
                + "name TEXT NOT NULL UNIQUE,"
                + "value TEXT NOT NULL,"
                + "version INTEGER)");
    }
}
