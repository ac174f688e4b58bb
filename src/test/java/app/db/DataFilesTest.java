package app.db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.license.LicenseManager;
import com.miterix.quiz.struct.Domanda;

import export.ExportListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import model.Folder;
import model.Materia;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quiz.AesCipher;

/** The per-contest file, the cipher, backup and restore, the schema upgrade and the licence. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String enc(String text) throws Exception {
        // the downloaded files hold one-line Base64
        return new AesCipher().encrypt(text).replace("\n", "");
    }

    @Test
    public void contestFileIsReadAndSearched() throws Exception {
        SQLiteDatabase f = SQLiteDatabase.openOrCreateDatabase(new File(ctx.getFilesDir(), "CQ"), null);
        f.execSQL("CREATE TABLE materie (ID text, nome text, numdomande int, test int, optional int, sort int)");
        f.execSQL("INSERT INTO materie VALUES ('ABC','Storia',120,10,0,2), ('DEF','Inglese',80,5,1,1)");
        f.execSQL("CREATE TABLE domande (ID text, Domanda text, R1 text, R2 text, R3 text, C int, branoA text, immagine text, materia text)");
        String[] texts = {"Quale è la capitale d'Italia?", "In che anno cadde l'Impero romano d'Occidente?"};
        for (int i = 0; i < texts.length; i++)
            f.execSQL("INSERT INTO domande VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{"ABC000" + (i + 1),
                    enc(texts[i]), enc("uno " + i), enc("due"), enc("tre"), i, "", "", enc("Storia")});
        f.close();

        QuizDao2 dao2 = new QuizDao2(ctx, "CQ");
        List<Materia> optional = dao2.getMaterie("optional = '1'", "sort ASC");
        assertEquals(1, optional.size());
        assertEquals("Inglese", optional.get(0).name);
        assertEquals(0, optional.get(0).numCollegate);
        assertEquals(2, dao2.getMaterie(null, "sort ASC").size());

        List ids = dao2.searchDomande("Impero romano");
        assertEquals(Arrays.asList("\"ABC0002\""), ids);
        Domanda d = dao2.getDomanda((String) ids.get(0), 3);
        AesCipher cipher = new AesCipher();
        assertEquals(texts[1], cipher.decrypt(d.text));
        assertEquals("uno 1", cipher.decrypt(d.answers[0]));
        assertEquals(1, d.correctIndex);
        assertEquals("ABC", d.topicCode);
        assertNull(dao2.getDomanda("ABC0009", 3));
    }

    @Test
    public void cipherRoundTripAndEmptyText() throws Exception {
        AesCipher cipher = new AesCipher();
        String text = "Un testo più lungo di un blocco, con accenti: perché sì.";
        String crypted = cipher.encrypt(text);
        assertTrue(AesCipher.isBase64(crypted.replace("\n", "")));
        assertEquals(text, cipher.decrypt(crypted));
        assertEquals("Empty string", assertThrows(Exception.class, () -> cipher.decrypt("")).getMessage());
    }

    private boolean finished(Consumer<ExportListener> job) throws InterruptedException {
        Boolean[] result = {null};
        job.accept(new ExportListener() {
            @Override
            public void onExportFinished(boolean success) {
                result[0] = success;
            }

            @Override
            public Context getContext() {
                return ctx;
            }
        });
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("export/import did not finish", result[0]);
        return result[0];
    }

    @Test
    public void exportThenImportRestoresTheTables() throws Exception {
        QuizDao dao = new QuizDao(ctx).open();
        dao.insertStatDom("C1", "ABC", "ABC0001", 2, 3, 1);
        dao.updateAnswer("C1", "ABC0001", 2);
        Folder folder = dao.insertFolder(new Folder("C1", "Ripasso", true));
        dao.addQuestionToFolder(folder.getId(), "C1", "ABC0001", "Quale...", "Storia");
        dao.insertConcorso("C1", "Titolo", "info", 40, 5, 60, 1, 0, 0, 1, 2, 4, "p", "Esercito", 10, 1, 3, -1);
        dao.addPreferito("C1");

        File stats = new File(ctx.getCacheDir(), "stats");
        File catalogue = new File(ctx.getCacheDir(), "catalogue");
        assertTrue(finished(l -> dao.exportDatabase(stats, l)));
        assertTrue(finished(l -> dao.exportToJson(catalogue.getPath(), l)));
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(new File(catalogue, "database.db.json").toPath())))
                .getJSONObject("tables");
        assertTrue(tables.has("elenco"));
        assertFalse(tables.has("domande"));

        dao.clearStats();
        dao.clearFolders();
        dao.updateAnswer("C1", "ABC0001", 0);
        dao.updateAnswer("C1", "ABC0009", 1);
        dao.deletePreferito("C1");
        assertTrue(finished(l -> dao.importDatabase(stats, l)));
        assertTrue(finished(l -> dao.importDatabase(catalogue, l)));

        assertEquals(Arrays.asList(2, 3, 1), dao.getStatCounts("C1", "ABC0001"));
        assertEquals(2, dao.getAnswer("C1", "ABC0001"));
        assertEquals(-1, dao.getAnswer("C1", "ABC0009"));
        assertEquals("Ripasso", dao.getFolderForQuestion("ABC0001", "C1").getName());
        assertTrue(dao.getFolderForQuestion("ABC0001", "C1").isExcludedFromSim());
        assertEquals(1, dao.getPreferiti().size());
        assertTrue(dao.isDownloaded("C1"));

        // no backup file: nothing changes and the listener hears of the failure
        assertFalse(finished(l -> dao.importDatabase(new File(ctx.getCacheDir(), "none"), l)));
        assertEquals(2, dao.getAnswer("C1", "ABC0001"));
    }

    @Test
    public void failedMigrationStepDoesNotStopTheUpgrade() {
        // a version-2 database whose elenco holds a column the rebuilt table lacks
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("database.db"), null);
        old.execSQL("CREATE TABLE elenco (id varchar(20) NOT NULL, titolo varchar(2000) NOT NULL, extra int, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE preferiti (id varchar(20) NOT NULL, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE stat_mat (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, last int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat))");
        old.execSQL("CREATE TABLE stat_dom (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, id_dom varchar(20) NOT NULL, ok int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat, id_dom))");
        old.setVersion(2);
        old.close();

        QuizDao dao = new QuizDao(ctx).open();
        dao.insertStatDom("C1", "ABC", "ABC0001", 1, 1, 2);
        assertEquals(2, dao.getMaxSim("C1", "ABC"));
        assertNotNull(dao.insertSimulation("C1", 1, 0, 0, 1));
        assertEquals(11, new QuizDatabaseHelper(ctx).getReadableDatabase().getVersion());
    }

    @Test
    public void licenceIsRefusedWithoutAVerifiedPurchase() {
        assertFalse(LicenseManager.checkLicense(ctx, false));
    }
}
