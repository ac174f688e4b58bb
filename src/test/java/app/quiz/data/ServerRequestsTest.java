/*
 * Sends POSTs through PostRequests to the server of ServerRule and checks what the app does with
 * the replies: the subject list of a contest, questions parsed by QuizRepository and saved in the
 * order asked for, and subjects saved as temporary rows. post passes the request as alternating
 * keys and values, waits for the callback and checks that it ran on the main looper. The saved
 * rows are then read back through QuizDao opened in setUp.
 */
package app.quiz.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.db.QuizDao;

import com.miterix.quiz.struct.Domanda;

import contentserver.ServerRule;

import model.Materia;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerRule server = new ServerRule();
    private QuizDao dao;

    @Before
    public void setUp() throws Exception {
        dao = new QuizDao(context).open();
    }

    /** Sends the pairs through PostRequests and idles the main looper until the reply arrives. */
    private String post(String... params) throws Exception {
        // Slot 0 holds the reply or the error, slot 1 the looper the success callback ran on; an
        // array lets the lambdas write to them.
        Object[] reply = new Object[2];
        PostRequests.sendPost(context, response -> {
            reply[0] = response;
            reply[1] = Looper.myLooper();
        }, error -> reply[0] = error, params);
        // At most 500 rounds of 10 ms; the reply is delivered through the main looper, so it must
        // be idled for the callback to run.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On the error path slot 1 stays null, so this assertion fails there as well.
        assertSame("delivered on the main looper", Looper.getMainLooper(), reply[1]);
        return (String) reply[0];
    }

    @Test
    public void postReachesServerWithCallerFields() throws Exception {
        // The pairs a=m and c=VFP2024 return a JSON array of two subjects, CGE first.
        JSONArray subjects = new JSONArray(post("a", "m", "c", "VFP2024"));
        assertEquals(2, subjects.length());
        assertEquals("CGE", subjects.getJSONObject(0).getString("ID"));
        assertEquals("Storia", subjects.getJSONObject(1).getString("nome"));
    }

    @Test
    public void questionsAreSavedInRequestedOrder() throws Exception {
        // The contest row must exist before insertTmpDomanda, which fails for an unknown contest.
        dao.insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, 0, 0, 1, 1, 3, "fap", "FAP", 1, 0, 0, 1);
        QuizRepository repository = new QuizRepository();
        // b carries the quoted, comma-separated ids in the order the saved rows must follow:
        // STO0004, CGE0003, CGE0001.
        String reply = post("a", "d", "c", "VFP2024", "b", "\"STO0004\", \"CGE0003\", \"CGE0001\"");
        // parseResponse returns null on success and an error message otherwise, and count() then
        // gives the number of questions loaded.
        assertNull(repository.parseResponse(reply));
        assertEquals(3, repository.count());
        // Each loaded question is built by index and saved one at a time, so the saved order is
        // the reply's order.
        for (int i = 0; i < repository.count(); i++)
            dao.insertTmpDomanda(QuizRepository.loadQuestion(context, "VFP2024", i, false, 3), "VFP2024");

        List saved = dao.getTmpDomande();
        String[] ids = {"STO0004", "CGE0003", "CGE0001"};
        // STO0004 has no official answer (C = -1) and none stored locally
        int[] correct = {-1, 2, 1};
        assertEquals(3, saved.size());
        for (int i = 0; i < ids.length; i++) {
            Domanda d = (Domanda) saved.get(i);
            assertEquals(ids[i], d.questionId);
            assertEquals(correct[i], d.correctIndex);
        }
        assertEquals("Quante sono le regioni italiane?", ((Domanda) saved.get(1)).text);
        assertEquals("Storia", ((Domanda) saved.get(0)).topic);

        // a reply that does not decrypt is an error and leaves the loaded items alone
        assertEquals("Errore di connessione", repository.parseResponse("risposta non cifrata"));
        assertEquals(3, repository.count());
    }

    @Test
    public void saveSectionsReplacesTheTemporarySubjects() throws Exception {
        // The second call replaces the rows of the first, so only AGE2024's four subjects remain.
        QuizRepository.saveSections(context, new JSONArray(post("a", "m", "c", "VFP2024")));
        ArrayList saved = QuizRepository.saveSections(context, new JSONArray(post("a", "m", "c", "AGE2024")));
        assertEquals(4, saved.size());

        List stored = dao.getTmpMaterie(null, "sort ASC");
        // Read back by sort ascending: ITA, MAT, ING, FRA.
        String[] ids = {"ITA", "MAT", "ING", "FRA"};
        assertEquals(4, stored.size());
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((Materia) stored.get(i)).id);
        Materia ita = (Materia) stored.get(0);
        assertEquals(5, ita.numDomande);
        assertEquals(3, ita.test);
        assertEquals(1, ita.numCollegate);
        assertEquals(1, ((Materia) stored.get(3)).optional);
    }
}
