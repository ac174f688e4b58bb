/*
 * Exercises QuizDao against the app's database.db under Robolectric: the contest catalogue and
 * favourites, the user's answers and temporary questions, per-question statistics and their bands,
 * folders, simulations with their stored questions, and the schema upgrade from version 1. A DAO
 * is opened before each test. contest and question build rows from fixed values so the assertions
 * can name them. Two tests write to the file through their own SQLiteDatabase to set up dates or
 * an old schema the DAO cannot produce.
 */
package app.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.miterix.quiz.struct.Concorso;
import com.miterix.quiz.struct.Domanda;

import java.util.Arrays;
import java.util.List;

import model.ConcorsoSummary;
import model.Folder;
import model.Materia;
import model.Question;
import model.Simulation;
import model.StoredQuestion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuizDaoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private QuizDao dao;

    @Before
    public void open() {
        dao = new QuizDao(ctx).open();
    }

    /**
     * Inserts a contest titled Titolo plus the id, with 40 questions, points 1.0 and -0.25 and
     * parent code p plus the parent name; only hasEsatte and the download flag vary per test.
     */
    private void contest(String id, String parent, int hasEsatte, int download) {
        dao.insertConcorso(id, "Titolo " + id, "info", 40, 5, 60, 1.0, -0.25, 0.0, hasEsatte, 2, 4,
                "p" + parent, parent, 10, download, 3, -1);
    }

    /**
     * Four answers with Roma at index 0; with an order, the array {1, 0, 2} comes along as the
     * user's answers, and the topic code is the id's first three characters.
     */
    private static Domanda question(String id, int[] order) {
        return new Domanda(id, "Quale è la capitale?", new String[]{"Roma", "Milano", "Torino", "Napoli"}, 0,
                order, order == null ? null : new int[]{1, 0, 2}, "http://img/x.png", "", "Geografia", id.substring(0, 3));
    }

    @Test
    public void catalogueRowsDownloadedAndFavourites() {
        // C1 goes in twice under two parents; the downloaded list below holds a single row for it,
        // with both parent names joined by " - ".
        contest("C1", "Esercito", 1, 1);
        contest("C1", "Marina", 1, 1);
        contest("C2", "Esercito", 0, 0);

        Concorso c = dao.getConcorso("C1");
        assertEquals("Titolo C1", c.cleanTitle);
        assertEquals(40, c.questionCount);
        assertEquals(1.0, c.pointsCorrect.doubleValue(), 0);
        assertEquals(-0.25, c.pointsWrong, 0);
        assertEquals(4, c.alternative);
        assertEquals(1, c.maxAge);
        // isDownloaded follows the download flag, and is false for an id with no row at all.
        assertTrue(dao.isDownloaded("C1"));
        assertFalse(dao.isDownloaded("C2"));
        assertFalse(dao.isDownloaded("none"));

        List<ConcorsoSummary> downloaded = dao.getDownloadedConcorsi();
        assertEquals(1, downloaded.size());
        assertEquals("C1", downloaded.get(0).getDbName());
        // The order of the joined parents is not fixed, so only membership is checked.
        List<String> parents = Arrays.asList(downloaded.get(0).getParentName().split(" - "));
        assertTrue(parents.containsAll(Arrays.asList("Esercito", "Marina")));

        // C2 is not downloaded, yet it can still be a favourite, and its summary carries the title
        // and the id.
        dao.addPreferito("C2");
        List<ConcorsoSummary> fav = dao.getPreferiti();
        assertEquals(1, fav.size());
        assertEquals("Titolo C2", fav.get(0).getName());
        assertEquals("C2", fav.get(0).getTopic());
        // deletePreferito returns the number of rows removed, 1 here.
        assertEquals(1, dao.deletePreferito("C2"));
        assertTrue(dao.getPreferiti().isEmpty());
    }

    @Test
    public void userAnswersAndQuestionsOfTheTest() {
        contest("C2", "Esercito", 0, 0);
        // -1 means no answer is stored for the question.
        assertEquals(-1, dao.getAnswer("C2", "ABC0001"));
        assertEquals(1, dao.updateAnswer("C2", "ABC0001", 2));
        // An answer of -1 is stored, but countAnswers and getRandomAnswerIds leave it out, so only
        // ABC0001 counts.
        dao.updateAnswer("C2", "ABC0002", -1);
        assertEquals(2, dao.getAnswer("C2", "ABC0001"));
        assertEquals(1, dao.countAnswers("C2", "ABC"));
        // Ids come back wrapped in double quotes.
        assertEquals(Arrays.asList("\"ABC0001\""), dao.getRandomAnswerIds("C2", "ABC", 0, 10, false));

        // a contest without official answers keeps the user's answers of a loaded question
        assertTrue(dao.insertTmpDomanda(question("ABC0003", new int[]{3, 1, 2}), "C2") > 0);
        // The stored answers are the array {1, 0, 2}, padded with zeros up to the requested length
        // 4.
        assertArrayEquals(new int[]{1, 0, 2, 0}, dao.getUserAnswers("C2", "ABC0003", 4));

        List<Domanda> tmp = dao.getTmpDomande();
        assertEquals(1, tmp.size());
        Domanda d = tmp.get(0);
        assertEquals("Quale è la capitale?", d.text);
        assertArrayEquals(new String[]{"Roma", "Milano", "Torino", "Napoli"}, d.answers);
        assertEquals("http://img/x.png", d.imageUrl);
        assertEquals("Geografia", d.topic);
        assertEquals("ABC", d.topicCode);
        // clearTmpDomande returns the number of rows deleted.
        assertEquals(1, dao.clearTmpDomande());
        // an unknown contest makes the insert fail
        assertEquals(0, dao.insertTmpDomanda(question("ABC0004", null), "none"));
    }

    @Test
    public void statisticsCountAndBands() {
        // One row per band in order: 5/5 excellent, 1/1 optimal, 4/5 good, 3/5 sufficient, 2/5
        // mediocre, 0/5 insufficient; 0/0 falls in none. The last argument is 1 for rows 0 to 2, 2
        // for rows 3 to 5 and 0 for row 6.
        int[][] okRisp = {{5, 5}, {1, 1}, {4, 5}, {3, 5}, {2, 5}, {0, 5}, {0, 0}};
        for (int i = 0; i < okRisp.length; i++)
            dao.insertStatDom("C1", "ABC", "ABC000" + (i + 1), okRisp[i][0], okRisp[i][1], i < 3 ? 1 : i < 6 ? 2 : 0);
        dao.insertStatDom("C1", "XYZ", "XYZ0001", 1, 1, 1);

        // All seven rows count, the 0/0 row included.
        assertEquals(7, dao.countStatDom("C1", "ABC"));
        // The next number is 8, one past the seven stored rows.
        assertEquals(8, dao.getNextQuestionNumber("C1", "ABC"));
        // With 2 only the rows stored with 2 come back, ABC0004 to ABC0006; with 0 six numbers
        // come back, every row but the 0/0 one.
        assertEquals(Arrays.asList(4, 5, 6), dao.getAnsweredQuestionNumbers("C1", "ABC", 2));
        assertEquals(6, dao.getAnsweredQuestionNumbers("C1", "ABC", 0).size());
        // 2 is the largest of the last arguments stored for ABC.
        assertEquals(2, dao.getMaxSim("C1", "ABC"));
        // ABC0003 gives back its ok 4, risp 5 and last value 1.
        assertEquals(Arrays.asList(4, 5, 1), dao.getStatCounts("C1", "ABC0003"));

        Materia m = dao.getStatMat("C1", "ABC");
        // Each of the six bands holds exactly one question, as the rows above were chosen.
        assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1, -7), Arrays.asList(m.excellent, m.optimal, m.good,
                m.sufficient, m.mediocre, m.insufficient, m.negativeTotal));

        String[] expected = {"ABC0001", "ABC0002", "ABC0003", "ABC0004", "ABC0005", "ABC0006"};
        for (int band = 0; band < 6; band++) {
            // Each band's cursor yields exactly one row, the question chosen for that band, and is
            // closed before the next band is queried.
            Cursor c = dao.queryStatDomByBand("C1", "ABC", band);
            assertTrue(c.moveToNext());
            assertEquals(expected[band], c.getString(c.getColumnIndex("id_dom")));
            assertFalse(c.moveToNext());
            c.close();
        }

        // The reset touches one subject only; XYZ keeps its row.
        dao.resetStats("C1", "ABC");
        assertEquals(0, dao.countStatDom("C1", "ABC"));
        assertEquals(1, dao.countStatDom("C1", "XYZ"));
    }

    @Test
    public void foldersHoldOneFolderPerQuestion() {
        // insertFolder returns the folder with its generated id, different for each insert.
        Folder ripasso = dao.insertFolder(new Folder("C1", "Ripasso", true));
        Folder altro = dao.insertFolder(new Folder("C1", "Altro", false));
        assertNotEquals(ripasso.getId(), altro.getId());
        assertEquals(2, dao.countFolders("C1"));
        // Altro is listed first although it was inserted second.
        assertEquals("Altro", ((Folder) dao.getFoldersByConcorso("C1").get(0)).getName());

        // Ripasso, built with true, excludes its question from the subject's pool; once the
        // question moves to Altro, built with false, it is excluded no more.
        assertTrue(dao.addQuestionToFolder(ripasso.getId(), "C1", "ABC0001", "Quale...", "Storia"));
        assertEquals("Ripasso", dao.getFolderForQuestion("ABC0001", "C1").getName());
        assertEquals(Arrays.asList("ABC0001"), dao.getExcludedQuestionIds("C1", "ABC"));

        // Adding the question to a second folder moves it, so a question is in one folder at most.
        assertTrue(dao.addQuestionToFolder(altro.getId(), "C1", "ABC0001", "Quale...", "Storia"));
        assertTrue(dao.getFolderQuestions(ripasso.getId()).isEmpty());
        assertEquals("ABC0001", ((Question) dao.getFolderQuestions(altro.getId()).get(0)).getId());
        assertTrue(dao.getExcludedQuestionIds("C1", "ABC").isEmpty());

        // Deleting the folder also drops its question link, so the question belongs to no folder.
        dao.deleteFolder(altro.getId());
        assertNull(dao.getFolderForQuestion("ABC0001", "C1"));
        assertEquals(1, dao.countFolders("C1"));
    }

    @Test
    public void simulationsAndTheirStoredQuestions() {
        // Each insert returns the simulation with its generated test id, which the stored
        // questions below refer to.
        Simulation first = dao.insertSimulation("C1", 3, 1, 1, 2.75);
        Simulation second = dao.insertSimulation("C1", 1, 2, 2, 0.5);
        dao.insertSimulation("C9", 0, 0, 5, 0);
        for (Simulation s : Arrays.asList(first, second)) {
            // Each simulation stores ABC0002 answered 1, then ABC0001 answered -1; read back,
            // ABC0001 comes first.
            dao.insertStoredDomanda(new StoredQuestion(question("ABC0002", null), 1, 1, s.getTestId(), "C1"));
            dao.insertStoredDomanda(new StoredQuestion(question("ABC0001", null), -1, 0, s.getTestId(), "C1"));
        }
        assertEquals(2, dao.countSimulations("C1"));
        Simulation read = (Simulation) dao.getSimulations("C9").get(0);
        // getNo gives back the third insert argument, 5 for C9.
        assertEquals(5, read.getNo());

        List<StoredQuestion> stored = dao.getStoredQuestions(first.getTestId());
        assertEquals(2, stored.size());
        assertEquals("ABC0001", stored.get(0).getQuestion().questionId);
        assertEquals(1, stored.get(1).getAnswer());
        assertEquals("Roma", stored.get(1).getQuestion().answers[0]);
        assertEquals("C1", stored.get(1).getConcorsoId());

        // deleteLastSimulation removes one of C1's two simulations together with its stored
        // questions; which one goes is read back from the survivor instead of assumed.
        assertTrue(dao.deleteLastSimulation("C1"));
        assertEquals(1, dao.countSimulations("C1"));
        int kept = ((Simulation) dao.getSimulations("C1").get(0)).getTestId();
        int gone = kept == first.getTestId() ? second.getTestId() : first.getTestId();
        assertEquals(2, dao.getStoredQuestions(kept).size());
        assertTrue(dao.getStoredQuestions(gone).isEmpty());
    }

    @Test
    public void historyLimitDeletesTheOldestSimulation() {
        // dates out of insertion order, as after the device clock was corrected: the second is oldest
        SQLiteDatabase file = SQLiteDatabase.openDatabase(ctx.getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // DATA is overwritten through a separate connection that bypasses the DAO, and that
        // connection is closed before the DAO reads.
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = dao.insertSimulation("C1", i, 0, 0, i).getTestId();
            file.execSQL("UPDATE simulazioni SET DATA = ? WHERE ID_TEST = ?", new Object[]{new long[]{2000, 1000, 3000}[i], ids[i]});
        }
        file.close();
        assertTrue(dao.deleteLastSimulation("C1"));
        // The simulation dated 1000, ids[1], is deleted; the rest come back newest first, 3000
        // then 2000.
        assertEquals(Arrays.asList(ids[2], ids[0]), Arrays.asList(
                ((Simulation) dao.getSimulations("C1").get(0)).getTestId(),
                ((Simulation) dao.getSimulations("C1").get(1)).getTestId()));
    }

    @Test
    public void subjectProgressSurvivesTheBandRebuild() {
        dao.insertStatDom("C1", "ABC", "ABC0001", 1, 1, 0);
        // updateStatMat sets last 12 and attempted 3, and the band counts rebuilt from stat_dom
        // still show the 1/1 row as optimal.
        dao.updateStatMat("C1", "ABC", 12, 3);
        Materia m = dao.getStatMat("C1", "ABC");
        assertEquals(Arrays.asList(12, 3, 1), Arrays.asList(m.last, m.attemptedCount, m.optimal));
    }

    @Test
    public void closingOneDaoLeavesTheOtherWorking() {
        // A second DAO on the same database: closing it must leave the first DAO's reads and
        // writes working.
        QuizDao other = new QuizDao(ctx).open();
        other.close();
        assertEquals(0, dao.countFolders("C1"));
        assertNotNull(dao.insertFolder(new Folder("C1", "Ripasso", false)));
    }

    @Test
    public void versionOneDatabaseUpgradesToTheCurrentSchema() {
        // Deletes the file the setUp DAO created, so the version-1 schema is written from scratch.
        ctx.deleteDatabase("database.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("database.db"), null);
        old.execSQL("CREATE TABLE elenco (id varchar(20) NOT NULL, titolo varchar(2000) NOT NULL, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE preferiti (id varchar(20) NOT NULL, PRIMARY KEY (id))");
        old.execSQL("CREATE TABLE stat_mat (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, last int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat))");
        old.execSQL("CREATE TABLE stat_dom (id_conc varchar(20) NOT NULL, id_mat varchar(20) NOT NULL, id_dom varchar(20) NOT NULL, ok int DEFAULT 0, risp int DEFAULT 0, PRIMARY KEY (id_conc, id_mat, id_dom))");
        // One stat_dom row with ok 2 and risp 3, to show that data survives the upgrade.
        old.execSQL("INSERT INTO stat_dom VALUES ('C1', 'ABC', 'ABC0001', 2, 3)");
        old.setVersion(1);
        old.close();

        dao = new QuizDao(ctx).open();
        // The row keeps 2 and 3, and the column that version 1 lacked reads 0.
        assertEquals(Arrays.asList(2, 3, 0), dao.getStatCounts("C1", "ABC0001"));
        contest("C1", "Esercito", 0, 1);
        Concorso c = dao.getConcorso("C1");
        assertEquals(0, c.hasEsatte);
        // elenco, rebuilt by the upgrade, takes the newer fields such as hasEsatte and versioneDB,
        // and the download flag.
        assertEquals(3, c.versioneDB);
        assertTrue(dao.isDownloaded("C1"));
    }
}
