package com.miterix.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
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
import app.license.LicenseManager;
import app.quiz.data.PostRequests;
import app.quiz.data.QuizRepository;

import com.galnovia.quiz.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.struct.Domanda;

import contentserver.ContentServer;

import model.Folder;
import model.Simulation;
import model.StoredQuestion;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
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
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import quiz.QuestionNavAdapter;
import quiz.QuestionStatsItem;

/** The timed simulation, started as SimulateFragment and SimHistoryAdapter start it. */
@RunWith(RobolectricTestRunner.class)
public class SimulationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private QuizDao dao;
    private ActivityController<Test_NEW> controller;
    private Test_NEW activity;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(new File("stubs/contentserver/data"), 0);
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, server.getUrl());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        dao = new QuizDao(context).open();
        // 5 questions in 6 minutes, 3 options; right +1, wrong -0.25, blank -0.1
        dao.insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, -0.25, -0.1, 1, 1, 3, "fap", "FAP", 1, 0, 0, 1);
        // 8 questions, 2 of them from one optional subject, 4 options
        dao.insertConcorso("AGE2024", "Agenti", "", 8, 2, 10, 1, -0.25, 0, 1, 1, 4, "fap", "FAP", 1, 0, 0, 1);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subjects as the contest screen saves them before a simulation. */
    private void subjects(String contest) throws Exception {
        Object[] reply = new Object[1];
        PostRequests.sendPost(context, r -> reply[0] = r, e -> reply[0] = e, "a", "m", "c", contest);
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            idle();
            Thread.sleep(10);
        }
        QuizRepository.saveSections(context, new JSONArray((String) reply[0]));
    }

    private void waitForServer() throws Exception {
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
        start(new Intent(context, Test_NEW.class).putExtra("idConcorso", contest));
    }

    /** SimHistoryAdapter's "Vedi" (readPrev) and "Ripeti" (repeatPrev). */
    private void history(String action, int testId) throws Exception {
        start(new Intent(context, Test_NEW.class).putExtra("idConcorso", "VFP2024")
                .putExtra("idTest", String.valueOf(testId)).setAction(action));
    }

    private void start(Intent intent) throws Exception {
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

    private void assertSection(int i, String title, int right, int wrong, int blank, int lastIndex) {
        QuestionStatsItem s = drawer().getItem(i);
        assertEquals(title, s.title);
        assertEquals(title + " right", right, s.correct);
        assertEquals(title + " wrong", wrong, s.wrong);
        assertEquals(title + " blank", blank, s.blank);
        assertEquals(title + " end", lastIndex, s.lastIndex);
    }

    private List<Domanda> questions() {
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
        int idx = right ? q.correctIndex : (q.correctIndex + 1) % q.answers.length;
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
        RadioGroup group = f.getView().findViewById(R.id.radioGroup1);
        for (int c = 0; c < group.getChildCount(); c++)
            if (group.getChildAt(c) instanceof RadioButton && Integer.valueOf(idx).equals(group.getChildAt(c).getTag()))
                group.getChildAt(c).performClick();
        idle();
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
        activity.StopTest(null);
        assertEquals("Terminare il test?", shadowOf(dialog()).getTitle().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void saveResults() throws Exception {
        Method save = Test_NEW.class.getDeclaredMethod("saveResults");
        save.setAccessible(true);
        save.invoke(activity);
    }

    @Test
    public void generatesSectionsAndFetchesTheQuestions() throws Exception {
        simulate("VFP2024");
        assertEquals("Test generato. Premere Avvia per iniziare.", text(R.id.txtInfo));
        assertEquals(2, drawer().getCount());
        assertSection(0, "Cultura generale", 0, 0, 3, 3);
        assertSection(1, "Storia", 0, 0, 2, 5);
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.lin)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner1).getVisibility());
        List<Domanda> qs = questions();
        assertEquals(5, qs.size());
        for (int i = 0; i < 5; i++)
            assertTrue(qs.get(i).questionId, qs.get(i).questionId.startsWith(i < 3 ? "CGE" : "STO"));
        avvia();
        assertEquals(5, pager().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layPauSto).getVisibility());
    }

    @Test
    public void optionalSubjectIsChosenBeforeAvvia() throws Exception {
        simulate("AGE2024");
        Spinner spinner = activity.findViewById(R.id.spinner1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Francese", spinner.getAdapter().getItem(1));
        assertEquals(6, questions().size());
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
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void avviaRunsTheCountdownPauseKeepsTheTimeStopAsksFirst() throws Exception {
        simulate("VFP2024");
        avvia();
        int left = secs();
        assertTrue(left > 350);
        wait(2);
        assertEquals(left - 2, secs());
        assertFalse(activity.isFinished());

        activity.PausaRiprendiTest(null);
        AlertDialog pause = dialog();
        assertEquals("Pausa", shadowOf(pause).getTitle().toString());
        wait(10);
        assertEquals("paused: the time stands", left - 2, secs());
        press(pause, DialogInterface.BUTTON_POSITIVE);
        wait(1);
        assertEquals(left - 3, secs());

        activity.StopTest(null);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        wait(1);
        assertEquals("\"no\" keeps it running", left - 4, secs());
        stop();
        assertTrue(activity.isFinished());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layRisGen).getVisibility());
        assertEquals("Test terminato", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void runningOutOfTimeEndsTheTestAndOnlyACancelledImagePauses() throws Exception {
        simulate("VFP2024");
        avvia();
        activity.showImage("Il brano", "");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDialog.class.getName(), shown.getComponent().getClassName());
        controller.pause();
        shadowOf(activity).receiveResult(shown, android.app.Activity.RESULT_OK, null);
        controller.resume();
        int left = secs();
        wait(1);
        assertEquals("a normal close keeps the time running", left - 1, secs());

        activity.showImage("Il brano", "");
        controller.pause();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
        controller.resume();
        AlertDialog pause = dialog();
        assertEquals("Pausa", shadowOf(pause).getTitle().toString());
        wait(5);
        assertEquals(left - 1, secs());
        press(pause, DialogInterface.BUTTON_POSITIVE);

        answer(0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertTrue(activity.isFinished());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layRisGen).getVisibility());
        assertEquals("Totale", drawer().getItem(0).title);
        assertEquals(1, drawer().getItem(0).correct);
    }

    /** Waits for the answers updateResults records in the background. */
    private void waitForStats(String id) throws Exception {
        for (int i = 0; i < 500 && dao.getStatCounts("VFP2024", id).isEmpty(); i++)
            Thread.sleep(10);
        idle();
    }

    @Test
    public void endScoresRecordsAndSavesKeepingTenPerContest() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("sim@example.org", "Password1");
        SecurePrefs.prefs(context).edit().putBoolean("sync_enabled", true).commit();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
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
        assertEquals(1.55, total.score, 1e-9);
        assertSection(1, "Cultura generale", 1, 1, 1, 3);
        assertSection(2, "Storia", 1, 0, 1, 5);

        List<Domanda> qs = questions();
        waitForStats(qs.get(sto).questionId);
        assertEquals(List.of(1, 1, 1), dao.getStatCounts("VFP2024", qs.get(sto).questionId));
        waitForStats(qs.get(1).questionId);
        assertEquals(List.of(0, 1, 1), dao.getStatCounts("VFP2024", qs.get(1).questionId));
        assertTrue("blank answers are not recorded", dao.getStatCounts("VFP2024", qs.get(2).questionId).isEmpty());
        String doc = uid + "_VFP2024_STO_" + qs.get(sto).questionId;
        for (int i = 0; i < 100 && !FirebaseFirestore.getInstance().collection("stat_dom").document(doc).get().getResult().exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(Long.valueOf(1), FirebaseFirestore.getInstance().collection("stat_dom").document(doc).get().getResult().getLong("ok"));
        FirebaseAuth.getInstance().signOut();

        // unlicensed: nothing saved; the saving path behind the check keeps at most 10
        assertEquals(9, dao.countSimulations("VFP2024"));
        saveResults();
        for (Object o : dao.getSimulations("VFP2024")) System.out.println("DBG " + ((Simulation) o).getTestId() + " " + ((Simulation) o).getDate().getTime() + " " + ((Simulation) o).getPunti());
        Simulation saved = (Simulation) dao.getSimulations("VFP2024").get(0);
        assertEquals(1.55, saved.getPunti(), 1e-9);
        assertEquals(2, saved.getOk(), 0);
        saveResults();
        assertEquals(10, dao.countSimulations("VFP2024"));
        List stored = dao.getStoredQuestions(saved.getTestId());
        assertEquals(5, stored.size());
        assertEquals(qs.get(1).questionId, ((StoredQuestion) stored.get(1)).getQuestion().questionId);
        assertEquals(activity.getAnswerIndex(1), ((StoredQuestion) stored.get(1)).getAnswer());
    }
}
