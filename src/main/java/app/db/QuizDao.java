/*
 * Stores and reads a quiz app's data in one SQLite database. That data covers the contest
 * catalogue (elenco), favourites, per-question and per-subject statistics, the user's answers,
 * saved simulations with their stored questions, folders of bookmarked questions, and temporary
 * tables that hold a downloaded question set. Question text, answers, image, attachment and
 * subject are kept encrypted with AesCipher: insert methods encrypt plain text unless it already
 * looks like Base64, and read methods decrypt. Every method works on one static connection that
 * open() sets, so open() must have run once before use; several methods reopen when that
 * connection has been closed, and most dereference it directly. Statistics flow from stat_dom rows
 * into stat_mat band counts through rebuildStatMat, which getStatMat runs before every read.
 * Export and import run on background tasks and report their outcome to an ExportListener.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import backup.ExportRequest;
import backup.ExportTask;
import export.ExportListener;
import jsonexport.JsonExportTask;
import jsonexport.JsonExporter;
import model.ConcorsoSummary;
import model.Folder;
import model.Materia;
import model.Question;
import model.Simulation;
import model.StoredQuestion;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.struct.Concorso;
import com.miterix.quiz.struct.Domanda;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quiz.AesCipher;

/**
 * Every instance works on the one static db field, so the connection opened last by any instance
 * serves all of them, whichever Context built it.
 */
public class QuizDao {

    /**
     * One connection is shared by every QuizDao. Each open() replaces it with the database of that
     * instance's helper. close() closes this instance's helper only once another open() has
     * replaced its database, as the other instances keep using the shared one.
     */
    private static SQLiteDatabase db;
    /**
     * Null until open() runs; close() dereferences it, so close() must come after open() on the
     * same instance.
     */
    private QuizDatabaseHelper helper;
    private Context context;

    /**
     * Only keeps the context; no database work happens until open().
     */
    public QuizDao(Context context) {
        this.context = context;
    }

    /**
     * Returns this, so construction and opening chain as new QuizDao(ctx).open(). Each call makes
     * a fresh helper and repoints the shared db, which moves every other instance onto the new
     * connection as well.
     */
    public QuizDao open() {
        this.helper = new QuizDatabaseHelper(this.context);
        db = this.helper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (this.helper.getWritableDatabase() != db)
            this.helper.close();
    }

    /**
     * Reads the single elenco row with the given id into a Concorso, copying all its columns by
     * name. It expects a row for id to exist. The cursor is closed in finally even when a column
     * read throws.
     */
    public Concorso getConcorso(String id) {
        Concorso elem = null;
        Cursor cursor = null;
        try {
            // isOpen() is asked of the shared field, so this reopens only after the shared
            // connection has actually been closed; db must already be non-null here.
            if (!db.isOpen())
                open();

            // distinct with a null column list selects every column; id is bound as an argument
            // rather than spliced into the SQL.
            cursor = db.query(true, "elenco", null, "id = ?", new String[]{id}, null, null, null, null);
            cursor.moveToFirst();
            elem = new Concorso(id,
                    cursor.getString(cursor
                            .getColumnIndex("titolo")),
                    cursor.getString(cursor
                            .getColumnIndex("info")),
                    cursor.getInt(cursor
                            .getColumnIndex("num")),
                    cursor.getInt(cursor
                            .getColumnIndex("numopt")),
                    cursor.getInt(cursor
                            .getColumnIndex("tempo")),
                    cursor.getDouble(cursor
                            .getColumnIndex("puntiok")),
                    cursor.getDouble(cursor
                            .getColumnIndex("puntierr")),
                    cursor.getDouble(cursor
                            .getColumnIndex("puntino")),
                    cursor.getInt(cursor
                            .getColumnIndex("has_esatte")),
                    cursor.getInt(cursor
                            .getColumnIndex("versione")),
                    cursor.getInt(cursor
                            .getColumnIndex("alternative")),
                    cursor.getString(cursor
                            .getColumnIndex("parentid")),
                    cursor.getString(cursor
                            .getColumnIndex("parent")),
                    cursor.getInt(cursor
                            .getColumnIndex("sort")),
                    cursor.getInt(cursor
                            .getColumnIndex("download")),
                    cursor.getInt(cursor
                            .getColumnIndex("versioneDB")),
                    cursor.getInt(cursor
                            .getColumnIndex("versioneDBnext")));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return elem;
    }

    // res_rate 0 is the top band (more than 4 answers), 1 also takes top-rate questions with at most 4 answers
    public Cursor queryStatDomByBand(String id_conc, String id_mat, int res_rate){
        // Band edges in percent of correct answers, from the top down: band k spans [band[k+1],
        // band[k]). The top edge is 101, so a perfect 100 passes the strict < test of band 0.
        // res_rate must be 0 to 5, because band[res_rate + 1] is read.
        int band [] = new int [] {101,99,90,70,50,30,0};
        // ok*1.0 forces real division, so ok 2 of risp 3 gives 66.67 instead of the integer 0. A
        // row with risp 0 divides by zero, which SQLite turns into NULL, so that row fails every
        // band test. The subject filter is a LIKE on the id_dom prefix.
        String query = "id_conc = ? and id_dom like ? and ";
        switch (res_rate) {
            // ok 5 of risp 5 gives 100, inside [99,101) with risp > 4, so it lands in band 0. ok 4
            // of 4 also gives 100, but it fails risp > 4 and is picked up by case 1 instead.
            case 0: query += " ok*1.0/risp*100 < " + band[res_rate] + " and ok*1.0/risp*100 >= " + band[res_rate + 1] + " and risp > 4 ";break;
            // The first alternative takes [90,99), e.g. 19 of 20 = 95. The second takes rows in
            // band 0's range that have 4 or fewer answers, e.g. 3 of 3 = 100.
            case 1: query += " ((ok*1.0/risp*100 <  "+ band[res_rate] + " and ok*1.0/risp*100 >= " + band[res_rate + 1] + ") or (ok*1.0/risp*100 < " + band[res_rate - 1] + " and ok*1.0/risp*100 >= " + band[res_rate] + " and risp <= 4)) ";break;
            // For example, res_rate 3 gives [50,70), so 6 correct out of 10 (60) qualifies.
            default:query += " ok*1.0/risp*100 <  " + band[res_rate] + " and ok*1.0/risp*100 >=  " + band[res_rate + 1] + " ";
        }
        // Returns the open cursor, highest score first; the caller owns it and must close it.
        return db.query(true, "stat_dom", null, query, new String[]{id_conc, id_mat + "%"}, null, null, "ok*1.0/risp*100 DESC", null);
    }

    /**
     * where and orderBy go to SQLite as raw clauses with no bound arguments; null for either means
     * no filter or the default order. Each tmp_materie row becomes one Materia.
     */
    public ArrayList getTmpMaterie(String where, String orderBy) {
        Cursor cur = db.query(true, "tmp_materie", null, where, null, null, null, orderBy, null);
        ArrayList res = new ArrayList();
        while (cur.moveToNext()) {
            Materia mat = new Materia(cur.getString(cur.getColumnIndex("ID")),
                    cur.getString(cur.getColumnIndex("nome")),
                    cur.getInt(cur.getColumnIndex("numdomande")),
                    cur.getInt(cur.getColumnIndex("test")),
                    cur.getInt(cur.getColumnIndex("optional")),
                    cur.getInt(cur.getColumnIndex("numcollegate")),
                    cur.getInt(cur.getColumnIndex("sort"))
            );

            res.add(mat);
        }
        if(cur != null) cur.close();
        return res;
    }

    /**
     * Rebuilds Domanda objects from tmp_domande, decrypting each encrypted column. Each failure is
     * caught on its own, so one damaged column does not drop the row. A bad question text stays
     * empty, and a bad answer leaves only that answer empty. An R1 value that is not a JSON array
     * leaves the answer array empty.
     */
    public List getTmpDomande() {
        Cursor cur = db.query("tmp_domande", null, null, null, null, null, null);
        ArrayList res = new ArrayList();
        AesCipher aesCipher = new AesCipher();
        while (cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex("ID"));
            String dom = "";

            String[] risp = new String[0];

            try {
                dom = aesCipher.decrypt(cur.getString(cur.getColumnIndex("Domanda")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray jAnsw = new JSONArray(cur.getString(cur.getColumnIndex("R1")));
                int len = jAnsw.length();
                risp = new String[len];
                for (int i = 0; i < len; i++) {
                    try {
                        risp[i] = aesCipher.decrypt(jAnsw.optString(i));
                    } catch (Exception e) {
                        risp[i] = "";
                        e.printStackTrace();
                    }
                }

            } catch (JSONException jex) {
                jex.printStackTrace();
            }
            int c = cur.getInt(cur.getColumnIndex("C"));
            String immagine = "";
            String allegato = "";
            try {
                // An empty image or attachment is stored as a plain empty string, so it is passed
                // through without decrypting. Both share one try, so if the image throws, the
                // attachment is never read and stays empty too.
                immagine = cur.getString(cur.getColumnIndex("immagine")).equals("") ? "" : aesCipher.decrypt(cur.getString(cur.getColumnIndex("immagine")));
                allegato = cur.getString(cur.getColumnIndex("allegato")).equals("") ? "" : aesCipher.decrypt(cur.getString(cur.getColumnIndex("allegato")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String materia = null;
            try {
                // Unlike the other fields, a failed subject decryption leaves null, not an empty
                // string.
                materia = aesCipher.decrypt(cur.getString(cur.getColumnIndex("materia")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The first three characters of the id become the type; ids are expected to have at
            // least three characters, since substring throws otherwise.
            String tipo = id.substring(0, 3);
            Domanda domanda = new Domanda(id, dom, risp, c, null, null, immagine, allegato, materia, tipo);
            res.add(domanda);
        }
        if(cur != null) cur.close();
        return res;
    }

    /**
     * Reads C_USER for one question and parses it back into ints. updateUserAnswers stores that
     * column as Arrays.toString text such as "[1, 0, 2]". With no row, the text "[]" is used
     * instead.
     */
    public int[] getUserAnswers(String id_conc, String id_dom, int answerCount) {
        if (!db.isOpen())
            open();
        int[] result;
        Cursor cursor = db.query(true, "risposte", null,
                "CID = ? and ID = ? ", new String[]{id_conc, id_dom},
                null, null, null, null);
        String col = "[]";
        if (cursor.moveToNext())
            col = cursor.getString(cursor.getColumnIndex("C_USER"));
        // Brackets and whitespace are stripped before splitting on commas, so "[1, 0, 2]" becomes
        // "1,0,2". "[]" becomes a single empty string, which fails to parse and so gives 0 in
        // every slot.
        String[] strArray = col.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
        // The result always has answerCount entries. "[1, 0, 2]" with answerCount 4 gives
        // [1, 0, 2, 0]. Missing or non-numeric positions become 0, and stored entries beyond
        // answerCount are dropped.
        result = new int[answerCount];
        for (int i = 0; i < answerCount; i++) {
            try{
                result[i] = Integer.parseInt(strArray[i]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfex) {
                result[i] = 0;
            }
        }
        cursor.close();

        return result;
    }

    /**
     * Lists favourited concorsi, sorted by title and leaving out rows whose parentid is 'new'. One
     * id can appear in elenco under several parents. group by id merges those rows, and
     * group_concat joins their parent names with ' - ', so parents A and B give "A - B". The other
     * columns come from one of the grouped rows.
     */
    public List getPreferiti() {
        String query = "select group_concat(parent , ' - ') as parents , * " +
                "from elenco where id in (select id from preferiti) " +
                "and parentid !='new' group by id order by titolo;";
        Cursor cur = db.rawQuery(query, null);
        List<ConcorsoSummary> result = new ArrayList();
        while (cur.moveToNext()) {
            String id_concorso = cur.getString(cur.getColumnIndex("id"));
            String titolo = cur.getString(cur.getColumnIndex("titolo"));
            String parent = cur.getString(cur.getColumnIndex("parents"));
            ConcorsoSummary c = new ConcorsoSummary(id_concorso, titolo, parent);
            result.add(c);
        }
        if(cur != null) cur.close();
        return result;
    }

    /**
     * Same query as getPreferiti for a single id. Returns null when the id is not a favourite or
     * only appears under parentid 'new'.
     */
    public ConcorsoSummary getPreferito(String id_concorso) {
        String query = "select group_concat(parent , ' - ') as parents , * " +
                "from elenco where id in (select id from preferiti where id = ?) " +
                " and parentid !='new' group by id;";
        Cursor cur = db.rawQuery(query, new String[]{id_concorso});
        ConcorsoSummary c = null;
        if (cur.moveToNext()) {
            String titolo = cur.getString(cur.getColumnIndex("titolo"));
            String parent = cur.getString(cur.getColumnIndex("parents"));
            c = new ConcorsoSummary(id_concorso, titolo, parent);
        }
        if(cur != null) cur.close();
        return c;
    }

    /**
     * Looks for a gap in the question numbers stored in stat_dom for one concorso and subject.
     * Characters 4 to 7 of id_dom (substr is 1-based) hold the number, and adding 1 or 0 turns
     * that text into an integer, so "0007" becomes 7. Every number n whose successor n+1 is absent
     * yields n+1 as a candidate. With numbers 1, 2, 3 and 5 the candidates are 4 and 6, and
     * whichever row SQLite returns first is used, as there is no ORDER BY.
     */
    public int getNextQuestionNumber(String id_concorso, String id_materia) {
        String query = "SELECT DISTINCT substr(id_dom,4,4)+1  AS next " +
                "FROM stat_dom WHERE id_conc = ? " +
                "AND id_mat = ? " +
                "AND substr(id_dom,4,4)+1 NOT IN (SELECT DISTINCT substr(id_dom,4,4)+0 FROM stat_dom " +
                "WHERE id_conc = ? AND id_mat = ? )";
        Cursor cursor = null;
        int result = 0;
        try {
            cursor = db.rawQuery(query, new String[]{id_concorso, id_materia, id_concorso, id_materia});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("next"));
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        // 0 when the pair has no stat_dom rows.
        return result;
    }

    /**
     * Returns C_MY for the question, or -1 when it has no risposte row. Rows that
     * updateUserAnswers creates also hold -1 there until updateAnswer sets a choice.
     */
    public int getAnswer(String id_conc, String id_dom) {
        if (!db.isOpen())
            open();
        Cursor cursor = db.query(true, "risposte", null,
                "CID = ? and ID = ? ", new String[]{id_conc, id_dom},
                null, null, null, null);
        int selezionata = -1;
        if (cursor.moveToNext()) {
            selezionata = cursor.getInt(cursor.getColumnIndex("C_MY"));
        }
        cursor.close();
        return selezionata;
    }

    /**
     * Counts risposte rows for the concorso whose ID starts with the subject code and that hold a
     * choice (C_MY > -1). The query is distinct over all columns, so rows identical in every
     * column count once.
     */
    public int countAnswers(String id_conc, String id_mat) {
        if (!db.isOpen())
            open();
        Cursor cursor = db.query(true, "risposte", null,
                "CID = ? and ID LIKE ? and C_MY > -1", new String[]{id_conc, id_mat + "%"},
                null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * limit_1 is the offset and limit_2 the row count, passed to SQLite as "offset,count". Offset
     * 10 and count 20 return rows 11 to 30, and a negative offset is clamped to 0. With
     * order_random each call can pick a different set; otherwise the ids ascend.
     */
    public List getRandomAnswerIds(String id_conc, String id_mat, int limit_1, int limit_2, boolean order_random) {
        if (limit_1 < 0)
            limit_1 = 0;
        String order = "ID ASC";
        if(order_random) order = "RANDOM()";
        Cursor cursor = db.query(true, "risposte", null,
                "CID = ? and ID LIKE ? and C_MY > -1", new String[]{id_conc, id_mat + "%"},
                null, null, order, limit_1 + "," + limit_2);
        ArrayList answerIds = new ArrayList();
        while (cursor.moveToNext()) {
            String answerId = cursor.getString(cursor.getColumnIndex("ID"));
            // Each id is returned wrapped in double quote characters.
            answerIds.add("\"" + answerId + "\"");
        }
        cursor.close();
        return answerIds;
    }

    /**
     * First recomputes stat_mat from stat_dom, then reads one row into a Materia whose name is
     * empty and whose five count fields are 0; only the statistics columns are filled. Returns
     * null when no stat_mat row exists for the pair.
     */
    public Materia getStatMat(String id_conc, String id_mat) {
        rebuildStatMat();
        Cursor cursor = null;
        if (!db.isOpen())
            open();
        try{
            cursor = db.query(true, "stat_mat", null, "id_conc = ? and id_mat = ? ", new String[]{id_conc, id_mat}, null, null, null, null);

            if (cursor.moveToNext()) {
                return new Materia(
                        cursor.getString(cursor.getColumnIndex("id_mat")),
                        "",
                        0,0,0,0,0,
                        cursor.getInt(cursor.getColumnIndex("last")),
                        cursor.getInt(cursor.getColumnIndex("risp")),
                        cursor.getInt(cursor.getColumnIndex("ecc")),
                        cursor.getInt(cursor.getColumnIndex("ott")),
                        cursor.getInt(cursor.getColumnIndex("buo")),
                        cursor.getInt(cursor.getColumnIndex("suf")),
                        cursor.getInt(cursor.getColumnIndex("med")),
                        cursor.getInt(cursor.getColumnIndex("ins")),
                        cursor.getInt(cursor.getColumnIndex("nor"))
                );
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Flattens the matching stat_dom rows into ok, risp, sim triples. One row gives a list of
     * three values, and an empty list means the question has no statistics.
     */
    public List getStatCounts(String id_conc, String id_dom) {
        if (!db.isOpen())
            open();
        Cursor cursor = db.query(true, "stat_dom", null, "id_conc = ? and id_dom = ?", new String[]{id_conc, id_dom}, null, null, null, null);
        List<Integer> results = new ArrayList();
        while (cursor.moveToNext()) {
            results.add(cursor.getInt(cursor.getColumnIndex("ok")));
            results.add(cursor.getInt(cursor.getColumnIndex("risp")));
            results.add(cursor.getInt(cursor.getColumnIndex("sim")));
        }
        cursor.close();
        return results;
    }


    /**
     * With simulation > 0 only that simulation's rows are read; with 0 or less, every row whose
     * sim is above 0 is read.
     */
    public ArrayList getAnsweredQuestionNumbers(String id_conc, String id_mat, int simulation) {
        if (!db.isOpen())
            open();

        Cursor cursor = null;

        if (simulation > 0) {
            cursor = db.query(true, "stat_dom", null, "id_conc = ? and id_mat = ? and sim = " + simulation, new String[]{id_conc, id_mat}, null, null, null, null);
        } else {
            cursor = db.query(true, "stat_dom", null, "id_conc = ? and id_mat = ? and sim > 0", new String[]{id_conc, id_mat}, null, null, null, null);
        }
        int question_number;
        ArrayList<Integer> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            // substring(3,7) takes the same characters 4 to 7 that getNextQuestionNumber reads, so
            // "ABC0012" gives 12. A slice that is not numeric throws NumberFormatException.
            question_number = Integer.parseInt(cursor.getString(cursor.getColumnIndex("id_dom")).substring(3, 7));
            results.add(question_number);
        }
        cursor.close();
        return results;
    }


    /**
     * Returns how many stat_dom rows the pair has, 0 when none.
     */
    public int countStatDom(String id_conc, String id_mat) {
        if (!db.isOpen())
            open();
        String query = "SELECT count(id_dom) as count FROM stat_dom WHERE id_conc = ? AND id_mat = ? ";
        Cursor cur = db.rawQuery(query, new String[]{id_conc, id_mat});
        // count() always returns one row, so moveToFirst needs no check.
        cur.moveToFirst();
        int count = cur.getInt(cur.getColumnIndex("count"));
        cur.close();
        return count;
    }

    /**
     * Builds a Simulation stamped with the current time and test id -1, so simulationValues leaves
     * ID_TEST out of the insert. The returned row id is then set as the test id. Returns null when
     * the insert fails.
     */
    public Simulation insertSimulation(String id_conc, int ok, int err,
                                      int n_o, double punti_finali) {
        Simulation simulation = new Simulation(id_conc,-1, ok, err, n_o, punti_finali, new Date());
        ContentValues values = simulationValues(simulation);
        long id = db.insertWithOnConflict("simulazioni", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1) {
            simulation.setTestId((int) id);
            return simulation;
        } else {
            return null;
        }
    }

    /**
     * Lists the concorso's simulations newest first. DATA holds epoch milliseconds, as written by
     * simulationValues, and is turned back into a Date.
     */
    public List getSimulations(String id_conc) {
        List list = new ArrayList();
        String[] whereArgs = new String[]{id_conc};
        Cursor cursor = db.query("simulazioni", null, "ID_CONC=?", whereArgs, null, null, "DATA DESC");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID_TEST"));
            int ok = cursor.getInt(cursor.getColumnIndex("OK"));
            int err = cursor.getInt(cursor.getColumnIndex("ERR"));
            int n_o = cursor.getInt(cursor.getColumnIndex("NO"));
            double punti_finali = cursor.getDouble(cursor.getColumnIndex("PUNTI"));
            Long data = cursor.getLong(cursor.getColumnIndex("DATA"));
            Date p_data = new Date(data);
            Simulation simulation = new Simulation(id_conc,id, ok, err, n_o, punti_finali, p_data);
            list.add(simulation);
        }
        cursor.close();
        return list;
    }

    /**
     * Highest simulation number recorded in stat_dom for the pair.
     */
    public int getMaxSim(String id_conc, String id_mat) {
        Cursor cursor = db.query("stat_dom", new String[]{"max(sim)"}, "id_conc=? and id_mat=?", new String[]{id_conc, id_mat}, null, null, null);
        // max() over no rows still yields one row, so moveToFirst always has a row to move to.
        cursor.moveToFirst();
        int max = cursor.getInt(0);
        cursor.close();
        return max;
    }

    /**
     * Loads the questions saved for one simulation in position order, decrypting the way
     * getTmpDomande does. Here the whole row is built inside one try, so any failure other than
     * unparsable R1 JSON skips that question entirely. C and risp are read as doubles and cast to
     * int.
     */
    public List getStoredQuestions(int id_test) {
        AesCipher aesCipher = new AesCipher();
        List list = new ArrayList();
        String[] whereArgs = new String[]{String.valueOf(id_test)};
        Cursor cursor = db.query("stored", null, "testid=?", whereArgs, null, null, "posizione");
        String tipo;
        while (cursor.moveToNext()) {
            try {
                int pos = cursor.getInt(cursor.getColumnIndex("posizione"));
                String cid = cursor.getString(cursor.getColumnIndex("CID"));
                String id_dom = cursor.getString(cursor.getColumnIndex("ID"));
                String blob_dom = aesCipher.decrypt(cursor.getString(cursor.getColumnIndex("Domanda")));
                String[] blob_risp = new String[0];
                try {
                    JSONArray jAnsw = new JSONArray(cursor.getString(cursor.getColumnIndex("R1")));
                    int len = jAnsw.length();
                    blob_risp = new String[len];
                    for (int i = 0; i < len; i++) {
                        blob_risp[i] = aesCipher.decrypt(jAnsw.optString(i));
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
                double blob_c = cursor.getDouble(cursor.getColumnIndex("C"));
                String blob_img = cursor.getString(cursor.getColumnIndex("immagine")).equals("") ? "" : aesCipher.decrypt(cursor.getString(cursor.getColumnIndex("immagine")));
                String blob_descr = cursor.getString(cursor.getColumnIndex("allegato")).equals("") ? "" : aesCipher.decrypt(cursor.getString(cursor.getColumnIndex("allegato")));
                String materia = aesCipher.decrypt(cursor.getString(cursor.getColumnIndex("materia")));

                double risp = cursor.getDouble(cursor.getColumnIndex("risp"));
                double verifica = cursor.getDouble(cursor.getColumnIndex("verifica"));
                tipo = id_dom.substring(0, 3);
                Domanda domanda = new Domanda(id_dom, blob_dom, blob_risp, (int) blob_c, null, null, blob_img, blob_descr, materia, tipo);
                StoredQuestion info = new StoredQuestion(domanda, (int) risp, pos, id_test, cid);
                list.add(info);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Same parent grouping as getPreferiti, but over every concorso marked download=1.
     */
    public List getDownloadedConcorsi() {
        String query = "select group_concat(parent , ' - ') as parents , * " +
                "from elenco where download=1 " +
                "and parentid !='new' group by id order by titolo;";
        Cursor cur = db.rawQuery(query, null);
        List result = new ArrayList();
        while (cur.moveToNext()) {
            String id_concorso = cur.getString(cur.getColumnIndex("id"));
            String titolo = cur.getString(cur.getColumnIndex("titolo"));
            String parent = cur.getString(cur.getColumnIndex("parents"));
            ConcorsoSummary c = new ConcorsoSummary(id_concorso, titolo, parent);
            result.add(c);
        }
        if (cur != null) cur.close();
        return result;
    }

    /**
     * Delegates to getFoldersByConcorso with the concorso's id.
     */
    public List getFolders(Concorso concorso) {
        return getFoldersByConcorso(concorso.idConcorso);
    }


    /**
     * Returns the ids of questions in this concorso and subject that sit in a folder marked
     * ESCLUDI_SIM=1. The left join keeps links whose folder row is missing, but the ESCLUDI_SIM
     * test then drops them, because their NULL never equals 1.
     */
    public List getExcludedQuestionIds(String id_concorso, String id_materia) {
        List list = new ArrayList();
        String[] whereArgs = new String[]{id_concorso, id_materia + "%"};
        Cursor cursor = db.query("domande_cartelle LEFT OUTER JOIN cartelle ON domande_cartelle.ID_CART=cartelle.ID_CART",
                null,
                "domande_cartelle.ID_CONC=? AND domande_cartelle.ID_DOM LIKE ? AND ESCLUDI_SIM=1",
                whereArgs,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            String questionId = cursor.getString(cursor.getColumnIndex("ID_DOM"));
            list.add(questionId);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the folder of the first link row for the question, or null. A link whose folder no
     * longer exists also gives null, through getFolder.
     */
    public Folder getFolderForQuestion(String idQuestion, String idConcorso) {
        String[] whereArgs = new String[]{idQuestion, idConcorso};
        Cursor cursor = db.query("domande_cartelle",
                null,
                "ID_DOM=? AND ID_CONC=?",
                whereArgs,
                null,
                null,
                null);
        Folder result = null;
        if (cursor.moveToNext()) {
            int folderId = cursor.getInt(cursor.getColumnIndex("ID_CART"));
            result = getFolder(folderId);
        }
        cursor.close();
        return result;
    }


    /**
     * Moves rather than adds: the question is first removed from every folder of the concorso, so
     * it ends up in folderId alone. The removal commits in its own transaction before this insert,
     * so a failed insert leaves the question in no folder. Returns false when the insert fails.
     */
    public boolean addQuestionToFolder(int folderId, String idConcorso, String idQuestion, String txtPreview, String materia) {

        removeQuestionFromFolders(idQuestion, idConcorso);
        ContentValues values = folderQuestionValues(folderId, idConcorso, idQuestion, txtPreview, materia);
        long id = db.insertWithOnConflict("domande_cartelle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorted by name. ESCLUDI_SIM 1 maps to excluded, and any other value maps to not excluded.
     */
    public List getFoldersByConcorso(String idConcorso) {
        List list = new ArrayList();
        String[] whereArgs = new String[]{idConcorso};
        Cursor cursor = db.query("cartelle", null, "ID_CONC=?", whereArgs, null, null, "NOME");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID_CART"));
            String idConc = cursor.getString(cursor.getColumnIndex("ID_CONC"));
            String name = cursor.getString(cursor.getColumnIndex("NOME"));
            int isExcluded = cursor.getInt(cursor.getColumnIndex("ESCLUDI_SIM"));
            Folder folder = new Folder(id, idConc, name, isExcluded == 1);
            list.add(folder);
        }
        cursor.close();
        return list;
    }

    /**
     * COUNT yields one row even for a concorso with no folders, giving 0.
     */
    public int countFolders(String idConcorso) {
        String[] projection = new String[]{"COUNT(ID_CONC)"};
        String[] whereArgs = new String[]{idConcorso};
        Cursor cursor = db.query("cartelle", projection, "ID_CONC=?", whereArgs, null, null, null);
        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * A folder with id -1 is inserted without ID_CART, and the returned row id is set on the
     * folder. A folder that already has an id is written with it, and CONFLICT_REPLACE overwrites
     * a conflicting row. Returns null on failure.
     */
    public Folder insertFolder(Folder folder) {
        ContentValues values = folderValues(folder);
        long id = db.insertWithOnConflict("cartelle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id != -1) {
            folder.setId((int) id);
            return folder;
        } else {
            return null;
        }
    }

    /**
     * Returns null when no folder has this id.
     */
    public Folder getFolder(int id) {
        String[] whereArgs = new String[]{String.valueOf(id)};
        Cursor cursor = db.query("cartelle", null, "ID_CART=?", whereArgs, null, null, null);
        Folder folder = null;
        if (cursor.moveToNext()) {
            int idFolder = cursor.getInt(cursor.getColumnIndex("ID_CART"));
            String idConc = cursor.getString(cursor.getColumnIndex("ID_CONC"));
            String name = cursor.getString(cursor.getColumnIndex("NOME"));
            int isExcluded = cursor.getInt(cursor.getColumnIndex("ESCLUDI_SIM"));
            folder = new Folder(idFolder, idConc, name, isExcluded == 1);
        }
        cursor.close();
        return folder;
    }


    /**
     * Returns the folder's questions sorted by subject, then id, using the plain preview text
     * stored in the link row; nothing is decrypted here. The type comes from the id's first three
     * characters.
     */
    public List getFolderQuestions(int idFolder) {
        List questions = new ArrayList();
        String[] whereArgs = new String[]{String.valueOf(idFolder)};
        Cursor cursor = db.query("domande_cartelle", null, "ID_CART=?", whereArgs, null, null, "MATERIA,ID_DOM");
        while (cursor.moveToNext()) {
            String idDom = cursor.getString(cursor.getColumnIndex("ID_DOM"));
            String txt = cursor.getString(cursor.getColumnIndex("TXTPREVIEW"));
            String materia = cursor.getString(cursor.getColumnIndex("MATERIA"));
            String tipo = idDom.substring(0, 3);
            Question question = new Question(idDom, txt, tipo,materia);
            questions.add(question);
        }
        cursor.close();
        return questions;
    }

    /**
     * Deletes the folder and, only when it existed, its question links, both in one transaction.
     * An exception is printed, and the transaction is then not marked successful, so both deletes
     * roll back. The method returns true in every case.
     */
    public boolean deleteFolder(int id) {
        db.beginTransaction();
        try {
            try {
                String[] whereArgs = new String[]{String.valueOf(id)};
                int out = db.delete("cartelle", "ID_CART=?", whereArgs);
                if (out > 0) {
                    db.delete("domande_cartelle", "ID_CART=?", whereArgs);
                }
                db.setTransactionSuccessful();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }  finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Deletes every link of the question within the concorso. An exception rolls the delete back,
     * and the method returns true in every case.
     */
    public boolean removeQuestionFromFolders(String idQuestion, String idConcorso) {
        db.beginTransaction();
        try {
            try{
                String[] whereArgs = new String[]{idQuestion, idConcorso};
                db.delete("domande_cartelle", "ID_DOM=? AND ID_CONC=?", whereArgs);
                db.setTransactionSuccessful();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns the number of rows updated, 0 when the id is not in elenco.
     */
    public int updateConcorsoDownload(String id, int download, int versioneDB) {
        String[] whereArgs = new String[]{id};
        ContentValues newValues = new ContentValues();
        newValues.put("download", download);
        newValues.put("versioneDB", versioneDB);

        return db.update("elenco", newValues, "id=?", whereArgs);
    }

    /**
     * Sets versioneDBnext for the id; the update count is discarded.
     */
    public void updateVersioneDBnext(String id, int versioneDBnext) {
        String[] whereArgs = new String[]{id};
        ContentValues newValues = new ContentValues();
        newValues.put("versioneDBnext", versioneDBnext);

        db.update("elenco", newValues, "id=?", whereArgs);
    }

    /**
     * 0 when the id is not in elenco.
     */
    public int getVersioneDB(String id_concorso) {
        Cursor cursor = db.query(true, "elenco", null, "id = ?", new String[]{id_concorso}, null, null, null, null);
        int versioneDB = 0;
        if (cursor.moveToFirst()) {
            versioneDB = cursor.getInt(cursor.getColumnIndex("versioneDB"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return versioneDB;
    }

    /**
     * Any nonzero download value counts as downloaded; an unknown id gives false. Unlike most
     * methods, this one also opens when db is still null.
     */
    public boolean isDownloaded(String id_concorso) {
        Cursor cursor = null;
        if (db == null || !db.isOpen())
            open();
        try {
            cursor = db.query(true, "elenco", null, "id = ?", new String[]{id_concorso}, null, null, null, null);
            if (cursor.moveToNext()) {
                int result = cursor.getInt(cursor.getColumnIndex("download"));
                if (result != 0) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Unlike the other inserts here, insertOrThrow throws SQLException on failure instead of
     * returning -1.
     */
    public long insertTmpMateria(Materia m) {
        ContentValues values = tmpMateriaValues(m.id, m.name, m.numDomande, m.test, m.optional, m.numCollegate, m.sort);
        return db.insertOrThrow("tmp_materie", null, values);
    }

    /**
     * Stores a downloaded question in tmp_domande, encrypting it unless its text already looks
     * like Base64. Any exception is logged to Crashlytics and gives 0. That includes one from
     * getConcorso, which is read first.
     */
    public long insertTmpDomanda(Domanda d, String id_concorso) {

        AesCipher aesCipher = new AesCipher();
        try {
            Concorso concorso = getConcorso(id_concorso);
            // scoreValues are saved as this question's user answers only when answerOrder is set
            // and hasEsatte is 0.
            if (d.answerOrder != null && concorso.hasEsatte == 0)
                updateUserAnswers(id_concorso, d.questionId, d.scoreValues);

            // Only the text is tested. When it looks like Base64, every field is stored exactly as
            // given, answers included.
            if (AesCipher.isBase64(d.text)) {
                JSONArray jArrAnsw = new JSONArray(Arrays.asList(d.answers));
                return insertTmpDomandaRow(d.questionId, d.text, jArrAnsw.toString(), d.correctIndex, d.imageUrl, d.explanation, d.topic);
            } else {
                for (int i = 0; i < d.answers.length; i++) {
                    // Encrypts in place, so after this call the caller's Domanda holds the
                    // encrypted answers.
                    d.answers[i] = aesCipher.encrypt(d.answers[i]);
                }
                JSONArray jArrAnsw = new JSONArray(Arrays.asList(d.answers));

                // A null or empty image or explanation is stored unencrypted, which matches the
                // empty-string test used when reading it back. The subject is always encrypted.
                return insertTmpDomandaRow(
                        d.questionId,
                        aesCipher.encrypt(d.text),
                        jArrAnsw.toString(),
                        d.correctIndex,
                        d.imageUrl != null && !d.imageUrl.equals("") ? aesCipher.encrypt(d.imageUrl) : d.imageUrl,
                        d.explanation != null && d.explanation.length() != 0 ? aesCipher.encrypt(d.explanation) : d.explanation,
                        aesCipher.encrypt(d.topic)
                );
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(d == null ? "NULL DOM" : "dom id: " + d.questionId);
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes one question of a simulation to stored, under the test id with its position and the
     * user's answer. The same Base64 rule as insertTmpDomanda applies. Answers are encrypted into
     * a new array here, so the StoredQuestion's Domanda keeps its plain answers. Gives 0 on any
     * exception.
     */
    public long insertStoredDomanda(StoredQuestion q) {

        Domanda d = q.getQuestion();
        AesCipher aesCipher = new AesCipher();
        try {

            if (AesCipher.isBase64(d.text)) {

                JSONArray jArrAnsw = new JSONArray(Arrays.asList(d.answers));

                ContentValues values = storedValues(
                        q.getTestId(),
                        q.getConcorsoId(),
                        q.getPosition(),
                        d.questionId,
                        d.text,
                        jArrAnsw.toString(),
                        d.correctIndex,
                        d.imageUrl,
                        d.explanation,
                        d.topic,
                        q.getAnswer()
                );

                return db.insertWithOnConflict("stored", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            } else {
                String[] enc_answ = new String[d.answers.length];
                for (int i = 0; i < d.answers.length; i++) {
                    enc_answ[i] = aesCipher.encrypt(d.answers[i]);
                }
                JSONArray jArrAnsw = new JSONArray(Arrays.asList(enc_answ));

                ContentValues values = storedValues(
                        q.getTestId(),
                        q.getConcorsoId(),
                        q.getPosition(),
                        d.questionId,
                        aesCipher.encrypt(d.text),
                        jArrAnsw.toString(),
                        d.correctIndex,
                        d.imageUrl != null && !d.imageUrl.equals("") ? aesCipher.encrypt(d.imageUrl) : d.imageUrl,
                        d.explanation != null && d.explanation.length() != 0 ? aesCipher.encrypt(d.explanation) : d.explanation,
                        aesCipher.encrypt(d.topic),
                        q.getAnswer()
                );

                return db.insertWithOnConflict("stored", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log(d == null ? "NULL DOM" : "dom id: " + d.questionId);
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Updates the question's row, inserting it when missing. A new row starts with C_MY -1 and an
     * empty C_USER, and the update then runs again, so only C_MY is written and an existing C_USER
     * is never touched. Returns the rows updated, 0 when the insert also failed.
     */
    public int updateAnswer(String id_concorso, String id_domanda, int selezionata) {
        if (!db.isOpen())
            open();
        String[] whereArgs = new String[]{id_concorso, id_domanda};
        ContentValues args = new ContentValues();
        args.put("C_MY", selezionata);
        int result = db.update("risposte", args, "CID=? and ID=?", whereArgs);
        if (result == 0) {
            if (insertAnswer(id_concorso, id_domanda, -1, "") > 0) {
                result = db.update("risposte", args, "CID=? and ID=?", whereArgs);
            }
        }
        return result;
    }

    /**
     * Stores the choices as Arrays.toString text, so {1,0,2} becomes "[1, 0, 2]", which
     * getUserAnswers parses back. It uses the same update-then-insert path as updateAnswer. A row
     * created here has C_MY -1, so countAnswers does not count it.
     */
    public long updateUserAnswers(String id_conc, String id_dom, int[] scelte) {
        if (!db.isOpen())
            open();
        String[] whereArgs = new String[]{id_conc, id_dom};
        ContentValues args = new ContentValues();
        args.put("C_USER", Arrays.toString(scelte));
        long result = db.update("risposte", args, "CID=? and ID=?", whereArgs);
        if (result == 0) {
            if (insertAnswer(id_conc, id_dom, -1, Arrays.toString(scelte)) > 0) {
                result = db.update("risposte", args, "CID=? and ID=?", whereArgs);
            }
        }
        return result;
    }


    // Recomputes the per-subject score bands in stat_mat from stat_dom; SQL errors are ignored
    private void rebuildStatMat() {
        if (!db.isOpen())
            open();
        try {
            // These bands are the same as in queryStatDomByBand: ecc is band 0, ott band 1, buo 2,
            // suf 3, med 4 and ins 5. The subject is taken from the first three characters of
            // id_dom, not from the id_mat column. A band with no questions comes back from its
            // left join as NULL, and coalesce turns that into 0. nor is minus the subject's total
            // row count: 12 rows in stat_dom give nor -12. That count includes rows with risp 0,
            // which fall in no band. last and risp are carried over from the replaced row.
            String query = "INSERT OR REPLACE INTO stat_mat (id_conc, id_mat, ecc, ott, buo, suf, med, ins, nor, last, risp) " +
                    "select a.id_conc, a.id_mat, coalesce(ecc.ecc,0) as ecc, coalesce(ott.ott,0) as ott, coalesce(buo.buo,0) as buo, coalesce(suf.suf,0) as suf, coalesce(med.med,0) as med, coalesce(ins.ins,0) as ins, -tot as nor, coalesce(s.last,0), coalesce(s.risp,0) from(" +
                    "SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as tot, ok, risp FROM stat_dom group by id_conc,  substr(id_dom,1,3)) a " +
                    "left join stat_mat s on s.id_conc = a.id_conc AND s.id_mat = a.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as ecc, ok, risp FROM stat_dom WHERE ok*1.0/risp*100 < 101 and ok*1.0/risp*100 >= 99 and risp > 4 group by id_conc,  substr(id_dom,1,3)) ecc on ecc.id_conc = a.id_conc AND ecc.id_mat = a.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as ott, ok, risp FROM stat_dom WHERE (ok*1.0/risp*100 < 99 and ok*1.0/risp*100 >= 90) OR (ok*1.0/risp*100 < 101 and ok*1.0/risp*100 >= 99 and risp <= 4) group by id_conc,  substr(id_dom,1,3)) ott on a.id_conc = ott.id_conc AND a.id_mat = ott.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as buo, ok, risp FROM stat_dom WHERE ok*1.0/risp*100 < 90 and ok*1.0/risp*100 >= 70 group by id_conc,  substr(id_dom,1,3)) buo on a.id_conc = buo.id_conc AND a.id_mat = buo.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as suf, ok, risp FROM stat_dom WHERE ok*1.0/risp*100 < 70 and ok*1.0/risp*100 >= 50 group by id_conc,  substr(id_dom,1,3)) suf on a.id_conc = suf.id_conc AND a.id_mat = suf.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as med, ok, risp FROM stat_dom WHERE ok*1.0/risp*100 < 50 and ok*1.0/risp*100 >= 30 group by id_conc,  substr(id_dom,1,3)) med on a.id_conc = med.id_conc AND a.id_mat = med.id_mat " +
                    "left join (SELECT id_conc, substr(id_dom,1,3)as id_mat, count(id_dom) as ins, ok, risp FROM stat_dom WHERE ok*1.0/risp*100 < 30 and ok*1.0/risp*100 >= 0 group by id_conc,  substr(id_dom,1,3)) ins on a.id_conc = ins.id_conc AND a.id_mat = ins.id_mat ";

            // INSERT OR REPLACE rewrites each stat_mat row whose subject has stat_dom rows.
            // stat_mat rows for subjects with no stat_dom rows left are not touched.
            db.execSQL(query);

        } catch (SQLException ex) {
        }
    }

    /**
     * Sets last and risp. A missing row is first created through insertStatMat, then the update
     * runs again.
     */
    public int updateStatMat(String id_conc, String id_mat, int last, int risp) {
        String[] whereArgs = new String[]{id_conc, id_mat};
        ContentValues args = new ContentValues();
        args.put("last", last);
        args.put("risp", risp);
        int result = db.update("stat_mat", args, "id_conc=? and id_mat=?", whereArgs);
        if (result == 0) {
            if (insertStatMat(id_conc, id_mat, 0, 0) > 0) {
                result = db.update("stat_mat", args, "id_conc=? and id_mat=?", whereArgs);
            }
        }
        return result;
    }

    /**
     * values needs at least seven entries, in the order ecc, ott, buo, suf, med, ins, nor. A
     * missing row is created first, as in updateStatMat.
     */
    public int updateStatCounts(String id_conc, String id_materia, int[] values) {
        String[] whereArgs = new String[]{id_conc, id_materia};
        ContentValues args = new ContentValues();
        args.put("ecc", values[0]);
        args.put("ott", values[1]);
        args.put("buo", values[2]);
        args.put("suf", values[3]);
        args.put("med", values[4]);
        args.put("ins", values[5]);
        args.put("nor", values[6]);
        int result = db.update("stat_mat", args, "id_conc=? and id_mat=?", whereArgs);
        if (result == 0) {
            if (insertStatMat(id_conc, id_materia, 0, 0) > 0) {
                result = db.update("stat_mat", args, "id_conc=? and id_mat=?", whereArgs);
            }
        }
        return result;
    }

    /**
     * With CONFLICT_REPLACE, adding an id that conflicts with an existing row replaces that row
     * instead of failing.
     */
    public long addPreferito(String id_concorso) {
        ContentValues values = preferitoValues(id_concorso);
        return db.insertWithOnConflict("preferiti", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns how many rows were deleted, 0 when the id was not a favourite.
     */
    public long deletePreferito(String id_concorso) {
        long count = db.delete("preferiti", "id=?", new String[]{id_concorso});
        if (count > 0) {
            return count;
        }
        return 0;
    }

    /**
     * Maps the Materia's band fields onto updateStatCounts' column order.
     */
    public void saveMateriaStats(String conc, String matId, Materia m) {
        updateStatCounts(conc, matId, new int[]{m.excellent, m.optimal, m.good, m.sufficient, m.mediocre, m.insufficient, m.negativeTotal});
    }

    /**
     * Empties both statistics tables for every concorso, not just one.
     */
    public void clearStats() {
        if (!db.isOpen())
            open();
        db.delete("stat_dom", null, null);
        db.delete("stat_mat", null, null);
    }

    /**
     * Removes every folder and every question link for every concorso.
     */
    public void clearFolders() {
        if (!db.isOpen())
            open();
        db.delete("cartelle", null, null);
        db.delete("domande_cartelle", null, null);
    }

    /**
     * Returns the number of rows deleted.
     */
    public long clearTmpDomande() {
        return db.delete("tmp_domande", null, null);
    }

    public long clearTmpMaterie() {
        return db.delete("tmp_materie", null, null);
    }

    /**
     * Exports the statistics, answers and folder tables, each read through its content URI.
     * ExportTask runs the export and then tells the listener, so this method returns at once.
     */
    public void exportDatabase(File destination, ExportListener listener) {
        ExportRequest request = new ExportRequest("database.db", destination);
        request.addTable("stat_mat", Uri.parse("content://quiz.example/stat_mat"));
        request.addTable("stat_dom", Uri.parse("content://quiz.example/stat_dom"));
        request.addTable("risposte", Uri.parse("content://quiz.example/risposte"));
        request.addTable("cartelle", Uri.parse("content://quiz.example/cartelle"));
        request.addTable("domande_cartelle", Uri.parse("content://quiz.example/domande_cartelle"));
        new ExportTask(listener).execute(request);
    }

    /**
     * Exports the database to the given file using a JSON format
     * @param destPath The path to export the database to
     */
    public void exportToJson(String destPath, ExportListener listener){

        if (db == null || !db.isOpen())
            open();
        File destFile = new File(destPath);
        // The JSON export covers the catalogue, favourites and question tables, while
        // exportDatabase covers the statistics, answers and folders.
        JsonExporter exporter = new JsonExporter(db, "database.db", destFile, JsonExporter.Format.JSON);
        exporter.addTable("elenco");
        exporter.addTable("preferiti");
        exporter.addTable("tmp_domande");
        exporter.addTable("domande");
        exporter.addTable("stored");
        exporter.addTable("tmp_materie");

        // The export runs on JsonExportTask, and the listener receives the outcome.
        new JsonExportTask(listener).execute(exporter);
    }

    /**
     * Reads dir/database.db.json, as written by exportDatabase or exportToJson, and puts each table
     * it holds back in place of that table's rows. Other tables are left as they are. Runs off the
     * main thread; the listener gets false and nothing changes when any part fails.
     */
    public void importDatabase(final File dir, final ExportListener listener) {
        if (db == null || !db.isOpen())
            open();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // One transaction spans every table and row, which is what lets a failure anywhere
                // undo all earlier deletes and inserts.
                db.beginTransaction();
                try {
                    File file = new File(dir, "database.db.json");
                    // The file is read whole. Its length is cast to int, and readFully throws if
                    // fewer bytes arrive.
                    byte[] bytes = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(bytes);
                    }
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    // The expected shape is an object whose "tables" member maps each table name
                    // to an array of row objects, each row mapping column names to values.
                    JSONObject tables = new JSONObject(text).getJSONObject("tables");
                    JSONArray names = tables.names();
                    for (int t = 0; names != null && t < names.length(); t++) {
                        String table = names.getString(t);
                        JSONArray rows = tables.getJSONArray(table);
                        // Each listed table is emptied before its rows go in, so a table listed
                        // with an empty array ends up empty.
                        db.delete(table, null, null);
                        for (int r = 0; r < rows.length(); r++) {
                            JSONObject row = rows.getJSONObject(r);
                            ContentValues values = new ContentValues();
                            JSONArray columns = row.names();
                            for (int c = 0; columns != null && c < columns.length(); c++) {
                                String column = columns.getString(c);
                                Object value = row.get(column);
                                // JSON integers are stored as long, other numbers as double, and
                                // everything else as its string form. A JSON null arrives as
                                // JSONObject.NULL and is stored as the text "null".
                                if (value instanceof Integer || value instanceof Long)
                                    values.put(column, ((Number) value).longValue());
                                else if (value instanceof Number)
                                    values.put(column, ((Number) value).doubleValue());
                                else
                                    values.put(column, value.toString());
                            }
                            // insertOrThrow makes any rejected row abort and roll back the whole
                            // import.
                            db.insertOrThrow(table, null, values);
                        }
                    }
                    db.setTransactionSuccessful();
                    return true;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    return false;
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread once the background work ends; success is true only when
                // the transaction committed.
                listener.onExportFinished(success);
            }
        }.execute();
    }

    public int countSimulations(String id_conc) {
        // queryNumEntries returns a long, which is cast to int.
        return (int) DatabaseUtils.queryNumEntries(db, "simulazioni", "ID_CONC=?", new String[]{id_conc});
    }

    /**
     * The two deletes run outside a transaction, so each one commits on its own.
     */
    public void deleteStatsForConcorso(String concorsoId) {
        String[] whereArgs = new String[]{concorsoId};
        db.delete("stat_dom", "id_conc=?", whereArgs);
        db.delete("stat_mat", "id_conc=?", whereArgs);
    }

    public boolean deleteLastSimulation(String id_conc) {
        String[] whereArgs = new String[]{id_conc};
        Cursor cursor = db.query("simulazioni", null, "ID_CONC=?", whereArgs, null, null, "DATA ASC");
        // The oldest simulation goes, so the newest ones are kept. Returns false when the concorso
        // has no simulations.
        if (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("ID_TEST"));
            cursor.close();
            // The cursor is closed before deleteSimulation opens its transaction.
            return deleteSimulation(id_conc, id);
        }
        cursor.close();
        return false;
    }

    /**
     * Deletes the simulation and, only when it existed, its stored questions, both in one
     * transaction. An exception rolls both back. The method returns true in every case.
     */
    public boolean deleteSimulation(String id_conc, int id) {
        db.beginTransaction();
        try {
            try{
                String[] whereArgs = new String[]{String.valueOf(id),id_conc};
                int out = db.delete("simulazioni", "ID_TEST=? AND ID_CONC=?", whereArgs);
                if (out > 0) {
                    String[] whereArgsStored = new String[]{String.valueOf(id)};
                    db.delete("stored", "testid=?", whereArgsStored);
                }
                db.setTransactionSuccessful();
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Removes the subject's stat_dom rows by id_mat, then folds its band counts into the negative
     * total. Before that, getStatMat rebuilds stat_mat from what is left of stat_dom.
     */
    public void resetStats(String id_conc, String id_mat) {
        String[] whereArgs = new String[]{id_conc, id_mat};
        db.delete("stat_dom", "id_conc=? AND id_mat=?", whereArgs);
        resetMateriaStats(id_conc, id_mat);
    }

    private void resetMateriaStats(String id_conc, String id_mat) {
        // A missing stat_mat row means there is nothing to reset.
        Materia mat = getStatMat(id_conc, id_mat);
        if (mat == null)
            return;
        // Band counts move into negativeTotal: excellent 2 and optimal 3 with negativeTotal -12
        // leave negativeTotal -7, and every band at 0.
        mat.negativeTotal += (mat.excellent + mat.optimal + mat.good + mat.sufficient + mat.mediocre + mat.insufficient );
        mat.insufficient = 0;
        mat.mediocre = 0;
        mat.sufficient = 0;
        mat.good = 0;
        mat.optimal = 0;
        mat.excellent = 0;
        saveMateriaStats(id_conc, id_mat, mat);
        // Finally, last and risp are set to 0.
        updateStatMat(id_conc, id_mat, 0, 0);
    }

    /**
     * Writes only the key, last and risp. A replaced row loses its band counts, because REPLACE
     * removes the old row before inserting.
     */
    public long insertStatMat(String id_conc, String id_mat, int last, int risp) {
        ContentValues values = statMatValues(id_conc, id_mat, last, risp);
        return db.insertWithOnConflict("stat_mat", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * With CONFLICT_REPLACE, a row that conflicts with an existing one overwrites it, so ok, risp
     * and sim are set to the given values, not added to.
     */
    public long insertStatDom(String id_conc, String id_mat, String id_dom, int ok, int risp, int sim) {
        ContentValues values = statDomValues(id_conc, id_mat, id_dom, ok, risp, sim);
        return db.insertWithOnConflict("stat_dom", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes or replaces a catalogue row with every elenco column that getConcorso reads.
     */
    public long insertConcorso(String id, String titolo, String info, int num, int numopt, int tempo, double puntiok,
                               double puntierr, double puntino, int has_esatte, int versione, int alternative,
                               String parentid, String parent, int sort, int download, int versioneDB, int versioneDBnext) {
        ContentValues values = concorsoValues(id, titolo, info, num, numopt, tempo, puntiok, puntierr, puntino, has_esatte,
                versione, alternative, parentid, parent, sort, download, versioneDB, versioneDBnext);
        return db.insertWithOnConflict("elenco", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only updateAnswer and updateUserAnswers call this, to create a missing risposte row before
     * updating it.
     */
    private long insertAnswer(String CID, String ID, int C_MY, String C_USER) {
        ContentValues values = new ContentValues();
        values.put("C_USER", C_USER);
        values.put("CID", CID);
        values.put("ID", ID);
        values.put("C_MY", C_MY);
        return db.insertWithOnConflict("risposte", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the values exactly as given; any encryption must already have been done, as
     * insertTmpDomanda does.
     */
    public long insertTmpDomandaRow(String id, String domanda, String risp_1, int c, String immagine, String allegato, String materia) {
        ContentValues values = tmpDomandaValues(id, domanda, risp_1, c, immagine, allegato, materia);
        return db.insertWithOnConflict("tmp_domande", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ContentValues tmpDomandaValues(String id, String domanda, String r1, int correct, String image, String attach, String materia) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("Domanda", domanda);
        values.put("R1", r1);
        values.put("C", correct);
        values.put("immagine", image);
        values.put("allegato", attach);
        values.put("materia", materia);
        return values;
    }

    private static ContentValues statMatValues(String id_concorso, String id_mat, int last, int risp) {
        ContentValues values = new ContentValues();
        values.put("id_conc", id_concorso);
        values.put("id_mat", id_mat);
        values.put("last", last);
        values.put("risp", risp);
        return values;
    }

    private static ContentValues statDomValues(String id_conc, String id_mat, String id_dom, int ok, int risp, int sim) {
        ContentValues values = new ContentValues();
        values.put("id_conc", id_conc);
        values.put("id_mat", id_mat);
        values.put("id_dom", id_dom);
        values.put("ok", ok);
        values.put("risp", risp);
        values.put("sim", sim);
        return values;
    }

    private ContentValues tmpMateriaValues(String id, String nome, int num, int test, int optional, int collegate, int sort) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("nome", nome);
        values.put("numdomande", num);
        values.put("test", test);
        values.put("optional", optional);
        values.put("sort", sort);
        values.put("numcollegate", collegate);
        return values;
    }

    private ContentValues storedValues(int test_id, String cid, int position, String id, String domanda, String r1, int correct, String image, String attach, String materia, int answer) {
        ContentValues values = new ContentValues();
        values.put("testid", test_id);
        values.put("CID", cid);
        values.put("posizione", position);
        values.put("ID", id);
        values.put("Domanda", domanda);
        values.put("R1", r1);
        values.put("C", correct);
        values.put("immagine", image);
        values.put("allegato", attach);
        values.put("materia", materia);
        values.put("risp", answer);
        return values;
    }

    private ContentValues preferitoValues(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        return values;
    }

    private ContentValues concorsoValues(String id, String titolo, String info, int num, int numopt, int tempo, double puntiok, double puntierr, double puntino, int has_esatte, int versione, int alternative, String parentid, String parent, int sort, int download, int versioneDB, int versioneDBnext) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("titolo", titolo);
        values.put("info", info);
        values.put("num", num);
        values.put("numopt", numopt);
        values.put("tempo", tempo);
        values.put("puntiok", puntiok);
        values.put("puntierr", puntierr);
        values.put("puntino", puntino);
        values.put("has_esatte", has_esatte);
        values.put("versione", versione);
        values.put("alternative", alternative);
        values.put("parentid", parentid);
        values.put("parent", parent);
        values.put("sort", sort);
        values.put("download", download);
        values.put("versioneDB", versioneDB);
        values.put("versioneDBnext", versioneDBnext);
        return values;
    }

    private ContentValues folderQuestionValues(int id_cart, String id_conc, String id_dom, String txtpreview, String materia) {
        ContentValues values = new ContentValues();
        values.put("ID_CART", id_cart);
        values.put("ID_CONC", id_conc);
        values.put("ID_DOM", id_dom);
        values.put("TXTPREVIEW", txtpreview);
        values.put("MATERIA", materia);
        return values;
    }

    private ContentValues folderValues(Folder folder) {
        ContentValues values = new ContentValues();
        // Id -1 leaves ID_CART out, so the insert gets a new row id.
        if (folder.getId() != -1) {
            values.put("ID_CART", folder.getId());
        }
        values.put("ID_CONC", folder.getConcorsoId());
        values.put("NOME", folder.getName());
        // ContentValues stores the boolean as 1 or 0, which the folder readers compare with 1.
        values.put("ESCLUDI_SIM", folder.isExcludedFromSim());
        return values;
    }


    private ContentValues simulationValues(Simulation simulationData) {
        ContentValues values = new ContentValues();
        // Test id -1 leaves ID_TEST out of the insert.
        if (simulationData.getTestId() != -1) {
            values.put("ID_TEST", simulationData.getTestId());
        }
        values.put("ID_CONC", simulationData.getConcorsoId());
        values.put("OK", simulationData.getOk());
        values.put("ERR", simulationData.getErr());
        values.put("NO", simulationData.getNo());
        values.put("PUNTI", simulationData.getPunti());
        // The date is stored as epoch milliseconds, and getSimulations rebuilds the Date from it.
        values.put("DATA", simulationData.getDate().getTime());
        return values;
    }
}
