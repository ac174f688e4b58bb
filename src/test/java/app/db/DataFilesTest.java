/*
 * Checks three pieces of storage: QuizDao2 reading a per-contest SQLite file whose texts are
 * AES-encrypted, the AesCipher round trip with its empty-input error, and the upgrade of an old
 * database.db when QuizDao opens it. The first test builds the contest file by hand with the
 * downloaded table layout, encrypting each text column through enc, then reads it back through
 * QuizDao2. The last test writes a version-2 schema directly, and opening QuizDao brings it to
 * version 11 through QuizDatabaseHelper.
 */
package app.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miterix.quiz.struct.Domanda;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import model.Materia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quiz.AesCipher;

/** The per-contest file, the cipher and the schema upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String enc(String text) throws Exception {
        // the downloaded files hold one-line Base64
        return new AesCipher().encrypt(text).replace("\n", "");
    }

    @Test
    public void contestFileIsReadAndSearched() throws Exception {
        // The file is named CQ in the files dir, the same name QuizDao2 is opened with below.
        SQLiteDatabase f = SQLiteDatabase.openOrCreateDatabase(new File(ctx.getFilesDir(), "CQ"), null);
        f.execSQL("CREATE TABLE materie (ID text, nome text, numdomande int, test int, optional int, sort int)");
        // Only DEF has optional 1, so the optional filter returns Inglese alone; the unfiltered
        // read returns both subjects.
        f.execSQL("INSERT INTO materie VALUES ('ABC','Storia',120,10,0,2), ('DEF','Inglese',80,5,1,1)");
        f.execSQL("CREATE TABLE domande (ID text, Domanda text, R1 text, R2 text, R3 text, C int, branoA text, immagine text, materia text)");
        String[] texts = {"Quale è la capitale d'Italia?", "In che anno cadde l'Impero romano d'Occidente?"};
        // Rows get ids ABC0001 and ABC0002 and correct index C equal to i, so ABC0002 has C 1;
        // branoA and immagine stay empty plain text while every other text column is encrypted.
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

        // The search phrase is plain text while the rows hold ciphertext; matching ids come back
        // wrapped in double quotes.
        List ids = dao2.searchDomande("Impero romano");
        assertEquals(Arrays.asList("\"ABC0002\""), ids);
        // getDomanda accepts the quoted id as returned by the search; text and answers come back
        // still encrypted, hence the decrypt calls.
        Domanda d = dao2.getDomanda((String) ids.get(0), 3);
        AesCipher cipher = new AesCipher();
        assertEquals(texts[1], cipher.decrypt(d.text));
        assertEquals("uno 1", cipher.decrypt(d.answers[0]));
        assertEquals(1, d.correctIndex);
        // topicCode is ABC, the id's prefix, while the stored materia column holds the encrypted
        // name Storia.
        assertEquals("ABC", d.topicCode);
        assertNull(dao2.getDomanda("ABC0009", 3));
    }

    @Test
    public void cipherRoundTripAndEmptyText() throws Exception {
        AesCipher cipher = new AesCipher();
        String text = "Un testo più lungo di un blocco, con accenti: perché sì.";
        String crypted = cipher.encrypt(text);
        // encrypt may break its output into lines; with the breaks removed the rest is valid
        // Base64, the one-line form enc writes into the contest file.
        assertTrue(AesCipher.isBase64(crypted.replace("\n", "")));
        assertEquals(text, cipher.decrypt(crypted));
        // Empty input is rejected with an exception whose message is Empty string, instead of
        // returning an empty result.
        assertEquals("Empty string", assertThrows(Exception.class, () -> cipher.decrypt("")).getMessage());
    }

    @Test
    public void failedMigrationStepDoesNotStopTheUpgrade() {
        // a version-2 database whose elenco holds a column the rebuilt table lacks
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("database.db"), null);
        // Tables written by hand in their version-2 shape; setVersion(2) makes SQLiteOpenHelper
        // run onUpgrade from 2 to the current version when QuizDao opens the file.
        old.execSQL("CREATE TABLE elenco (id varchar(20) NOT NULL, titolo varchar(2000) NOT NULL, extra int, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE preferiti (id varchar(20) NOT NULL, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE stat_mat (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, last int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat))");
        old.execSQL("CREATE TABLE stat_dom (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, id_dom varchar(20) NOT NULL, ok int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat, id_dom))");
        old.setVersion(2);
        old.close();

        QuizDao dao = new QuizDao(ctx).open();
        // The simulations table is not part of the version-2 schema, so these calls succeed only
        // if the upgrade carried on past the elenco step that failed.
        dao.insertStatDom("C1", "ABC", "ABC0001", 1, 1, 2);
        assertEquals(2, dao.getMaxSim("C1", "ABC"));
        assertNotNull(dao.insertSimulation("C1", 1, 0, 0, 1));
        // A new helper on the same file reports version 11 once the upgrade has finished.
        assertEquals(11, new QuizDatabaseHelper(ctx).getReadableDatabase().getVersion());
    }
}
