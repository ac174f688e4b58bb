/*
 * Exercises the timed simulation screen Test_NEW under Robolectric, against the server from
 * ServerRule and a QuizDao seeded with two contests. Each test saves the contest's subjects from a
 * PostRequests reply, launches the activity with a contest id (or a stored test id and a history
 * action), and waits until no progress dialog shows. It then drives the screen through Avvia,
 * option taps, the pause, stop and reset handlers, dialogs and lifecycle changes. Time passes by
 * idling the main looper for a duration. Results are read from the drawer's section stats, the
 * temporary questions in the DAO, the stored simulations and Firestore. The helpers share the
 * controller and activity fields, so start() must run before any of them.
 */
package com.miterix.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.db.QuizDao;
import app.quiz.data.PostRequests;
import app.quiz.data.QuizRepository;

import com.galnovia.quiz.R;
import com.google.android.gms.ads.BaseAdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.struct.Domanda;

import contentserver.ServerRule;

import model.Folder;
import model.Simulation;
import model.StoredQuestion;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import quiz.AesCipher;
import quiz.QuestionNavAdapter;
import quiz.QuestionStatsItem;

/** The timed simulation, started as SimulateFragment and SimHistoryAdapter start it. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerRule server = new ServerRule();
    private QuizDao dao;
    /**
     * start() replaces these; controller.recreate() yields a new activity, so tests that recreate
     * must read activity again from the controller.
     */
    private ActivityController<Test_NEW> controller;
    private Test_NEW activity;

    @Before
    public void setUp() throws Exception {
        // Both contests are inserted before every test, so each test can simulate either one
        // without further setup.
        dao = new QuizDao(context).open();
        // 5 questions in 6 minutes, 3 options; right +1, wrong -0.25, blank -0.1
        dao.insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, -0.25, -0.1, 1, 1, 3, "fap", "FAP", 1, 0, 0, 1);
        // 8 questions, 2 of them from one optional subject, 4 options
        dao.insertConcorso("AGE2024", "Agenti", "", 8, 2, 10, 1, -0.25, 0, 1, 1, 4, "fap", "FAP", 1, 0, 0, 1);
    }

    private void idle() {
        // This runs only the work already due on the main looper, without moving its clock; pass()
        // is what advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subjects as the contest screen saves them before a simulation. */
    private void subjects(String contest) throws Exception {
        // The one-slot array lets both lambdas store a result; a success string or an error object
        // ends the wait below.
        Object[] reply = new Object[1];
        PostRequests.sendPost(context, r -> reply[0] = r, e -> reply[0] = e, "a", "m", "c", contest);
        // The loop polls for about 5 s (500 rounds of 10 ms) and idles between sleeps so a reply
        // posted to the main thread can be delivered.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            idle();
            Thread.sleep(10);
        }
        // The reply is cast to String and parsed as a JSON array, so this step needs the success
        // result rather than the error.
        QuizRepository.saveSections(context, new JSONArray((String) reply[0]));
    }

    private void waitForServer() throws Exception {
        // The helper returns as soon as the latest dialog is missing, hidden or not a
        // ProgressDialog, and fails after about 5 s if a progress dialog keeps showing.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing() || !(d instanceof android.app.ProgressDialog))
                return;
            Thread.sleep(10);
        }
        fail("no reply from the server");
    }

    /** SimulateFragment's new simulation. */
    private void simulate(String contest) throws Exception {
        subjects(contest);
        // The saved subjects must already be in place when the activity starts with this contest
        // id.
        start(new Intent(context, Test_NEW.class).putExtra("idConcorso", contest));
    }

    /** SimHistoryAdapter's "Vedi" (readPrev) and "Ripeti" (repeatPrev). */
    private void history(String action, int testId) throws Exception {
        // Stored runs always belong to VFP2024; the test id travels as a string and the intent
        // action chooses between showing and repeating the run.
        start(new Intent(context, Test_NEW.class).putExtra("idConcorso", "VFP2024")
                .putExtra("idTest", String.valueOf(testId)).setAction(action));
    }

    private void start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, and the server wait then
        // lets the first generation finish.
        controller = Robolectric.buildActivity(Test_NEW.class, intent).setup();
        activity = controller.get();
        waitForServer();
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.pager);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private QuestionNavAdapter drawer() {
        return (QuestionNavAdapter) ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
    }

    /**
     * lastIndex is the exclusive end of the section over all questions. In VFP2024, Cultura
     * generale holds questions 0 to 2 and ends at 3, and Storia adds two more and ends at 5.
     */
    private void assertSection(int i, String title, int right, int wrong, int blank, int lastIndex) {
        QuestionStatsItem s = drawer().getItem(i);
        assertEquals(title, s.title);
        assertEquals(title + " right", right, s.correct);
        assertEquals(title + " wrong", wrong, s.wrong);
        assertEquals(title + " blank", blank, s.blank);
        assertEquals(title + " end", lastIndex, s.lastIndex);
    }

    private List<Domanda> questions() {
        // A copy is taken, so the test can keep it while the DAO's temporary questions are
        // replaced by a reset or a new test.
        return new ArrayList<Domanda>(dao.getTmpDomande());
    }

    private void avvia() {
        activity.findViewById(R.id.btnAvvia).performClick();
        idle();
    }

    /** Taps option idx of page i, as on the screen; right picks the correct one, else a wrong one. */
    private void answer(int i, boolean right) {
        pager().setCurrentItem(i, false);
        idle();
        Domanda q = questions().get(i);
        // A wrong pick is the next option in a circle: with 3 options and correct index 2 it is (2
        // + 1) % 3 = 0.
        int idx = right ? q.correctIndex : (q.correctIndex + 1) % q.answers.length;
        // FragmentStateAdapter tags its pages "f" plus the item id, which here is found by
        // position, so the page must be current and idled first.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
        RadioGroup group = f.getView().findViewById(R.id.radioGroup1);
        for (int c = 0; c < group.getChildCount(); c++)
            if (group.getChildAt(c) instanceof RadioButton && Integer.valueOf(idx).equals(group.getChildAt(c).getTag()))
                group.getChildAt(c).performClick();
        idle();
        // The click must be recorded by the activity as the answer for page i.
        assertEquals(idx, activity.getAnswerIndex(i));
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private void stop() {
        // StopTest only asks first; the run ends once the positive button of the "Terminare il
        // test?" dialog is pressed.
        activity.StopTest(null);
        assertEquals("Terminare il test?", shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void storeResults() throws Exception {
        // storeResults is reached by reflection, so it can be called without the license check
        // that guards it during a normal stop.
        Method save = Test_NEW.class.getDeclaredMethod("storeResults");
        save.setAccessible(true);
        save.invoke(activity);
    }

    @Test
    public void generatesSectionsAndFetchesTheQuestions() throws Exception {
        simulate("VFP2024");
        assertEquals("Test generato. Premere Avvia per iniziare.", text(R.id.txtInfo));
        // VFP2024 yields two sections, 3 Cultura generale and 2 Storia, and all questions are
        // blank before Avvia.
        assertEquals(2, drawer().getCount());
        assertSection(0, "Cultura generale", 0, 0, 3, 3);
        assertSection(1, "Storia", 0, 0, 2, 5);
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.lin)).getChildCount());
        // The spinner is hidden because VFP2024 has no optional-subject questions.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner1).getVisibility());
        List<Domanda> qs = questions();
        assertEquals(5, qs.size());
        for (int i = 0; i < 5; i++)
            assertTrue(qs.get(i).questionId, qs.get(i).questionId.startsWith(i < 3 ? "CGE" : "STO"));
        avvia();
        assertEquals(5, pager().getAdapter().getItemCount());
        // The pause and stop controls show only once Avvia has built the pager.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layPauSto).getVisibility());
    }

    @Test
    public void optionalSubjectIsChosenBeforeAvvia() throws Exception {
        simulate("AGE2024");
        Spinner spinner = activity.findViewById(R.id.spinner1);
        // AGE2024 has 2 optional questions, so the spinner shows; before a choice only the 6
        // compulsory questions are fetched.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Francese", spinner.getAdapter().getItem(1));
        assertEquals(6, questions().size());
        // Choosing item 1 (Francese) before Avvia adds its 2 questions at the end, so the total
        // becomes 8 and the third section ends at 8.
        spinner.setSelection(1);
        avvia();
        List<Domanda> qs = questions();
        assertEquals(8, qs.size());
        assertTrue(qs.get(7).questionId.startsWith("FRA"));
        assertEquals(8, pager().getAdapter().getItemCount());
        assertSection(2, "Francese", 0, 0, 2, 8);
    }

    /** The countdown on screen, in seconds. */
    private int secs() {
        String[] t = text(R.id.txtTimer).split(":");
        // The timer reads as hours:minutes:seconds, so "00:05:58" gives 358.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private void pass(int seconds) {
        // idleFor moves the looper clock forward and fires every timer callback due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void avviaRunsTheCountdownPauseKeepsTheTimeStopAsksFirst() throws Exception {
        simulate("VFP2024");
        avvia();
        int left = secs();
        // The contest allows 6 minutes, which is 360 s; requiring more than 350 leaves room for
        // ticks during setup.
        assertTrue(left > 350);
        pass(2);
        assertEquals(left - 2, secs());
        assertFalse(activity.isFinished());

        activity.PausaRiprendiTest(null);
        AlertDialog pause = dialog();
        assertEquals("Pausa", shadowOf(pause).getTitle().toString());
        pass(10);
        // With the pause dialog open, 10 s go by and the countdown stays at left - 2.
        assertEquals("paused: the time stands", left - 2, secs());
        press(pause, DialogInterface.BUTTON_POSITIVE);
        pass(1);
        // After resuming, 1 s costs exactly 1 s, so no paused time was charged.
        assertEquals(left - 3, secs());

        activity.StopTest(null);
        // "No" on the stop dialog leaves the run going.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        pass(1);
        assertEquals("\"no\" keeps it running", left - 4, secs());
        stop();
        assertTrue(activity.isFinished());
        // A confirmed stop shows the results layout and a "Test terminato" dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layRisGen).getVisibility());
        assertEquals("Test terminato", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void runningOutOfTimeEndsTheTestAndOnlyACancelledImagePauses() throws Exception {
        simulate("VFP2024");
        avvia();
        // showImage opens ImageDialog as a separate activity, which is checked on the next line.
        activity.showImage("Il brano", "");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDialog.class.getName(), shown.getComponent().getClassName());
        // Pausing, delivering the result and resuming is how an activity sees the return from
        // another one.
        controller.pause();
        shadowOf(activity).receiveResult(shown, android.app.Activity.RESULT_OK, null);
        controller.resume();
        int left = secs();
        pass(1);
        assertEquals("a normal close keeps the time running", left - 1, secs());

        activity.showImage("Il brano", "");
        controller.pause();
        // A cancelled image result, unlike RESULT_OK, opens the pause dialog on return.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        controller.resume();
        AlertDialog pause = dialog();
        assertEquals("Pausa", shadowOf(pause).getTitle().toString());
        pass(5);
        assertEquals(left - 1, secs());
        press(pause, DialogInterface.BUTTON_POSITIVE);

        answer(0, true);
        // Passing the full 6 minutes drives the countdown to zero, which ends the run with no stop
        // dialog.
        pass(6 * 60);
        assertTrue(activity.isFinished());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layRisGen).getVisibility());
        // After the end, item 0 of the drawer is "Totale" and the sections move down to 1 and 2.
        assertEquals("Totale", drawer().getItem(0).title);
        assertEquals(1, drawer().getItem(0).correct);
    }

    /** Waits for the answers updateResults records in the background. */
    private void waitForStats(String id) throws Exception {
        // Answers are recorded off the main thread, so the stat counts are polled for about 5 s
        // before the looper is idled.
        for (int i = 0; i < 500 && dao.getStatCounts("VFP2024", id).isEmpty(); i++)
            Thread.sleep(10);
        idle();
    }

    @Test
    public void endScoresRecordsAndSavesKeepingTenPerContest() throws Exception {
        // A fresh random user is signed in and sync is turned on, so ending the run also writes
        // per-question stats to Firestore under that user's id.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.org", "Password1");
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Nine earlier runs mean the stored run below is the tenth, and a second one tests the cap
        // of ten.
        for (int i = 0; i < 9; i++)
            dao.insertSimulation("VFP2024", 0, 0, 5, -0.5);
        simulate("VFP2024");
        avvia();
        // STO0004 has no official answer: the right answer goes to a Storia question that has one
        int sto = questions().get(3).correctIndex >= 0 ? 3 : 4;
        answer(0, true);
        answer(1, false);
        answer(sto, true);
        stop();
        // right +1, wrong -0.25, blank -0.1: 2 right, 1 wrong, 2 blank
        QuestionStatsItem total = drawer().getItem(0);
        assertEquals(2, total.correct);
        assertEquals(1, total.wrong);
        assertEquals(2, total.blank);
        // 2 right, 1 wrong and 2 blank give 2 × 1 − 0.25 − 2 × 0.1 = 1.55.
        assertEquals(1.55, total.score, 1e-9);
        // Cultura generale holds question 0 (right), question 1 (wrong) and question 2 (blank);
        // Storia holds one right answer and one blank.
        assertSection(1, "Cultura generale", 1, 1, 1, 3);
        assertSection(2, "Storia", 1, 0, 1, 5);

        List<Domanda> qs = questions();
        waitForStats(qs.get(sto).questionId);
        // The counts for the right answer start with 1 and those for the wrong answer with 0; the
        // other two values are 1 in both cases.
        assertEquals(List.of(1, 1, 1), dao.getStatCounts("VFP2024", qs.get(sto).questionId));
        waitForStats(qs.get(1).questionId);
        assertEquals(List.of(0, 1, 1), dao.getStatCounts("VFP2024", qs.get(1).questionId));
        assertTrue("blank answers are not recorded", dao.getStatCounts("VFP2024", qs.get(2).questionId).isEmpty());
        // The Firestore document id joins the user id, the contest, the subject prefix and the
        // question id with underscores.
        String doc = uid + "_VFP2024_STO_" + qs.get(sto).questionId;
        for (int i = 0; i < 500 && !FirebaseFirestore.getInstance().collection("stat_dom").document(doc).get().getResult().exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The document is polled for about 5 s, because the write completes in the background.
        assertEquals(Long.valueOf(1), FirebaseFirestore.getInstance().collection("stat_dom").document(doc).get().getResult().getLong("ok"));
        FirebaseAuth.getInstance().signOut();

        // unlicensed: nothing saved; the saving path behind the check keeps at most 10
        assertEquals(9, dao.countSimulations("VFP2024"));
        storeResults();
        // get(0) is the run just saved, because the nine seeded runs score −0.5 and this one
        // scores 1.55.
        Simulation saved = (Simulation) dao.getSimulations("VFP2024").get(0);
        assertEquals(1.55, saved.getPunti(), 1e-9);
        assertEquals(2, saved.getOk(), 0);
        storeResults();
        // The eleventh save leaves the count at 10.
        assertEquals(10, dao.countSimulations("VFP2024"));
        List stored = dao.getStoredQuestions(saved.getTestId());
        assertEquals(5, stored.size());
        // Stored questions keep their order in the run and the answer index the activity had
        // recorded.
        assertEquals(qs.get(1).questionId, ((StoredQuestion) stored.get(1)).getQuestion().questionId);
        assertEquals(activity.getAnswerIndex(1), ((StoredQuestion) stored.get(1)).getAnswer());
    }

    private void resetMenu(int item) throws Exception {
        // ResetTest shows a popup menu; item 1 repeats only the wrong answers and item 2 repeats
        // the whole run, and either one may go back to the server.
        activity.ResetTest(null);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the item found by id, as a tap on that entry
        // would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        waitForServer();
    }

    private boolean restarted() throws Exception {
        // The private restarted flag is read through reflection.
        java.lang.reflect.Field f = Test_NEW.class.getDeclaredField("restarted");
        f.setAccessible(true);
        return f.getBoolean(activity);
    }

    @Test
    public void resetMenuRepeatsWrongOrAllAndNewTestGeneratesAgain() throws Exception {
        simulate("VFP2024");
        avvia();
        answer(1, false);
        String wrongId = questions().get(1).questionId;
        stop();

        resetMenu(1);
        assertEquals("Test generato. Premere Avvia per iniziare.", text(R.id.txtInfo));
        // Only the one wrongly answered question comes back, as a single section of size 1.
        assertEquals(1, drawer().getCount());
        assertSection(0, "Cultura generale", 0, 0, 0, 1);
        avvia();
        assertEquals(1, pager().getAdapter().getItemCount());
        assertEquals(wrongId, questions().get(0).questionId);
        assertFalse(activity.isFinished());
        answer(0, true);
        stop();
        assertEquals(1, drawer().getItem(0).correct);

        resetMenu(2);
        // Repeating the whole run sets restarted and clears its answers, so the question counts as
        // blank again.
        assertTrue(restarted());
        assertEquals(-1, activity.getAnswerIndex(0));
        assertSection(0, "Cultura generale", 0, 0, 1, 1);
        avvia();
        assertEquals(1, pager().getAdapter().getItemCount());
        stop();
        assertEquals(1, drawer().getItem(0).blank);

        activity.NewTest(null);
        waitForServer();
        // NewTest clears restarted and generates the full 5-question test again.
        assertFalse("a new test is saved again", restarted());
        assertEquals(2, drawer().getCount());
        avvia();
        assertEquals(5, pager().getAdapter().getItemCount());
    }

    /** A stored run of 3 questions (as "wrong answers only" saves): CGE0001 right, CGE0002 blank, STO0001 wrong. */
    private int storedRun() {
        // The numbers match 1 right, 1 wrong and 1 blank, since 1 − 0.25 − 0.1 = 0.65; the nine
        // seeds earlier likewise gave 5 blank and −0.5.
        Simulation sim = dao.insertSimulation("VFP2024", 1, 1, 1, 0.65);
        // Each row holds a question id, its subject and the stored answer; "-1" means blank.
        String[][] q = {{"CGE0001", "Cultura generale", "0"}, {"CGE0002", "Cultura generale", "-1"}, {"STO0001", "Storia", "0"}};
        for (int i = 0; i < q.length; i++) {
            // STO0001 gets correct index 1 and the others 0, so a stored answer of 0 is right for
            // CGE0001 and wrong for STO0001. The subject prefix is the first three characters of
            // the id.
            Domanda d = new Domanda(q[i][0], "Domanda " + i, new String[]{"a", "b", "c"}, i == 2 ? 1 : 0, null, null, "", "", q[i][1], q[i][0].substring(0, 3));
            dao.insertStoredDomanda(new StoredQuestion(d, Integer.parseInt(q[i][2]), i, sim.getTestId(), "VFP2024"));
        }
        return sim.getTestId();
    }

    @Test
    public void reviewShowsAStoredRunOfItsOwnSize() throws Exception {
        history("readPrev", storedRun());
        assertEquals(3, pager().getAdapter().getItemCount());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.lin)).getChildCount());
        // Showing the stored run rebuilds its sections from its own 3 questions: Cultura generale,
        // 1 right and 1 blank, ends at 2; Storia, 1 wrong, ends at 3.
        assertSection(0, "Cultura generale", 1, 0, 1, 2);
        assertSection(1, "Storia", 0, 1, 0, 3);
        assertEquals(-1, activity.getAnswerIndex(1));
        assertEquals(0, activity.getAnswerIndex(2));
        assertEquals(1, activity.getStatus(2));
        assertTrue(activity.isFinished());
        // A stored run opens already finished, so the pause and stop controls are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layPauSto).getVisibility());
        pager().setCurrentItem(2, false);
        idle();
        // When showing a stored run, the timer field holds a count text instead of a time.
        assertEquals("Risposte esatte: 0 su 0", text(R.id.txtTimer));
    }

    @Test
    public void repeatStartsTheStoredQuestionsBlank() throws Exception {
        history("repeatPrev", storedRun());
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.lin)).getChildCount());
        // Repeating keeps the stored questions but clears their answers, so Storia shows 1 blank.
        assertSection(1, "Storia", 0, 0, 1, 3);
        avvia();
        assertEquals(3, pager().getAdapter().getItemCount());
        assertEquals("CGE0002", questions().get(1).questionId);
        assertEquals(-1, activity.getAnswerIndex(1));
        assertFalse(activity.isFinished());
        // Answering STO0001 wrongly makes the total show 1 wrong after the stop.
        answer(2, false);
        stop();
        assertEquals(1, drawer().getItem(0).wrong);
    }

    @Test
    public void aBackgroundedTestComesBackPausedWithItsBanner() throws Exception {
        simulate("VFP2024");
        avvia();
        // A full trip to the background and back must bring up the pause dialog and leave the
        // banner ad not destroyed.
        controller.pause().stop().start().resume();
        assertEquals("Pausa", shadowOf(dialog()).getTitle().toString());
        Field destroyed = BaseAdView.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // BaseAdView's private destroyed field is read through reflection from the first child of
        // the ad layout.
        assertFalse((Boolean) destroyed.get(((ViewGroup) activity.findViewById(R.id.adlayout)).getChildAt(0)));
    }

    @Test
    public void backAsksAndARecreatedTestComesBackPaused() throws Exception {
        simulate("VFP2024");
        avvia();
        answer(0, true);
        activity.onBackPressed();
        AlertDialog quit = dialog();
        assertEquals("Uscire dal test?", shadowOf(quit).getTitle().toString());
        // "No" on the quit dialog keeps the activity open.
        press(quit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        pass(2);
        int left = secs();
        String first = questions().get(0).questionId;

        // Recreating replaces the activity; the new one offers to continue the unfinished run.
        controller.recreate();
        activity = controller.get();
        idle();
        AlertDialog resume = dialog();
        assertEquals("Test non completato", shadowOf(resume).getTitle().toString());
        press(resume, DialogInterface.BUTTON_POSITIVE);
        pass(5);
        // The restored run stays finished and its time does not run until Avvia is pressed, so the
        // 5 s passed here are not charged.
        assertTrue("paused until Avvia", activity.isFinished());
        assertEquals(first, questions().get(0).questionId);
        assertEquals(questions().get(0).correctIndex, activity.getAnswerIndex(0));
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.lin)).getChildCount());
        assertSection(1, "Storia", 0, 0, 2, 5);
        avvia();
        pass(1);
        // The countdown goes on from left, the time on screen before the recreate.
        assertEquals(left - 1, secs());
        stop();
        assertEquals(1, drawer().getItem(0).correct);
        dialog().dismiss();
        idle();
        // The first back only closes the results drawer; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse("Back first closes the results drawer", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The options of page i: "blue", "green" or "red" for a rectangle mark, "" for none, "+" when checked. */
    private List<String> marks(int i) {
        pager().setCurrentItem(i, false);
        idle();
        RadioGroup group = activity.getSupportFragmentManager().findFragmentByTag("f" + i).getView().findViewById(R.id.radioGroup1);
        List<String> marks = new ArrayList<>();
        for (int c = 0; c < group.getChildCount(); c++)
            if (group.getChildAt(c) instanceof RadioButton) {
                RadioButton b = (RadioButton) group.getChildAt(c);
                // A button without a background counts as id 0, which matches no rectangle and
                // gives an empty mark.
                int id = b.getBackground() == null ? 0 : shadowOf(b.getBackground()).getCreatedFromResId();
                String mark = id == R.drawable.rectangleblue ? "blue" : id == R.drawable.rectanglegreen ? "green" : id == R.drawable.rectanglered ? "red" : "";
                marks.add(mark + (b.isChecked() ? "+" : ""));
            }
        return marks;
    }

    @Test
    public void aRecreatedTestShowsTheChosenAnswersUnscoredUntilTheEnd() throws Exception {
        simulate("VFP2024");
        avvia();
        answer(0, false);
        answer(1, true);
        int[] chosen = {activity.getAnswerIndex(0), activity.getAnswerIndex(1)};

        controller.recreate();
        activity = controller.get();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        avvia();
        assertFalse(activity.isFinished());
        for (int i = 0; i < 2; i++) {
            List<String> blue = new ArrayList<>(List.of("", "", ""));
            // After a recreate, each chosen option is checked and marked blue, and no option shows
            // green or red before the end.
            blue.set(chosen[i], "blue+");
            assertEquals("page " + i, blue, marks(i));
        }
        stop();
        // right +1, wrong -0.25, blank -0.1: 1 right, 1 wrong, 3 blank
        QuestionStatsItem total = drawer().getItem(0);
        assertEquals(1, total.correct);
        assertEquals(1, total.wrong);
        // 1 right, 1 wrong and 3 blank give 1 − 0.25 − 3 × 0.1 = 0.45.
        assertEquals(0.45, total.score, 1e-9);
    }

    @Test
    public void leastSeenComeFirstAndExcludedFolderQuestionsLast() throws Exception {
        // The folder is created with its flag set and holds CGE0002, which must then stay out of
        // the draw.
        Folder folder = dao.insertFolder(new Folder("VFP2024", "Ripasso", true));
        dao.addQuestionToFolder(folder.getId(), "VFP2024", "CGE0002", "", "Cultura generale");
        // 4 others for 3 places: CGE0004 was seen in one simulation, CGE0005 in two and is left out
        dao.insertStatDom("VFP2024", "CGE", "CGE0004", 1, 1, 1);
        dao.insertStatDom("VFP2024", "CGE", "CGE0005", 1, 2, 2);
        simulate("VFP2024");
        List<String> cge = new ArrayList<>();
        for (Domanda d : questions().subList(0, 3))
            cge.add(d.questionId);
        java.util.Collections.sort(cge);
        // CGE0002 is in the folder and CGE0005 was seen most often, which leaves CGE0001, CGE0003
        // and CGE0004 for the 3 places.
        assertEquals(List.of("CGE0001", "CGE0003", "CGE0004"), cge);

        // when the others run out, excluded ones fill the gap
        dao.insertStatDom("VFP2024", "CGE", "CGE0001", 1, 1, 1);
        // Now every Cultura generale question except CGE0003 is in a folder with the flag set.
        dao.deleteFolder(folder.getId());
        Folder all = dao.insertFolder(new Folder("VFP2024", "Tutte", true));
        for (String id : new String[]{"CGE0001", "CGE0002", "CGE0004", "CGE0005"})
            dao.addQuestionToFolder(all.getId(), "VFP2024", id, "", "Cultura generale");
        activity.NewTest(null);
        waitForServer();
        cge.clear();
        for (Domanda d : questions().subList(0, 3))
            cge.add(d.questionId);
        // CGE0003 must be drawn, and the other two places are filled from folder questions without
        // repeats.
        assertTrue(cge.toString(), cge.contains("CGE0003"));
        assertEquals(3, new java.util.HashSet<>(cge).size());
    }

    @Test
    public void aDownloadedContestReloadsFromItsOwnDatabase() throws Exception {
        simulate("VFP2024");
        avvia();
        answer(2, false);
        String wrongId = questions().get(2).questionId;
        stop();
        // Marking the contest as downloaded makes Test_NEW read questions from a database file
        // named after the contest in the app's files directory.
        dao.updateConcorsoDownload("VFP2024", 1, 1);
        AesCipher aes = new AesCipher();
        SQLiteDatabase f = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "VFP2024"), null);
        // The table layout is what the loader reads: id, text, three options, correct index,
        // passage, image and subject.
        f.execSQL("CREATE TABLE domande (ID text, Domanda text, R1 text, R2 text, R3 text, C int, branoA text, immagine text, materia text)");
        // Base64 without line breaks, which insertTmpDomanda keeps as it is
        Object[] row = {wrongId, "Testo locale", "a", "b", "c", 1, "", "", "Cultura generale"};
        // Indexes 1, 2, 3, 4 and 8 are the text, the three options and the subject, which are
        // stored encrypted; the id, the correct index, the passage and the image stay plain.
        for (int i : new int[]{1, 2, 3, 4, 8})
            row[i] = aes.encrypt((String) row[i]).trim();
        f.execSQL("INSERT INTO domande VALUES (?,?,?,?,?,?,?,?,?)", row);
        f.close();
        // Repeating the wrong answers reloads that question from the local file, so the text and
        // correct index come from the inserted row.
        resetMenu(1);
        avvia();
        assertEquals("Testo locale", questions().get(0).text);
        assertEquals(1, questions().get(0).correctIndex);
    }

    @Test
    public void aLinkedSubjectWithShortPoolsStillGetsItsQuestions() throws Exception {
        // ITA draws consecutive runs; 0001-0003 were seen once, 0004 twice, 0005 three times
        for (int i = 1; i <= 5; i++)
            dao.insertStatDom("AGE2024", "ITA", String.format("ITA%04d", i), 1, 1, Math.max(1, i - 2));
        // Even with every ITA question already seen, AGE2024 still yields its 6 compulsory
        // questions, and the first 3 are all different.
        simulate("AGE2024");
        List<Domanda> qs = questions();
        assertEquals(6, qs.size());
        java.util.Set<String> ita = new java.util.HashSet<>();
        for (Domanda d : qs.subList(0, 3))
            ita.add(d.questionId);
        assertEquals(3, ita.size());
    }
}
