/*
 * Reads subjects and questions for one idConcorso from the database file that SharedDatabaseHelper
 * opens under that name. open() must run before getDomanda or searchDomande, because only open()
 * sets the static database handle; getMaterie calls open() itself. The handle is shared by every
 * instance, so opening a DAO for another idConcorso closes the earlier helper and repoints all of
 * them. searchDomande returns quoted IDs, and getDomanda strips those quotes with unquote before
 * binding.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miterix.quiz.struct.Domanda;

import quiz.AesCipher;
import model.Materia;

import java.util.ArrayList;
import java.util.List;

public class QuizDao2 {

    /**
     * Static, so every QuizDao2 reads through whichever connection open() stored last.
     */
    private static SQLiteDatabase database;
    private SharedDatabaseHelper helper;

    private Context context;
    private String idConcorso;

    public QuizDao2(Context context, String idConcorso) {
        this.context = context;
        this.idConcorso = idConcorso;
    }

    /**
     * Requires a prior open(), since helper stays null until open() assigns it.
     */
    public void close() {
        helper.close();
    }

    /**
     * filter and sort go straight into the WHERE and ORDER BY clauses, and null for either means
     * no filter or the default order. Any exception is printed and the rows read so far are
     * returned, so an error yields a partial or empty list instead of a throw.
     */
    public synchronized ArrayList getMaterie(String filter, String sort) {
        ArrayList list = new ArrayList();
        try {
            open();
            Cursor cursor = database.query("materie", null, filter, null, null, null, sort);
            while (cursor.moveToNext()) {
                // getColumnIndex returns -1 when the table has no numcollegate column, and the
                // count then falls back to 0.
                list.add(
                        new Materia(
                                cursor.getString(cursor.getColumnIndex("ID")),
                                cursor.getString(cursor.getColumnIndex("nome")),
                                cursor.getInt(cursor.getColumnIndex("numdomande")),
                                cursor.getInt(cursor.getColumnIndex("test")),
                                cursor.getInt(cursor.getColumnIndex("optional")),
                                cursor.getColumnIndex("numcollegate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("numcollegate")),
                                cursor.getInt(cursor.getColumnIndex("sort"))
                        )
                );
            }
            cursor.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Returns null when no row has the ID. answerCount sets how many R columns are selected and
     * the length of answers, so asking for more columns than the table has makes rawQuery throw.
     * The last Domanda argument is the first three characters of the ID, so an ID shorter than
     * three characters throws.
     */
    public Domanda getDomanda(String ID, int answerCount) {
        Domanda domanda = null;
        String indexList = "";
        // For answerCount 3 this builds "R1,R2,R3,", and the trailing comma separates it from
        // C.
        for(int i = 1; i <= answerCount; i++)
            indexList += "R" + i + ",";
        String query = "SELECT " +
                "d.ID," +
                "Domanda," +
                indexList +
                "C, " +
                "branoA , " +
                "immagine, " +
                " materia " +
                " FROM domande d " +
                " WHERE d.ID = ?" +
                " ORDER BY d.ID ASC;";
        // A quoted ID such as "ABC123" with its quotes is bound as ABC123.
        Cursor cursor = database.rawQuery(query, new String[]{unquote(ID)});
        if (cursor.moveToNext()) {
            String[] answers = new String[answerCount];
            for(int i = 0; i < answerCount; i++)
                answers[i] = cursor.getString(cursor.getColumnIndex("R" + (i + 1)));
            domanda = new Domanda(
                    cursor.getString(cursor.getColumnIndex("ID")),
                    cursor.getString(cursor.getColumnIndex("Domanda")),
                    answers,
                    cursor.getInt(cursor.getColumnIndex("C")),
                    null,
                    null,
                    cursor.getString(cursor.getColumnIndex("immagine")),
                    cursor.getString(cursor.getColumnIndex("branoA")),
                    cursor.getString(cursor.getColumnIndex("materia")),
                    cursor.getString(cursor.getColumnIndex("ID")).substring(0, 3)
            );
        }
        cursor.close();
        return domanda;
    }

    // Returns up to 50 quoted IDs of questions whose decoded text contains the query.
    public List searchDomande(String query) {
        // Every row is read and its Domanda text is decoded in Java before matching, so the cost
        // grows with the whole table.
        Cursor cursor = database.rawQuery("SELECT d.ID,Domanda FROM domande d ;", null);
        List ids = new ArrayList();
        AesCipher aesCipher = new AesCipher();
        int count = 0;
        // The count check ends the scan after 50 matches, and later rows are never decoded.
        while (cursor.moveToNext() && count < 50) {
            try {
                // contains is case-sensitive. A row whose text fails to decode is printed and
                // skipped, and the scan continues.
                if(aesCipher.decrypt(cursor.getString(cursor.getColumnIndex("Domanda"))).contains(query)) {
                    // ABC123 is stored as "ABC123" with the quotes, which getDomanda removes
                    // again.
                    ids.add(String.format("\"%s\"", cursor.getString(cursor.getColumnIndex("ID"))));
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Strips one pair of matching quotes, single or double: 'x' becomes x. Mixed quotes such as
     * 'x", a lone quote and null come back unchanged.
     */
    private static String unquote(String value) {
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            if ((first == '"' || first == '\'') && value.charAt(value.length() - 1) == first)
                return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Fetches the shared helper for idConcorso, which closes any helper that is open on another
     * file, and keeps its connection in the static field that the query methods use.
     */
    public QuizDao2 open() {
        helper = SharedDatabaseHelper.getInstance(context, idConcorso);
        database = helper.getWritableDatabase();
        return this;
    }

}
