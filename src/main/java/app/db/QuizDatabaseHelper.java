/*
 * Creates and versions database.db, which holds the elenco, stat_mat, stat_dom, preferiti, stored,
 * risposte, cartelle, domande_cartelle, simulazioni and tmp tables. onCreate writes the version-11
 * schema in one go. onUpgrade takes an older file up to 11 by entering the switch at its stored
 * version and falling through one step per version. Steps that drop elenco columns use
 * migrateTable, which reads the live column list through getColumnNames and copies the rows into a
 * rebuilt table. The domande and materie tables that QuizDao2 queries are not created here;
 * QuizDao2 reads them through SharedDatabaseHelper's file.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuizDatabaseHelper extends SQLiteOpenHelper {

    /**
     * When this exceeds the stored version, SQLiteOpenHelper calls onUpgrade with the old number.
     * Each new version needs a case at the end of onUpgrade and the same change in onCreate,
     * because fresh installs never run onUpgrade.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "database.db";

    public QuizDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    // Recreates the table with the new schema and copies over the columns that still exist.
    private void migrateTable(SQLiteDatabase db, String newTableSchema, String tableName, String[] columnsNoLongerInNewTable) throws SQLException {
        // The old column names come from the live table, so the copy carries whatever columns
        // exist now, and names in columnsNoLongerInNewTable that are absent are ignored.
        // newTableSchema must create a table named tableName that contains every remaining column,
        // or the INSERT throws.
        List oldColumns = getColumnNames(db, tableName);
        oldColumns.removeAll(Arrays.asList(columnsNoLongerInNewTable));
        String commaSepOldColumns = TextUtils.join(",", oldColumns);
        // Renaming first frees the name for newTableSchema. If a later statement throws, the rows
        // stay in tableName_old and the SQLException goes to the caller.
        db.execSQL("ALTER TABLE "+tableName+" RENAME TO "+tableName+"_old;");
        db.execSQL(newTableSchema);
        // With elenco columns id through sort plus gsort, and gsort dropped, both column lists
        // name every column except gsort, and any column that exists only in the new schema, such
        // as download, takes its default.
        String sql = "INSERT INTO "+tableName+"("+ commaSepOldColumns + ") SELECT "+ commaSepOldColumns +" FROM "+tableName+"_old;";
        db.execSQL(sql);
        db.execSQL("DROP TABLE "+tableName+"_old;");
    }

    public List getColumnNames(SQLiteDatabase database, String table) {
        String query = "pragma table_info(" + table + ");";
        List columns = new ArrayList();
        Cursor cursor = database.rawQuery(query, null);
        while ( cursor.moveToNext() ) {
            columns.add(cursor.getString( cursor.getColumnIndex("name") ) );
        }
        cursor.close();
        return columns;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,has_esatte int(1) NOT NULL DEFAULT '1',versione int(11) NOT NULL,alternative int(11) NOT NULL,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',download int(11) NOT NULL DEFAULT '0',versioneDB int(11) NOT NULL DEFAULT '0',versioneDBnext int(11) NOT NULL DEFAULT '-1',PRIMARY KEY (id,parentid));");
        database.execSQL("CREATE TABLE stat_mat (id_conc varchar(20) NOT NULL,id_mat varchar(20) NOT NULL,last int(11) NOT NULL DEFAULT '0',risp int(11) NOT NULL DEFAULT '0',ecc int(11) NOT NULL DEFAULT '0',ott int(11) NOT NULL DEFAULT '0',buo int(11) NOT NULL DEFAULT '0',suf int(11) NOT NULL DEFAULT '0',med int(11) NOT NULL DEFAULT '0',ins int(11) NOT NULL DEFAULT '0',nor int(11) NOT NULL DEFAULT '0',PRIMARY KEY (id_conc, id_mat));");
        database.execSQL("CREATE TABLE stat_dom (id_conc varchar(20) NOT NULL,id_mat varchar(20) NOT NULL,id_dom varchar(20) NOT NULL,ok int(11) NOT NULL DEFAULT '0',risp int(11) NOT NULL DEFAULT '0',sim int(11) NOT NULL DEFAULT '0',PRIMARY KEY (id_conc, id_mat, id_dom));");
        database.execSQL("CREATE TABLE preferiti (id varchar(20) NOT NULL,PRIMARY KEY (id));");
        database.execSQL("CREATE TABLE tmp_domande (ID VARCHAR(255) NOT NULL,Domanda LONGTEXT,R1 TEXT, C DOUBLE NULL DEFAULT -1,immagine VARCHAR(255), allegato VARCHAR(255) NOT NULL,materia VARCHAR(255) NOT NULL,PRIMARY KEY (`ID`));");
        database.execSQL("CREATE TABLE stored (testid INT(11) NOT NULL,CID VARCHAR(255) NOT NULL,ID VARCHAR(255) NOT NULL,Domanda LONGTEXT,R1 TEXT, C DOUBLE NULL DEFAULT -1,immagine VARCHAR(255), allegato VARCHAR(255) NOT NULL,materia VARCHAR(255) NOT NULL,risp DOUBLE NULL DEFAULT -1,verifica DOUBLE NULL DEFAULT 0,posizione INT NOT NULL,PRIMARY KEY (`testid`,`ID`));");
        database.execSQL("CREATE TABLE risposte (CID VARCHAR(255) NOT NULL,ID VARCHAR(255) NOT NULL,C_MY DOUBLE NULL DEFAULT -1,C_WEB DOUBLE NULL DEFAULT -1,C_USER TEXT,PRIMARY KEY (`CID`,`ID`));");
        database.execSQL("CREATE TABLE tmp_materie (ID varchar(255) NOT NULL,nome varchar(255) DEFAULT NULL,numdomande int(11) DEFAULT NULL,test int(11) DEFAULT NULL,optional int(11) NOT NULL DEFAULT '0',sort int(11) NOT NULL DEFAULT '0',numcollegate int(11) DEFAULT '0',PRIMARY KEY (`ID`));");
        database.execSQL("CREATE TABLE cartelle (ID_CART INTEGER PRIMARY KEY,ID_CONC VARCHAR(255) NOT NULL,NOME VARCHAR(255) NOT NULL,ESCLUDI_SIM INT(1) NOT NULL);");
        database.execSQL("CREATE TABLE domande_cartelle (ID_CONC VARCHAR(255) NOT NULL,ID_CART INT(11) NOT NULL,ID_DOM VARCHAR(255) NOT NULL,TXTPREVIEW VARCHAR(255) NOT NULL,MATERIA VARCHAR(255) NOT NULL,PRIMARY KEY (ID_CONC, ID_CART, ID_DOM));");
        database.execSQL("CREATE TABLE simulazioni (ID_TEST INTEGER,ID_CONC VARCHAR(255) NOT NULL,OK DOUBLE NULL DEFAULT 0,ERR DOUBLE NULL DEFAULT 0,NO DOUBLE NULL DEFAULT 0,PUNTI DOUBLE NULL DEFAULT 0,DATA DOUBLE NULL DEFAULT 0,PRIMARY KEY (ID_TEST));");
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction, so an uncaught exception rolls back every
     * step and keeps the old version. The SQLExceptions caught around migrateTable are only
     * recorded, and the remaining steps still run. Example: a version-8 file enters at case 8,
     * creates cartelle and domande_cartelle, then runs cases 9 and 10.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Cases fall through so every later migration step runs as well.
        switch (oldVersion) {
            // Both tables are dropped and recreated empty, so a version-1 file loses all its
            // elenco and preferiti rows.
            case 1: {
                database.execSQL("DROP TABLE IF EXISTS elenco");
                database.execSQL("DROP TABLE IF EXISTS preferiti");

                database.execSQL("CREATE TABLE preferiti (id varchar(20) NOT NULL,PRIMARY KEY (id));");
                // elenco takes version 2's schema, which the later steps rebuild and extend.
                database.execSQL("CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,random int(11) NOT NULL,versione int(11) NOT NULL,alternative int(11) NOT NULL,materie varchar(100) NOT NULL ,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',gsort int(11) NOT NULL DEFAULT '1000',PRIMARY KEY (id,parentid));");
            }
            // elenco is rebuilt twice with the same schema. The first rebuild drops gsort and adds
            // download at its default 0. The second copies every column except download, so
            // download takes 0 again.
            case 2: {
                database.execSQL("CREATE TABLE tmp_domande (ID VARCHAR(255) NOT NULL,Domanda LONGTEXT,R1 TEXT, C DOUBLE NULL DEFAULT -1,immagine VARCHAR(255), allegato VARCHAR(255) NOT NULL,materia VARCHAR(255) NOT NULL,PRIMARY KEY (`ID`));");
                try {
                    migrateTable(database, "CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,random int(11) NOT NULL,versione int(11) NOT NULL,alternative int(11) NOT NULL,materie varchar(100) NOT NULL ,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',download int(11) NOT NULL DEFAULT '0',PRIMARY KEY (id,parentid));", "elenco", new String[]{"gsort"});
                    migrateTable(database, "CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,random int(11) NOT NULL,versione int(11) NOT NULL,alternative int(11) NOT NULL,materie varchar(100) NOT NULL ,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',download int(11) NOT NULL DEFAULT '0',PRIMARY KEY (id,parentid));", "elenco", new String[]{"download"});
                } catch (SQLException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
            case 3: {
                database.execSQL("CREATE TABLE stored (testid INT(11) NOT NULL,CID VARCHAR(255) NOT NULL,ID VARCHAR(255) NOT NULL,Domanda LONGTEXT,R1 TEXT, C DOUBLE NULL DEFAULT -1,immagine VARCHAR(255), allegato VARCHAR(255) NOT NULL,materia VARCHAR(255) NOT NULL,risp DOUBLE NULL DEFAULT -1,verifica DOUBLE NULL DEFAULT 0,posizione INT NOT NULL,PRIMARY KEY (`testid`,`ID`));");

            }
            // The seven columns default to 0, so existing stat_mat rows satisfy NOT NULL.
            // onUpgrade never creates stat_mat, so it must already exist in the starting file.
            case 4: {
                database.execSQL("ALTER TABLE stat_mat ADD ecc int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD ott int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD buo int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD suf int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD med int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD ins int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE stat_mat ADD nor int(11) NOT NULL DEFAULT '0';");
            }
            // Drops random and materie from elenco, and the download column added in case 2 is
            // copied through.
            case 5: {
                try {
                    migrateTable(database, "CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,versione int(11) NOT NULL,alternative int(11) NOT NULL,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',download int(11) NOT NULL DEFAULT '0',PRIMARY KEY (id,parentid));", "elenco", new String[]{"random", "materie"});

                } catch (SQLException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
            case 6: {
                // Existing stat_dom rows get sim = 0.
                database.execSQL("ALTER TABLE stat_dom ADD sim int(11) NOT NULL DEFAULT '0';");
            }
            case 7: {
                // Existing elenco rows get has_esatte = 1, the same default that onCreate
                // declares.
                database.execSQL("CREATE TABLE risposte (CID VARCHAR(255) NOT NULL,ID VARCHAR(255) NOT NULL,C_MY DOUBLE NULL DEFAULT -1,C_WEB DOUBLE NULL DEFAULT -1,C_USER TEXT,PRIMARY KEY (`CID`,`ID`));");
                database.execSQL("CREATE TABLE tmp_materie (ID varchar(255) NOT NULL,nome varchar(255) DEFAULT NULL,numdomande int(11) DEFAULT NULL,test int(11) DEFAULT NULL,optional int(11) NOT NULL DEFAULT '0',sort int(11) NOT NULL DEFAULT '0',numcollegate int(11) DEFAULT '0',PRIMARY KEY (`ID`));");
                database.execSQL("ALTER TABLE elenco ADD has_esatte int(1) NOT NULL DEFAULT '1';");
            }
            case 8: {
                // ID_CART is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it
                // null.
                database.execSQL("CREATE TABLE cartelle (ID_CART INTEGER PRIMARY KEY,ID_CONC VARCHAR(255) NOT NULL,NOME VARCHAR(255) NOT NULL,ESCLUDI_SIM INT(1) NOT NULL);");
                database.execSQL("CREATE TABLE domande_cartelle (ID_CONC VARCHAR(255) NOT NULL,ID_CART INT(11) NOT NULL,ID_DOM VARCHAR(255) NOT NULL,TXTPREVIEW VARCHAR(255) NOT NULL,MATERIA VARCHAR(255) NOT NULL,PRIMARY KEY (ID_CONC, ID_CART, ID_DOM));");
            }
            case 9: {
                database.execSQL("CREATE TABLE simulazioni (ID_TEST INTEGER,ID_CONC VARCHAR(255) NOT NULL,OK DOUBLE NULL DEFAULT 0,ERR DOUBLE NULL DEFAULT 0,NO DOUBLE NULL DEFAULT 0,PUNTI DOUBLE NULL DEFAULT 0,DATA DOUBLE NULL DEFAULT 0,PRIMARY KEY (ID_TEST));");
                // stored is dropped with its rows and recreated with the schema it already had, so
                // every upgrade from version 9 or below ends with stored empty.
                database.execSQL("DROP TABLE IF EXISTS stored");
                database.execSQL("CREATE TABLE stored (testid INT(11) NOT NULL,CID VARCHAR(255) NOT NULL,ID VARCHAR(255) NOT NULL,Domanda LONGTEXT,R1 TEXT, C DOUBLE NULL DEFAULT -1,immagine VARCHAR(255), allegato VARCHAR(255) NOT NULL,materia VARCHAR(255) NOT NULL,risp DOUBLE NULL DEFAULT -1,verifica DOUBLE NULL DEFAULT 0,posizione INT NOT NULL,PRIMARY KEY (`testid`,`ID`));");

            }
            case 10: {
                // Takes version 10 to 11. Existing rows get versioneDB = 0 and versioneDBnext =
                // -1, as in onCreate.
                database.execSQL("ALTER TABLE elenco ADD versioneDB int(11) NOT NULL DEFAULT '0';");
                database.execSQL("ALTER TABLE elenco ADD versioneDBnext int(11) NOT NULL DEFAULT '-1';");
            }
        }
    }

    /**
     * Only stored versions 2, 3 and 5 lead to schema changes. Any other oldVersion returns at
     * default and leaves the file as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (oldVersion) {
            // Versions 3 and 2 share this branch. It drops tmp_domande and rebuilds elenco with
            // gsort in place of download, and break then continues to the two ALTER statements
            // after the switch.
            case 3:
            case 2: {
                database.execSQL("DROP TABLE IF EXISTS tmp_domande");
                try {
                    migrateTable(database, "CREATE TABLE elenco (id varchar(20) NOT NULL,titolo varchar(2000) NOT NULL,info varchar(1000) NOT NULL,num int(11) NOT NULL,numopt int(11) NOT NULL,tempo int(11) NOT NULL,puntiok double NOT NULL,puntierr double NOT NULL,puntino double NOT NULL,random int(11) NOT NULL,versione int(11) NOT NULL,alternative int(11) NOT NULL,materie varchar(100) NOT NULL ,parentid varchar(50) NOT NULL,parent varchar(50) NOT NULL,sort int(11) NOT NULL DEFAULT '1000',gsort int(11) NOT NULL DEFAULT '1000',PRIMARY KEY (id,parentid));", "elenco", new String[]{"download"});
                } catch (SQLException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
                break;
            }
            // Version 5 skips the rebuild and goes straight to the ALTER statements.
            case 5:
                break;
            default:
                return;
        }
        // Reached from both break cases. It adds random and materie to elenco.
        database.execSQL("ALTER TABLE elenco ADD random int(11) NOT NULL;");
        database.execSQL("ALTER TABLE elenco ADD materie varchar(100) NOT NULL;");
    }

}
