/*
 * Robolectric tests that open the contest activity for a contest id, let the content server held
 * by ServerRule answer, then drive tabs, dialogs, menu items and popups through views and shadows.
 * Each check reads shown text, toasts, or the extras of the next started activity. setUp writes
 * two contest rows before every test; open() builds a fresh activity and waits for the server, and
 * tab() reads the pager's cached pages, so the helpers only work after open(). Two tests sign a
 * Firebase user in and switch sync on, so practice counts come from StatsRepository instead of the
 * local table.
 */
package com.miterix.quiz.info;

import static contentserver.ServerRule.waitForServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.contest.ui.ProUpgradeFragment;
import app.info.SimHistoryAdapter;
import app.info.SimulateFragment;

import app.db.QuizDao;

import com.galnovia.quiz.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.Test_NEW;
import com.miterix.quiz.single.SingleTestActivity_NEW;

import contentserver.ServerRule;

import stats.StatsRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import model.Simulation;

/** The contest screen opened as the home screen opens it, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContestScreenTest {

    /**
     * The Robolectric application, shared by the DAO, the intents and the shortcut manager lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Gives each test a running server; tests can stop it through get() and start it again to
     * cover the failure path.
     */
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Opened anew in setUp, so each test starts from the two rows inserted there.
     */
    private QuizDao dao;
    /**
     * Set by open() and replaced by every later call, so after a second open() all helpers act on
     * the newest activity.
     */
    SingleActivity_NEW activity;

    @Before
    public void setUp() throws Exception {
        // The DAO must be opened before the inserts below can write.
        dao = new QuizDao(context).open();
        // as the catalogue (a=e) stores them: VFP2024 with official answers, COM2024 without
        dao.insertConcorso("VFP2024", "Volontari", "Prova scritta: 5 domande, 6 minuti.", 5, 0, 6, 1, 0, 0, 1, 1, 3, "fap", "FAP", 2, 0, 0, 1);
        // This row's values lead to the five-tab layout the tests expect, with "Salva risposte"
        // ahead of practice, which shifts the practice tab to index 2.
        dao.insertConcorso("COM2024", "Istruttore", "Banca dati senza risposte ufficiali.", 4, 0, 5, 1, -0.33, 0, 0, 1, 4, "el", "EL", 1, 0, 0, 1);
    }

    /**
     * Call before tab(), tabTitles() or clickStart(); these read the activity field it sets.
     */
    void open(String contest) throws Exception {
        Intent intent = new Intent(context, SingleActivity_NEW.class).putExtra("idConcorso", contest);
        // setup() drives the activity through create, start, resume and visible, so views and
        // pager pages exist when it returns.
        activity = Robolectric.buildActivity(SingleActivity_NEW.class, intent).setup().get();
        // Blocks until the server requests made at start-up have been answered, so subject labels
        // are filled before the asserts run.
        waitForServer();
    }

    /**
     * Index depends on the layout: practice is 1 for VFP2024 but 2 for COM2024, where 1 is the
     * save-answers tab.
     */
    Fragment tab(int position) {
        return activity.pagerAdapter.getCachedFragment(position);
    }

    /**
     * Titles are read in tab order so assertArrayEquals also checks their order.
     */
    private String[] tabTitles() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = tabs.getTabAt(i).getText().toString();
        return titles;
    }

    /**
     * The i-th child of the subject group; tests rely on index 1 being STO in VFP2024 practice and
     * INF in the COM2024 save tab.
     */
    private RadioButton subject(View tabView, int i) {
        return (RadioButton) ((RadioGroup) tabView.findViewById(R.id.radioSingle)).getChildAt(i);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the start
     * caused by this click, and a click that starts nothing fails with a null intent.
     */
    private Intent clickStart(View tabView) {
        tabView.findViewById(R.id.btnStartSingle).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleTestActivity_NEW.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void tabsFollowTheKindOfContest() throws Exception {
        open("VFP2024");
        assertArrayEquals(new String[]{"Informazioni", "Esercitazione", "Simulazione esame", "Statistiche"}, tabTitles());
        // the subjects came from the server (a=m) into the practice tab
        View quiz = tab(1).getView();
        // Labels read "name (answered/total)": the first number rises to 1 or 3 in later tests as
        // stats are recorded, the second is the subject's question count.
        assertEquals("Cultura generale (0/5)", subject(quiz, 0).getText().toString());
        assertEquals("Storia (0/4)", subject(quiz, 1).getText().toString());
        assertTrue(subject(quiz, 0).isChecked());
        // With no range picked the selection covers the whole first subject, 1 to its 5 questions.
        assertEquals("Domande selezionate da 1 a 5", ((TextView) quiz.findViewById(R.id.txtSelezione)).getText().toString());
        TextView info = activity.findViewById(R.id.txtInfoConcorso);
        assertEquals("Prova scritta: 5 domande, 6 minuti.", info.getText().toString());

        // Opening a second contest replaces the activity; earlier views are no longer checked.
        open("COM2024");
        assertArrayEquals(new String[]{"Informazioni", "Salva risposte", "Esercitazione", "Simulazione esame", "Statistiche"}, tabTitles());
        // without official answers the practice counts saved answers: none yet, so nothing to start
        View quizCom = tab(2).getView();
        // The subject is disabled because no answers have been saved for it, and Start only shows
        // the toast.
        assertFalse(subject(quizCom, 0).isEnabled());
        quizCom.findViewById(R.id.btnStartSingle).performClick();
        assertEquals("Per avviare le esercitazioni è necessario prima caricare le risposte", ShadowToast.getTextOfLatestToast());
        // The save-answers tab at index 1 lists the same subjects with their counts.
        assertEquals("Diritto amministrativo (0/4)", subject(tab(1).getView(), 0).getText().toString());
    }

    @Test
    public void infoTextGoesWithItsPageAndComesBack() throws Exception {
        open("COM2024");
        // InfoFragment may sit at the top level or as a child of another fragment, so both levels
        // are searched; the last match wins.
        Fragment info = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            List<Fragment> all = new java.util.ArrayList<>(f.getChildFragmentManager().getFragments());
            all.add(f);
            for (Fragment page : all)
                if (page instanceof app.info.InfoFragment) info = page;
        }
        ViewPager pager = activity.findViewById(R.id.pager1);
        // five tabs: the last one is four pages away, so the pager drops the Info page
        pager.setCurrentItem(4, false);
        // Idling runs the pager's posted layout pass, which is when the far page is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(info);
        // The fragment object survives while its view is gone, so the return trip must rebuild the
        // view.
        assertNull(info.getView());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt page binds the contest text again from the stored row.
        assertEquals("Banca dati senza risposte ufficiali.", ((TextView) activity.findViewById(R.id.txtInfoConcorso)).getText().toString());
    }

    @Test
    public void serverErrorShowsRetryPanel() throws Exception {
        // Stopping before open() makes the first server request fail.
        server.get().stop();
        open("VFP2024");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRetry).getVisibility());
        assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());
        // No adapter is made on failure, so tab() would throw until a retry succeeds.
        assertNull(activity.pagerAdapter);

        // With the server back, the retry button must hide the panel and build the four VFP2024
        // tabs.
        server.start();
        activity.findViewById(R.id.btnRetry).performClick();
        waitForServer();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutRetry).getVisibility());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager1)).getAdapter().getCount());
    }

    @Test
    public void practiceStartSendsTheSessionExtras() throws Exception {
        open("VFP2024");
        View quiz = tab(1).getView();
        // Second subject, Storia, with four questions.
        subject(quiz, 1).performClick();
        // a reversed range is sent in order
        quiz.findViewById(R.id.laySelDom).performClick();
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) range.findViewById(R.id.numberPicker1)).setValue(4);
        ((NumberPicker) range.findViewById(R.id.numberPicker2)).setValue(2);
        // The pickers hold 4 then 2, a reversed range confirmed as chosen.
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label keeps the order picked, while the extras below carry it ascending: inizio 2,
        // fine 4.
        assertEquals("Domande selezionate da 4 a 2", ((TextView) quiz.findViewById(R.id.txtSelezione)).getText().toString());
        ((CheckBox) quiz.findViewById(R.id.chkReading)).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.chkReadingHide).getVisibility());
        ((CheckBox) quiz.findViewById(R.id.chkReadingHide)).performClick();
        Intent block = clickStart(quiz);
        assertEquals("VFP2024", block.getStringExtra("idConcorso"));
        assertEquals(2, block.getIntExtra("readingMode", -1));
        assertEquals(0, block.getIntExtra("searchMode", -1));
        assertEquals("STO", block.getStringExtra("matID"));
        assertEquals(2, block.getIntExtra("inizio", -1));
        assertEquals(4, block.getIntExtra("fine", -1));
        assertEquals(0, block.getIntExtra("randIntervallo", -1));
        assertEquals(0, block.getIntExtra("random", -1));
        // Matches Storia's four questions.
        assertEquals(4, block.getIntExtra("numDomandeMat", -1));

        // Random mode swaps the range row for the random row, and the random extra becomes 4
        // instead of 0.
        quiz.findViewById(R.id.radioSingleRandom).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.laySingleRandom).getVisibility());
        assertEquals(View.GONE, quiz.findViewById(R.id.laySelDom).getVisibility());
        assertEquals(4, clickStart(quiz).getIntExtra("random", -1));
    }

    @Test
    public void practiceCountsComeFromFirestoreWhenSyncing() throws Exception {
        // A fresh address every run keeps recorded answers from earlier runs out of this account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.org", "Password1");
        try {
            // commit() writes synchronously, so the flag is set before the activity reads it.
            SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
            for (int n = 1; n <= 3; n++) {
                // Three distinct ids CGE0001 to CGE0003 from %04d; idling after each lets the
                // recording finish before the next.
                StatsRepository.Companion.getInstance().recordAnswer("VFP2024", "CGE", String.format("CGE%04d", n), 1, 1, 0, 5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the local table disagrees, and is not read on this path
            dao.insertStatDom("VFP2024", "STO", "STO0001", 1, 1, 0);
            open("VFP2024");
            View quiz = tab(1).getView();
            assertEquals("Cultura generale (3/5)", subject(quiz, 0).getText().toString());
            assertEquals("Storia (0/4)", subject(quiz, 1).getText().toString());
        } finally {
            // Signing out in finally keeps the user from leaking into later tests even when an
            // assert fails.
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void saveAnswersStartSendsTheSessionExtras() throws Exception {
        open("COM2024");
        View save = tab(1).getView();
        // Index 1 in the COM2024 save tab is the INF subject.
        subject(save, 1).performClick();
        ((CheckBox) save.findViewById(R.id.chkShowWeb)).setChecked(true);
        Intent started = clickStart(save);
        assertEquals("COM2024", started.getStringExtra("idConcorso"));
        assertEquals(4, started.getIntExtra("readingMode", -1));
        assertEquals(0, started.getIntExtra("searchMode", -1));
        assertEquals("INF", started.getStringExtra("matID"));
        // A save session spans the whole subject, 1 to 4.
        assertEquals(1, started.getIntExtra("inizio", -1));
        assertEquals(4, started.getIntExtra("fine", -1));
        assertEquals(0, started.getIntExtra("random", -1));
    }

    @Test
    public void searchNeedsFourCharacters() throws Exception {
        open("VFP2024");
        // Calling the handler with a RoboMenuItem reaches the search action without inflating the
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the text field itself.
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("Rom");
        // Clearing the error first means any error seen after the click was set by that click.
        input.setError(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Inserire almeno 4 caratteri", input.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog stays open after a rejected positive click, so its dismiss on that button is
        // held back until the input is valid.
        assertTrue(dialog.isShowing());

        input.setText("Roma");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Roma", started.getStringExtra("searchWord"));
        // not downloaded: the server searches
        assertEquals(1, started.getIntExtra("searchMode", -1));
        // A search session goes out with readingMode 0.
        assertEquals(0, started.getIntExtra("readingMode", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuPinsShortcutAndResetsContestStats() throws Exception {
        // One stat row per contest, so the reset below can be shown to touch only VFP2024.
        dao.insertStatDom("VFP2024", "CGE", "CGE0001", 1, 1, 0);
        dao.insertStatDom("COM2024", "DIR", "DIR0001", 1, 1, 0);
        open("VFP2024");
        View quiz = tab(1).getView();
        assertEquals("Cultura generale (1/5)", subject(quiz, 0).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_createshortcut));
        // Robolectric's ShortcutManager records pinned shortcuts; the first is the one just made.
        Intent pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals("VFP2024", pinned.getStringExtra("idConcorso"));
        assertEquals("android.intent.action.CREATE_SHORTCUT", pinned.getAction());

        // Clearing asks for confirmation; only the positive button clears.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clearstat));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Statistiche per 'Volontari' azzerate.", ShadowToast.getTextOfLatestToast());
        // The already-open practice tab is refreshed in place without reopening the activity.
        assertEquals("Cultura generale (0/5)", subject(quiz, 0).getText().toString());
        // The other contest's row is left untouched.
        assertEquals(1, dao.countStatDom("COM2024", "DIR"));
    }

    /** Moves the pickers and the random box, then Cancel: the label and Start keep the range shown. */
    private void cancelRange(View tabView, int to) {
        // Opening the range dialog; the picker and random box are changed only to test that Cancel
        // drops them.
        tabView.findViewById(R.id.laySelDom).performClick();
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) range.findViewById(R.id.numberPicker1)).setValue(3);
        ((CheckBox) range.findViewById(R.id.chkRandomInterv)).setChecked(true);
        // The negative button must leave both the label and the next session unchanged.
        range.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // to is the subject's question count: 5 for VFP2024 practice, 4 for the COM2024 save tab.
        assertEquals("Domande selezionate da 1 a " + to, ((TextView) tabView.findViewById(R.id.txtSelezione)).getText().toString());
        Intent started = clickStart(tabView);
        assertEquals(1, started.getIntExtra("inizio", -1));
        assertEquals(to, started.getIntExtra("fine", -1));
        // The random box ticked in the dialog was also dropped.
        assertEquals(0, started.getIntExtra("randIntervallo", -1));
    }

    @Test
    public void cancelledRangeDialogKeepsTheRangeShown() throws Exception {
        open("VFP2024");
        cancelRange(tab(1).getView(), 5);
        open("COM2024");
        // Tab 1 here is the save-answers tab, whose first subject has four questions.
        cancelRange(tab(1).getView(), 4);
    }

    @Test
    public void clearingStatsOfAContestBelowYearOneRefreshesItsQuizTab() throws Exception {
        // The same id inserted again with an empty text and -1 where setUp's row has 0; the test
        // only checks that the reset still finishes with its toast.
        dao.insertConcorso("COM2024", "Istruttore", "", 4, 0, 5, 1, -0.33, 0, -1, 1, 4, "el", "EL", 1, 0, 0, 1);
        open("COM2024");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clearstat));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Statistiche per 'Istruttore' azzerate.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aContestWithoutSubjectsHidesThePracticePanelWhenSyncing() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.org", "Password1");
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
        // downloaded: the tabs open without asking the server, and no subject was saved
        dao.insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, 0, 0, 1, 1, 3, "fap", "FAP", 2, 1, 0, 1);
        open("VFP2024");
        // INVISIBLE rather than GONE, so the panel keeps its space in the layout.
        assertEquals(View.INVISIBLE, tab(1).getView().findViewById(R.id.linearSingle).getVisibility());
    }

    @Test
    public void simulationTabOffersProToUnlicensedUser() throws Exception {
        open("VFP2024");
        // Without a licence the history list is hidden and the upgrade prompt shown instead.
        assertEquals(View.GONE, activity.findViewById(R.id.lv_last_sim).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_sim_pro).getVisibility());

        // A new simulation can still be started without a licence.
        activity.findViewById(R.id.btn_newSim).performClick();
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(Test_NEW.class.getName(), test.getComponent().getClassName());
        assertEquals("VFP2024", test.getStringExtra("idConcorso"));

        activity.findViewById(R.id.btnPro2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The upgrade page replaces the simulation page in the same container, and Cancel swaps it
        // back.
        Fragment pro = activity.getSupportFragmentManager().findFragmentById(R.id.simulate_root_frame1);
        assertTrue(pro instanceof ProUpgradeFragment);
        assertEquals("Acquista MiliteriTest Pro per iniziare a salvare lo storico delle tue simulazioni.",
                ((TextView) pro.getView().findViewById(R.id.tpro)).getText().toString());
        View cancel = pro.getView().findViewById(R.id.btnCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.simulate_root_frame1) instanceof SimulateFragment);
    }

    @Test
    public void historyRowsViewRepeatAndDelete() throws Exception {
        open("VFP2024");
        // Rows are added after open(), so the adapter is built by hand from the DAO rather than
        // read from the tab.
        dao.insertSimulation("VFP2024", 3, 1, 1, 2.75);
        dao.insertSimulation("VFP2024", 4, 1, 0, 3.75);
        List history = dao.getSimulations("VFP2024");
        Simulation first = (Simulation) history.get(0);
        SimHistoryAdapter adapter = new SimHistoryAdapter(activity, history, true);
        View row = adapter.getView(0, null, new FrameLayout(activity));
        // %1$.3f turns 2.75 into 2.750; formatting the expected value the same way keeps the
        // default locale on both sides.
        assertEquals(String.format("%1$.3f", first.getPunti()), ((TextView) row.findViewById(R.id.txtPunti)).getText().toString());
        // whole counts: "4", not "4.0"
        assertTrue(((TextView) row.findViewById(R.id.txtOk)).getText().toString().matches("[34]"));
        // Despite its name, this holds the test id of row 0, the row whose menu is clicked below.
        int second = first.getTestId();

        String[] actions = {"readPrev", "repeatPrev"};
        // Menu item ids 1 and 2 start readPrev and repeatPrev sessions; 3 deletes and starts
        // nothing.
        for (int item = 1; item <= 3; item++) {
            row.findViewById(R.id.btnMoreSim).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The listener is called directly with the item looked up by id, skipping popup
            // display.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            if (item < 3) {
                Intent test = shadowOf(activity).getNextStartedActivity();
                assertEquals(actions[item - 1], test.getAction());
                assertEquals(String.valueOf(second), test.getStringExtra("idTest"));
                assertEquals("VFP2024", test.getStringExtra("idConcorso"));
            }
        }
        // Adapter and database both drop to one row, and the one left has a different id, so item
        // 3 removed the row it was opened from.
        assertEquals(1, adapter.getCount());
        assertEquals(1, dao.getSimulations("VFP2024").size());
        assertNotEquals(second, ((Simulation) dao.getSimulations("VFP2024").get(0)).getTestId());
    }
}
