/*
 * Exercises StatsRepository the way the quiz screens call it, then reads Firestore back to check
 * what it wrote. Each test signs up a fresh random account and turns sync on in SecurePrefs, so
 * every document id is new. Ids are built as uid_contest_subject or uid_contest_subject_question.
 * Repository calls post their work to the paused main looper, so each call is followed by idle()
 * before anything is read. Tests that set db.failure clear it in finally, so the reads that
 * follow, and later tests, see a working database.
 */
package stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import app.db.QuizDatabaseHelper;
import com.galnovia.quiz.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miterix.quiz.account.SecurePrefs;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** StatsRepository against the Firestore and Auth stand-ins, called as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class StatsRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One instance is shared by all tests. Isolation comes from the fresh uid and from each test
     * using its own contest id, which also keeps count() free of other tests' documents.
     */
    private final StatsRepository repo = StatsRepository.Companion.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private String email;
    private String uid;

    /** A fresh account each test, so no test sees another's documents; sync on. */
    @Before
    public void signIn() {
        email = UUID.randomUUID() + "@example.org";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "Password1");
        // The current user is read straight after the sign-up call, so the test relies on it being
        // set by the time that call returns.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // commit() writes at once, so the flag is in place before the first repository call reads
        // it.
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
    }

    @After
    public void signOut() {
        // Only the user is dropped: the sync_enabled flag stays, and the next signIn sets it
        // again.
        FirebaseAuth.getInstance().signOut();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including tasks those tasks queue, until the
        // queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DocumentSnapshot doc(String collection, String id) {
        // getResult() is read without waiting, so the returned Task is expected to be complete
        // already.
        return db.collection(collection).document(id).get().getResult();
    }

    private int count(String collection, String idConc) {
        // Filters on id_conc alone, not on the user, so it counts any document of that contest.
        return db.collection(collection).whereEqualTo("id_conc", idConc).get().getResult().size();
    }

    /** As SingleTestActivity_NEW: (conc, matId, domId, isCorrect, 1, 0, subject's question count). */
    private void answer(String conc, String mat, int number, int correct) {
        // For "MAT" and 3 the question id is "MAT0003". The trailing 5 makes the subject five
        // questions long, and the expected nor and arr values below derive from that count.
        repo.recordAnswer(conc, mat, String.format("%s%04d", mat, number), correct, 1, 0, 5);
        idle();
    }

    @Test
    public void answerWritesStatDomAndMovesTheSubjectBand() {
        answer("C1", "MAT", 3, 1);
        DocumentSnapshot dom = doc("stat_dom", uid + "_C1_MAT_MAT0003");
        // After one right answer on the first try, ok 1 of risp 1 gives voto 100.0.
        assertEquals(1L, (long) dom.getLong("ok"));
        assertEquals(1L, (long) dom.getLong("risp"));
        assertEquals(100.0, dom.get("voto"));
        DocumentSnapshot mat = doc("stat_mat", uid + "_C1_MAT");
        assertEquals(1L, (long) mat.getLong("ott"));
        // nor 4 is the five questions less the one answered. arr lists the numbers still
        // unanswered: 1 to 5 without 3.
        assertEquals(4L, (long) mat.getLong("nor"));
        assertEquals(3L, (long) mat.getLong("last"));
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L), mat.get("arr"));

        // the same question again, wrong: 1 of 2 moves it from ott to suf
        answer("C1", "MAT", 3, 0);
        dom = doc("stat_dom", uid + "_C1_MAT_MAT0003");
        assertEquals(1L, (long) dom.getLong("ok"));
        assertEquals(2L, (long) dom.getLong("risp"));
        // voto is ok / risp * 100, so 1 / 2 gives 50.0.
        assertEquals(50.0, dom.get("voto"));
        mat = doc("stat_mat", uid + "_C1_MAT");
        assertEquals(0L, (long) mat.getLong("ott"));
        assertEquals(1L, (long) mat.getLong("suf"));
        assertEquals(4L, (long) mat.getLong("nor"));

        // a second question, wrong: it leaves arr and the unanswered count
        answer("C1", "MAT", 4, 0);
        mat = doc("stat_mat", uid + "_C1_MAT");
        // With question 4 answered, arr is 1, 2, 5 and nor is 5 - 2 = 3. Its 0 of 1 lands in ins.
        assertEquals(Arrays.asList(1L, 2L, 5L), mat.get("arr"));
        assertEquals(1L, (long) mat.getLong("ins"));
        assertEquals(3L, (long) mat.getLong("nor"));
    }

    /** Each answer comes in while the one before is still reading and writing its documents. */
    @Test
    public void answersArrivingWhileEarlierOnesAreWrittenCountOnce() {
        // Stepping the looper by hand lets each next answer start while the earlier answers' work
        // has only partly run.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int n = 1; n <= 4; n++) {
            repo.recordAnswer("C2", "MAT", String.format("MAT%04d", n), 1, 1, 0, 5);
            // Only two queued tasks run per answer, so the next recordAnswer is called while
            // earlier reads and writes still wait in the queue.
            looper.runOneTask();
            looper.runOneTask();
        }
        idle();
        DocumentSnapshot mat = doc("stat_mat", uid + "_C2_MAT");
        // Four right answers, each counted once, give ott 4, nor 5 - 4 = 1 and only question 5
        // left in arr. A lost or doubled update would change these numbers.
        assertEquals(4L, (long) mat.getLong("ott"));
        assertEquals(1L, (long) mat.getLong("nor"));
        assertEquals(Arrays.asList(5L), mat.get("arr"));
    }

    /** Offline, with nothing cached: no crash; the count is 0 and stat_mat is left alone. */
    @Test
    public void failedReadsNeitherCrashNorCount() {
        List<Integer> counts = new ArrayList<>();
        // Set before the answer, so every read the repository makes from here on fails.
        db.failure = new IllegalStateException("offline");
        try {
            answer("C8", "MAT", 1, 1);
            // The callback is a Kotlin function type, so the Java lambda has to return
            // Unit.INSTANCE.
            repo.countDomStats("C8", "MAT", n -> {
                counts.add(n);
                return Unit.INSTANCE;
            });
            idle();
        } finally {
            db.failure = null;
        }
        // The callback ran exactly once, with 0, rather than not at all.
        assertEquals(Arrays.asList(0), counts);
        // Read after failure is cleared: the per-question document was still written, while the
        // subject document was not.
        assertTrue(doc("stat_dom", uid + "_C8_MAT_MAT0001").exists());
        assertFalse(doc("stat_mat", uid + "_C8_MAT").exists());
    }

    @Test
    public void nothingReachesFirestoreSignedOutOrWithSyncOff() {
        FirebaseAuth.getInstance().signOut();
        // Signed out, sync counts as off even though sync_enabled is still true from signIn.
        assertFalse(repo.isSyncEnabled(context));
        answer("C3", "MAT", 1, 1);
        // No other test uses C3, so any document found here would come from this answer.
        assertEquals(0, count("stat_dom", "C3") + count("stat_mat", "C3"));

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "Password1");
        // Signed in again, the flag alone decides: false gives off and true gives on.
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", false).commit();
        assertFalse(repo.isSyncEnabled(context));
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
        assertTrue(repo.isSyncEnabled(context));
    }

    @Test
    public void deletingASubjectRemovesItsDocumentsOnly() {
        // Two MAT questions and one OTH question, so after MAT is deleted exactly the OTH
        // documents should be left.
        answer("C4", "MAT", 1, 1);
        answer("C4", "MAT", 2, 1);
        answer("C4", "OTH", 1, 1);
        List<Boolean> results = new ArrayList<>();
        repo.deleteMaterialStats("C4", "MAT", ok -> {
            results.add(ok);
            return Unit.INSTANCE;
        });
        idle();
        // The callback ran once and reported success.
        assertEquals(Arrays.asList(true), results);
        assertFalse(doc("stat_mat", uid + "_C4_MAT").exists());
        assertFalse(doc("stat_dom", uid + "_C4_MAT_MAT0001").exists());
        // Of C4's three stat_dom documents, only the OTH one remains.
        assertEquals(1, count("stat_dom", "C4"));
        assertTrue(doc("stat_mat", uid + "_C4_OTH").exists());
    }

    /** Local stats of the given contests, sync off, and the import dialog opened on them. */
    private AlertDialog openImportDialog(String... contests) {
        // Rows go straight into the local SQLite tables. elenco gives each contest the title
        // "Concorso <id>" shown on its checkbox, and the stat rows are what an import uploads.
        SQLiteDatabase local = new QuizDatabaseHelper(context).getWritableDatabase();
        for (String c : contests) {
            local.execSQL("insert into elenco (id, titolo, info, num, numopt, tempo, puntiok, puntierr, puntino,"
                    + " versione, alternative, parentid, parent) values (?, ?, '', 0, 0, 0, 0, 0, 0, 0, 0, '', '')",
                    new Object[] {c, "Concorso " + c});
            local.execSQL("insert into stat_dom (id_conc, id_mat, id_dom, ok, risp, sim) values (?, 'MAT', 'MAT0002', 3, 4, 1)",
                    new Object[] {c});
            local.execSQL("insert into stat_mat (id_conc, id_mat, last, buo, nor) values (?, 'MAT', 2, 1, 9)", new Object[] {c});
        }
        // Sync is off before the dialog opens; the successful import test expects it to be on
        // afterwards.
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", false).commit();
        // setupActivity brings the activity to resumed, so its fragment manager can show the
        // dialog.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        repo.showImportDialog(activity, activity.getSupportFragmentManager());
        // Lets the fragment transaction run, so the dialog exists before it is looked up by tag.
        idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SpinnerDialogFragmentMulti");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void importDialogUploadsTheChosenContestsRows() {
        AlertDialog dialog = openImportDialog("C5", "C6");
        LinearLayout list = dialog.findViewById(R.id.spinner_items);
        // One checkbox per contest row, with C5 first.
        assertEquals(2, list.getChildCount());
        CheckBox first = (CheckBox) list.getChildAt(0);
        assertEquals("Concorso C5", first.getText().toString());
        first.setChecked(true);
        // Only C5 is checked, so only its rows should be uploaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        DocumentSnapshot dom = doc("stat_dom", uid + "_C5_MAT_MAT0002");
        assertEquals(3L, (long) dom.getLong("ok"));
        // From the local row with ok 3 and risp 4: 3 / 4 * 100 = 75.0.
        assertEquals(75.0, dom.get("voto"));
        DocumentSnapshot mat = doc("stat_mat", uid + "_C5_MAT");
        assertEquals(1L, (long) mat.getLong("buo"));
        assertEquals(9L, (long) mat.getLong("nor"));
        assertEquals(0, count("stat_dom", "C6") + count("stat_mat", "C6"));
        // A successful import marks the user document syncDone and turns sync on.
        assertEquals(true, doc("users", uid).get("syncDone"));
        assertTrue(repo.isSyncEnabled(context));
    }

    @Test
    public void aFailedImportLeavesSyncOff() {
        AlertDialog dialog = openImportDialog("C9");
        ((CheckBox) ((LinearLayout) dialog.findViewById(R.id.spinner_items)).getChildAt(0)).setChecked(true);
        // Set after the dialog is open and C9 is checked, so only the upload itself fails.
        db.failure = new IllegalStateException("offline");
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } finally {
            db.failure = null;
        }
        assertEquals("Sincronizzazione non riuscita", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("users", uid).exists());
        // The failed upload leaves no users document and sync still off, with the failure toast
        // shown.
        assertFalse(repo.isSyncEnabled(context));
    }
}
