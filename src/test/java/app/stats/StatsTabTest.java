/*
 * Drives the Statistiche tab of SingleActivity_NEW end to end under Robolectric, with the server
 * from ServerRule, the app database through QuizDao, and Firebase Auth and Firestore for signed-in
 * users. setUp writes contest VFP2024 and two CGE answers; open builds the activity, waits for the
 * server and selects tab 3, and the helpers read subject cards, their bucket counts and the detail
 * grid. Signed out, the cards count local rows; signed in, they read stat_mat documents keyed by
 * uid, contest and subject. Loads that run on AsyncTask threads are waited for with await, which
 * idles the main looper between polls.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static contentserver.ServerRule.waitForServer;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galnovia.quiz.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.info.SingleActivity_NEW;
import com.miterix.quiz.single.SingleTestActivity_NEW;

import app.db.QuizDao;
import contentserver.ServerRule;
import model.Folder;
import stats.StatsRepository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The Statistiche tab of the contest screen: subject cards, reset, bucket grid, folders, import and refresh. */
@RunWith(RobolectricTestRunner.class)
public class StatsTabTest {

    @Rule
    public final ServerRule server = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Firestore that tests fill with documents before opening the screen and read back after a
     * reset.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private QuizDao db;
    private ActivityController<SingleActivity_NEW> controller;
    private SingleActivity_NEW activity;

    /** VFP2024's subjects come from the server: Cultura generale (5 questions) and Storia (4). */
    @Before
    public void setUp() {
        db = new QuizDao(context).open();
        db.insertConcorso("VFP2024", "Volontari", "Prova scritta: 5 domande, 6 minuti.", 5, 0, 6, 1, 0, 0, 1, 1, 3, "fap", "FAP", 2, 0, 0, 1);
        // CGE: 5/5 is Eccellente, 1/1 Ottimo (a perfect score needs more than 4 answers to excel)
        db.insertStatDom("VFP2024", "CGE", "CGE0001", 5, 5, 0);
        db.insertStatDom("VFP2024", "CGE", "CGE0002", 1, 1, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on their own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 10 ms apart, then one more check, so a timeout fails with the
        // condition still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The contest screen as the home screen opens it, on its Statistiche tab. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(SingleActivity_NEW.class,
                new Intent(context, SingleActivity_NEW.class).putExtra("idConcorso", "VFP2024"));
        activity = controller.setup().get();
        // The subject list must arrive from the server before the tab is selected; tab 3 is
        // Statistiche.
        waitForServer();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
    }

    private String signIn(boolean sync) {
        // A random address makes each user new; the call is not awaited, so getCurrentUser is read
        // straight after it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.org", "Password1");
        // commit writes at once, so the screen reads the chosen sync value when it opens.
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", sync).commit();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Subject card i as the visible list's adapter draws it. */
    private View card(int i) {
        ListView list = activity.findViewById(R.id.statGrid1);
        // Header rows come before the cards, so their count is added to the index; getView draws a
        // fresh card from the adapter's data.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Counts of buckets 0..5 on the back of a card, then "Senza Risposta" from the front. */
    private static List<String> counts(View card) {
        List<String> counts = new ArrayList<>();
        ViewGroup table = card.findViewById(R.id.statlisttab1);
        // Bucket rows are the even children 0, 2, ..., 10 of the table, odd ones are skipped; the
        // unanswered count is the fourth child of statlin.
        for (int j = 0; j < 6; j++) counts.add(text(table.getChildAt(2 * j), R.id.txtsnum));
        counts.add(text(((ViewGroup) card.findViewById(R.id.statlin)).getChildAt(3), R.id.txtsnum));
        return counts;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root_frame1);
    }

    /** Taps bucket j's row (6 is the front's "Senza Risposta") of card i and waits for the grid. */
    private GridView openBucket(int i, int j) throws InterruptedException {
        View card = card(i);
        // j 6 is the front's unanswered row; any other j is child 2*j of the back table, as in
        // counts.
        View row = j == 6 ? ((ViewGroup) card.findViewById(R.id.statlin)).getChildAt(3)
                : ((ViewGroup) card.findViewById(R.id.statlisttab1)).getChildAt(2 * j);
        row.performClick();
        idle();
        assertTrue(shown() instanceof StatDetailFragment2);
        GridView grid = activity.findViewById(R.id.gridView1);
        // An empty bucket shows the empty text instead of an adapter, so either outcome ends the
        // wait.
        await(() -> grid.getAdapter() != null || activity.findViewById(R.id.txtstatempty).getVisibility() == View.VISIBLE);
        return grid;
    }

    private static List<String> items(GridView grid) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) items.add((String) grid.getItemAtPosition(i));
        return items;
    }

    @Test
    public void subjectCardsShowPieAverageBucketsAndUnanswered() throws Exception {
        open();
        assertTrue(shown() instanceof StatFragment);
        // Card 0 is Cultura generale, card 1 Storia, in the server's order.
        View cge = card(0);
        assertEquals("Cultura generale", text(cge, R.id.txtTitle));
        String[] colori = context.getResources().getStringArray(R.array.colori);
        PieDataSet slices = ((PieChart) cge.findViewById(R.id.graph)).getData().getDataSet();
        // One slice per non-empty bucket, coloured by the first two entries of R.array.colori.
        assertEquals(2, slices.getEntries().size());
        assertEquals(Color.parseColor(colori[0]), slices.getColor(0));
        assertEquals(Color.parseColor(colori[1]), slices.getColor(1));
        // mean bucket (1 + 2) / 2 = 1.5 rounds to Ottimo
        View average = ((ViewGroup) cge.findViewById(R.id.statlin)).getChildAt(1);
        assertEquals("Ottimo", text(average, R.id.txtsnome));
        assertEquals("Valutazione media basata su 2 risposte", text(average, R.id.txtspercent));
        // CGE has 5 questions and 2 answered, so 5 - 2 = 3 are unanswered.
        assertEquals(Arrays.asList("1", "1", "0", "0", "0", "0", "3"), counts(cge));

        View sto = card(1);
        // Storia has no answer: no average, a single slice in colour entry 6, and all 4 questions
        // unanswered.
        assertEquals("Nessuna valutazione", text(((ViewGroup) sto.findViewById(R.id.statlin)).getChildAt(1), R.id.txtsnome));
        slices = ((PieChart) sto.findViewById(R.id.graph)).getData().getDataSet();
        assertEquals(1, slices.getEntries().size());
        assertEquals(Color.parseColor(colori[6]), slices.getColor(0));
        assertEquals("4", counts(sto).get(6));
    }

    @Test
    public void bucketBoundariesAndAverageAgreeBetweenCardAndGrid() throws Exception {
        // Twelve Storia questions in bucket order: 99/100 Eccellente; 4/4, 98/100 and 9/10 Ottimo;
        // then two per bucket, ending with 29/100 and 0/3 in the last.
        int[][] okRisp = {{99, 100}, {4, 4}, {98, 100}, {9, 10}, {89, 100}, {7, 10}, {69, 100}, {1, 2},
                {49, 100}, {3, 10}, {29, 100}, {0, 3}};
        for (int n = 0; n < okRisp.length; n++) {
            db.insertStatDom("VFP2024", "STO", String.format("STO%04d", n + 1), okRisp[n][0], okRisp[n][1], 0);
        }
        open();
        View sto = card(1);
        assertEquals(Arrays.asList("1", "3", "2", "2", "2", "2"), counts(sto).subList(0, 6));
        // (1*1 + 3*2 + 2*3 + 2*4 + 2*5 + 2*6) / 12 = 3.58: Sufficiente
        assertEquals("Sufficiente", text(((ViewGroup) sto.findViewById(R.id.statlin)).getChildAt(1), R.id.txtsnome));
        // The grid lists question numbers without the subject prefix, so STO0002 to STO0004 show
        // as 2, 3 and 4.
        assertEquals(Arrays.asList("2", "3", "4"), items(openBucket(1, 1)));
    }

    @Test
    public void signedInUserSeesFirestoreCountsSignedOutSeesSqlite() throws Exception {
        String uid = signIn(false);
        // Document ids join uid, contest and subject with underscores; ecc to ins hold the six
        // bucket counts and nor the unanswered count.
        firestore.collection("stat_mat").document(uid + "_VFP2024_CGE").set(map("user", uid, "id_conc", "VFP2024", "id_mat", "CGE",
                "ecc", 0, "ott", 0, "buo", 4, "suf", 0, "med", 0, "ins", 0, "nor", 1));
        // a subject the contest's list no longer has is left out
        firestore.collection("stat_mat").document(uid + "_VFP2024_ARC").set(map("user", uid, "id_conc", "VFP2024", "id_mat", "ARC",
                "ecc", 1, "ott", 0, "buo", 0, "suf", 0, "med", 0, "ins", 0, "nor", 0));
        open();
        // Signed in with sync off, the card shows the Firestore counts instead of the local 1, 1
        // and 3.
        assertEquals(Arrays.asList("0", "0", "4", "0", "0", "0", "1"), counts(card(0)));
        // After sign-out a refresh counts the local rows again.
        FirebaseAuth.getInstance().signOut();
        ((StatFragment) shown()).refreshStats();
        assertEquals(Arrays.asList("1", "1", "0", "0", "0", "0", "3"), counts(card(0)));
    }

    /** Answers given signed out, then imported on sync: the signed-in card and grid match, and so do later answers. */
    @Test
    public void importedLocalStatsShowTheSameCountsSignedIn() throws Exception {
        // Three 1/1 answers put three Storia questions in Ottimo, leaving 4 - 3 = 1 unanswered.
        for (int n = 1; n <= 3; n++) db.insertStatDom("VFP2024", "STO", "STO000" + n, 1, 1, 0);
        open();
        assertEquals(Arrays.asList("0", "3", "0", "0", "0", "0", "1"), counts(card(1)));

        signIn(false);
        // The dialog is a DialogFragment tagged SpinnerDialogFragmentMulti; checking its first
        // item and pressing OK imports the checked entry.
        StatsRepository.Companion.getInstance().showImportDialog(activity, activity.getSupportFragmentManager());
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SpinnerDialogFragmentMulti")).getDialog();
        ((CheckBox) ((LinearLayout) dialog.findViewById(R.id.spinner_items)).getChildAt(0)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((StatFragment) shown()).refreshStats();
        idle();
        assertEquals(Arrays.asList("0", "3", "0", "0", "0", "0", "1"), counts(card(1)));
        // The unanswered bucket lists only question 4, the one Storia question not imported.
        GridView grid = openBucket(1, 6);
        await(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList("4"), items(grid));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.txtstatempty).getVisibility());

        // the first answer to STO0004, synced as the practice screen sends it
        StatsRepository.Companion.getInstance().recordAnswer("VFP2024", "STO", "STO0004", 1, 1, 0, 4);
        idle();
        // popBackStackImmediate returns from the grid to the card list before the refresh reads
        // it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((StatFragment) shown()).refreshStats();
        idle();
        assertEquals(Arrays.asList("0", "4", "0", "0", "0", "0", "0"), counts(card(1)));
    }

    @Test
    public void resetWithSyncDeletesRemoteThenLocalAndRefreshesCard() throws Exception {
        // Sync on, so the reset must delete the Firestore documents as well as the local rows.
        String uid = signIn(true);
        firestore.collection("stat_dom").document(uid + "_VFP2024_CGE0001").set(map("user", uid, "id_conc", "VFP2024", "id_mat", "CGE"));
        // stat_mat counts one Eccellente and 4 unanswered, so card 0 shows 1 in bucket 0 before
        // the reset.
        firestore.collection("stat_mat").document(uid + "_VFP2024_CGE").set(map("user", uid, "id_conc", "VFP2024", "id_mat", "CGE",
                "ecc", 1, "ott", 0, "buo", 0, "suf", 0, "med", 0, "ins", 0, "nor", 4, "last", 1, "arr", Arrays.asList(2, 3, 4, 5)));
        open();
        assertEquals("1", counts(card(0)).get(0));

        card(0).findViewById(R.id.btnStatDel).performClick();
        // Confirms the reset; the idle lets the deletes and the refresh finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(firestore.collection("stat_dom").document(uid + "_VFP2024_CGE0001").get().getResult().exists());
        assertFalse(firestore.collection("stat_mat").document(uid + "_VFP2024_CGE").get().getResult().exists());
        assertTrue(db.getStatCounts("VFP2024", "CGE0001").isEmpty());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the signed-in list now reads Firestore, where nothing is left: all 5 unanswered
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "5"), counts(card(0)));

        // Signed out, Storia's reset works on the local rows alone and ends with a toast, and the
        // new STO0001 row goes with it.
        FirebaseAuth.getInstance().signOut();
        db.insertStatDom("VFP2024", "STO", "STO0001", 1, 1, 0);
        card(1).findViewById(R.id.btnStatDel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Statistiche azzerate", ShadowToast.getTextOfLatestToast());
        assertEquals("4", counts(card(1)).get(6));
    }

    @Test
    public void bucketRowOpensGridWhoseSelectionStartsPractice() throws Exception {
        open();
        // Bucket 1 of CGE holds only CGE0002, the 1/1 answer.
        GridView grid = openBucket(0, 1);
        assertEquals("Cultura generale", ((TextView) activity.findViewById(R.id.txtStatNome)).getText().toString());
        assertEquals(Arrays.asList("2"), items(grid));
        // Tapping an item starts the contextual action mode, which hides the tabs.
        grid.performItemClick(grid, 0, 0);
        assertNotNull(StatDetailFragment2.actionMode);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        // mnu_read starts a practice run in reading mode over the selected, quoted ids.
        StatDetailFragment2.actionMode.getMenu().performIdentifierAction(R.id.mnu_read, 0);
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleTestActivity_NEW.class.getName(), test.getComponent().getClassName());
        assertEquals(Arrays.asList("\"CGE0002\""), test.getStringArrayListExtra("lista"));
        assertEquals(1, test.getIntExtra("readingMode", -1));
        assertEquals("CGE", test.getStringExtra("matID"));
        assertEquals(1, test.getIntExtra("random", 0));
    }

    @Test
    public void gridRebuiltWhileItsLoadRunsLoadsAgain() throws Exception {
        open();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is held instead of run, so the load of bucket 1 started by the click
        // below is still pending while the view is detached and attached.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((ViewGroup) card(0).findViewById(R.id.statlisttab1)).getChildAt(2).performClick();
        idle();
        // the view goes (cancelling the load) and comes back before the load has ended
        Fragment detail = shown();
        activity.getSupportFragmentManager().beginTransaction().detach(detail).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(detail).commitNow();
        // The default executor comes back and the held loads run by hand; the grid must still fill
        // after its view was rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable load : held) load.run();
        idle();
        assertEquals(Arrays.asList("2"), items(activity.findViewById(R.id.gridView1)));
    }

    @Test
    public void selectAllStopsAtTheFirstHundredQuestions() throws Exception {
        // 120 Storia questions, all 1/1, fill the Ottimo bucket.
        for (int n = 1; n <= 120; n++) db.insertStatDom("VFP2024", "STO", String.format("STO%04d", n), 1, 1, 0);
        open();
        GridView grid = openBucket(1, 1);
        assertEquals(120, grid.getCount());
        grid.performItemClick(grid, 0, 0);
        // Select all checks only the first 100 items, and the run passes those 100 quoted ids,
        // ending with STO0100.
        StatDetailFragment2.actionMode.getMenu().performIdentifierAction(R.id.mnu_selall, 0);
        assertEquals(100, grid.getCheckedItemCount());
        assertEquals("100", StatDetailFragment2.actionMode.getTitle().toString());
        StatDetailFragment2.actionMode.getMenu().performIdentifierAction(R.id.mnu_run, 0);
        List<String> lista = shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("lista");
        assertEquals(100, lista.size());
        assertEquals("\"STO0100\"", lista.get(99));
    }

    @Test
    public void folderButtonListsFoldersAndRunsTheirQuestions() throws Exception {
        // A folder of another contest must not be listed; the three questions go in out of order
        // and the list shows CGE0001 first.
        Folder folder = db.insertFolder(new Folder("VFP2024", "Ripasso", false));
        db.insertFolder(new Folder("C2", "Altro", false));
        for (String dom : new String[]{"CGE0003", "CGE0001", "STO0002"}) {
            db.addQuestionToFolder(folder.getId(), "VFP2024", dom, "Testo di " + dom, dom.substring(0, 3));
        }
        open();
        activity.findViewById(R.id.btnStatCartelle).performClick();
        idle();
        ListView folders = (ListView) shown().getView();
        assertEquals(1, folders.getCount());
        // Each folder row reads as the name with the question count in brackets.
        assertEquals("Ripasso (3 domande)", folders.getItemAtPosition(0));
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        idle();
        assertTrue(shown() instanceof StatDetailFragment);

        ListView questions = activity.findViewById(R.id.gridView1);
        assertEquals(3, questions.getCount());
        View row = questions.getAdapter().getView(0, null, questions);
        assertEquals("Testo di CGE0001", text(row, R.id.txtCard));
        // The delete button removes the question from the database and from the list at once.
        row.findViewById(R.id.btnCardDel).performClick();
        assertEquals(2, db.getFolderQuestions(folder.getId()).size());
        assertEquals(2, questions.getCount());
        // After the delete the list holds CGE0003 and STO0002; tapping row 1 checks STO0002.
        questions.getAdapter().getView(1, null, questions).performClick();
        assertTrue(questions.isItemChecked(1));
        // the intent holds the selection list itself, emptied after the start (a device parcels it first)
        assertEquals(Arrays.asList("\"STO0002\""), StatDetailFragment.selectedItems);
        StatDetailFragment.actionMode.getMenu().performIdentifierAction(R.id.mnu_run, 0);
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleTestActivity_NEW.class.getName(), test.getComponent().getClassName());
        assertEquals(1, test.getIntExtra("random", 0));
        assertEquals(0, test.getIntExtra("readingMode", -1));

        // removing the last question leaves no row behind
        for (int n = 0; n < 2; n++)
            questions.getAdapter().getView(0, null, questions).findViewById(R.id.btnCardDel).performClick();
        // After two more deletes from row 0 the folder is empty, so no row remains and the empty
        // text shows.
        idle();
        assertEquals(0, questions.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtstatempty).getVisibility());
    }

    @Test
    public void contestScreenRefreshesTheVisibleListAfterRecreation() throws Exception {
        open();
        // The recreated activity is a new object, so it must wait for the server and have the tab
        // selected again.
        controller.recreate();
        activity = controller.get();
        waitForServer();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();

        // a configuration change the screen handles itself keeps the list on screen
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        // A 1/10 answer written after the list was drawn lands in bucket 5; onConfigChanged must
        // refresh the adapter StatFragment holds, which is the one the visible list uses.
        db.insertStatDom("VFP2024", "STO", "STO0001", 1, 10, 0);
        activity.onConfigChanged();
        ListView visible = activity.findViewById(R.id.statGrid1);
        assertSame(StatFragment.getStatAdapter(), visible.getAdapter());
        assertEquals("1", counts(card(1)).get(5));
    }

    /**
     * Keys sit at even indexes and values at odd ones, so the arguments must come in pairs.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
