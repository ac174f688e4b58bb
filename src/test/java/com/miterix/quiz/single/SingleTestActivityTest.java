/*
 * Exercises the question-session activity, started with the same extras the app uses for practice
 * ranges, reading modes, searches and saving answers. It runs against the local content server
 * managed by ServerRule and two contests inserted through QuizDao in setUp. The rule runs before
 * setUp, so the server address is set before any activity is built. start() builds the activity
 * and waits until the server's progress dialog closes. Tests then tap views by id and read the
 * current ViewPager2 page through its fragment tag. They check option highlight drawables, the
 * drawer's summary row, DAO statistics and the intents the activity starts. The helpers share the
 * controller and activity fields, and every click idles the main looper so posted UI work finishes
 * before the next assertion.
 */
package com.miterix.quiz.single;

import static contentserver.ServerRule.waitForServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.db.QuizDao;

import com.galnovia.quiz.R;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.Feedbackform;
import com.miterix.quiz.ImageDialog;

import contentserver.ServerRule;

import model.Folder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import quiz.AesCipher;
import quiz.QuestionNavAdapter;
import quiz.QuestionStatsItem;

/** Practice, reading, search and save-answer sessions, started with the extras the app sends. */
@RunWith(RobolectricTestRunner.class)
public class SingleTestActivityTest {

    /**
     * Robolectric's application context, used for intents, preferences, the DAO and the files and
     * cache folders.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final ServerRule server = new ServerRule();
    /**
     * Opened in setUp and kept, so tests can insert contests and read back the statistics, answers
     * and folders the activity wrote.
     */
    private QuizDao dao;
    /**
     * Kept so a test can drive the lifecycle to destroy and then call start() again, which
     * replaces both this and activity.
     */
    private ActivityController<SingleTestActivity_NEW> controller;
    private SingleTestActivity_NEW activity;

    @Before
    public void setUp() throws Exception {
        dao = new QuizDao(context).open();
        // 3 options and official answers; right +1, wrong -0.25
        dao.insertConcorso("VFP2024", "Volontari", "", 5, 0, 6, 1, -0.25, 0, 1, 1, 3, "fap", "FAP", 1, 0, 0, 1);
        // no official answers (hasEsatte 0), 4 options
        dao.insertConcorso("COM2024", "Comunali", "", 4, 0, 5, 1, -0.33, 0, 0, 1, 4, "el", "EL", 1, 0, 0, 1);
    }

    /**
     * Builds a practice intent in which from..to becomes the pager's pages, so 1 to 5 gives the
     * five pages asserted below; numDomandeMat receives the same value as to.
     */
    private Intent practice(String contest, int readingMode, String mat, int from, int to) {
        return new Intent(context, SingleTestActivity_NEW.class).putExtra("idConcorso", contest)
                .putExtra("readingMode", readingMode).putExtra("searchMode", 0).putExtra("matID", mat)
                .putExtra("inizio", from).putExtra("fine", to).putExtra("randIntervallo", 0)
                .putExtra("random", 0).putExtra("numDomandeMat", to);
    }

    /**
     * Builds a search intent; the tests use searchMode 1 for a server search and 2 for a search of
     * the contest database written by localContest.
     */
    private Intent search(String contest, int searchMode, String word) {
        return new Intent(context, SingleTestActivity_NEW.class).putExtra("idConcorso", contest)
                .putExtra("readingMode", 0).putExtra("searchMode", searchMode).putExtra("searchWord", word);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; waitForServer then idles
        // until the loading dialog is gone, so the content is on screen.
        controller = Robolectric.buildActivity(SingleTestActivity_NEW.class, intent).setup();
        activity = controller.get();
        waitForServer();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.pager);
    }

    private View page() {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which with default
        // ids equals the position; the view is therefore that of the page currently shown.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + pager().getCurrentItem());
        return f.getView();
    }

    /**
     * Collects only the RadioButton children of the group, in layout order, and skips any other
     * view placed between them.
     */
    private List<RadioButton> options() {
        RadioGroup group = page().findViewById(R.id.radioGroup1);
        List<RadioButton> list = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof RadioButton)
                list.add((RadioButton) group.getChildAt(i));
        return list;
    }

    /**
     * Matches an option by its exact text, so lookups work whatever order the options were
     * shuffled into.
     */
    private RadioButton option(String text) {
        for (RadioButton b : options())
            if (b.getText().toString().equals(text))
                return b;
        throw new AssertionError("no option " + text);
    }

    /** The option drawable of a button: rectanglegreen, rectanglered, rectangleblue or 0. */
    private static int mark(RadioButton b) {
        // Robolectric's drawable shadow records the resource a drawable was inflated from; no
        // background, or any other resource, maps to 0.
        int id = b.getBackground() == null ? 0 : shadowOf(b.getBackground()).getCreatedFromResId();
        return id == R.drawable.rectanglegreen || id == R.drawable.rectanglered || id == R.drawable.rectangleblue ? id : 0;
    }

    /** The first view of the type under root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private HeaderViewListAdapter drawer() {
        // The drawer's ListView wraps its adapter in a HeaderViewListAdapter, which is what gives
        // access to the footers and the wrapped adapter.
        return (HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
    }

    private QuestionStatsItem summary() {
        // Item 0 of the wrapped QuestionNavAdapter holds the session totals that assertCounts
        // reads.
        return ((QuestionNavAdapter) drawer().getWrappedAdapter()).getItem(0);
    }

    /** Footer i of the drawer: 0 verify all, 1 restart, 2 repeat wrong. */
    private void footer(int i) {
        // In a HeaderViewListAdapter footers come after headers and wrapped items, so position 1 +
        // i assumes exactly one entry before the first footer.
        drawer().getView(1 + i, null, null).performClick();
        idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void popupItem(int id) {
        // Opens the current page's question menu, then calls its listener directly with the item
        // of the given id, because the popup never receives a real tap.
        page().findViewById(R.id.btDomMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    private void assertCounts(int right, int wrong, int blank) {
        QuestionStatsItem s = summary();
        assertEquals("right", right, s.correct);
        assertEquals("wrong", wrong, s.wrong);
        assertEquals("blank", blank, s.blank);
    }

    @Test
    public void practiceRangeIsVerifiedAndRecorded() throws Exception {
        // signed in with sync on: the answer goes to the account's statistics too
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.org", "Password1");
        // commit() writes synchronously, so the sync flag is in place before the activity built
        // below reads it.
        SecurePrefs.getPreferences(context).edit().putBoolean("sync_enabled", true).commit();
        // The uid forms the prefix of the Firestore document id checked after the answer is
        // verified.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        start(practice("VFP2024", 0, "CGE", 1, 5));
        // unlicensed: a banner view in adlayout, hidden while no ad has loaded
        ViewGroup ads = activity.findViewById(R.id.adlayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, ads.getChildAt(0).getVisibility());

        click(R.id.btnAvvia);
        // The range 1 to 5 yields five pages, and the counter on the first page reads 1/5.
        assertEquals(5, pager().getAdapter().getItemCount());
        assertEquals("1/5", ((TextView) page().findViewById(R.id.txtStat)).getText().toString());
        option("Cagliari").performClick();
        click(R.id.btnVerifica);
        assertEquals(R.drawable.rectanglegreen, mark(option("Cagliari")));
        // Five questions in all: one right, none wrong and four still blank.
        assertCounts(1, 0, 4);
        assertEquals(List.of(1, 1, 0), dao.getStatCounts("VFP2024", "CGE0001"));
        assertNotNull(dao.getStatMat("VFP2024", "CGE"));
        // Idling lets the queued Firestore write finish before the document, with id
        // uid_contest_subject_question, is read back.
        idle();
        DocumentSnapshot synced = FirebaseFirestore.getInstance().collection("stat_dom")
                .document(uid + "_VFP2024_CGE_CGE0001").get().getResult();
        assertEquals(Long.valueOf(1), synced.getLong("ok"));
        FirebaseAuth.getInstance().signOut();
        // a second Verifica does not score the page again
        click(R.id.btnVerifica);
        assertCounts(1, 0, 4);
    }

    @Test
    public void verifyAllScoresRightWrongBlankAndRepeatsTheWrongOnes() throws Exception {
        start(practice("VFP2024", 0, "CGE", 1, 5));
        click(R.id.btnAvvia);
        option("Cagliari").performClick();
        click(R.id.btnNext);
        option("Po").performClick();
        // Footer 0 verifies every page: question 1 is right, question 2 is wrong and three are
        // blank.
        footer(0);
        assertCounts(1, 1, 3);
        // The score is 0.75: +1 for the right answer, -0.25 for the wrong one under VFP2024's
        // scoring, and 0 for blanks.
        assertEquals(0.75, summary().score, 1e-9);
        assertEquals(List.of(0, 1, 0), dao.getStatCounts("VFP2024", "CGE0002"));

        // a wrong answer given after "verify all" is repeated as well
        click(R.id.btnNext);
        click(R.id.btnNext);
        option("18").performClick();
        // Footer 2 builds a session from the wrong answers; the assertions below show that the
        // pages for Cultura generale 2 and 3 make it up.
        footer(2);
        confirm();
        waitForServer();
        // The repeat session starts with its two pages all blank.
        assertCounts(0, 0, 2);
        click(R.id.btnAvvia);
        assertEquals(2, pager().getAdapter().getItemCount());
        assertEquals("Cultura generale 2", ((TextView) page().findViewById(R.id.txtID)).getText().toString());
        click(R.id.btnNext);
        assertEquals("Cultura generale 3", ((TextView) page().findViewById(R.id.txtID)).getText().toString());
    }

    @Test
    public void navigationWrapsRoundRestartClearsAndBackAsks() throws Exception {
        start(practice("VFP2024", 0, "CGE", 1, 5));
        click(R.id.btnAvvia);
        click(R.id.btnPrev);
        // Previous on the first page wraps to the last index, 4 of five, and shows a toast.
        assertEquals(4, pager().getCurrentItem());
        assertEquals("Ultima domanda", ShadowToast.getTextOfLatestToast());
        click(R.id.btnNext);
        // Next on the last page wraps back to index 0.
        assertEquals(0, pager().getCurrentItem());

        activity.openDrawer(null);
        activity.onBackPressed();
        assertFalse("Back closes the open drawer", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        option("Cagliari").performClick();
        click(R.id.btnVerifica);
        activity.openDrawer(null);
        footer(1);
        // Confirming the restart clears the verified answer: counts return to 0 right, 0 wrong and
        // 5 blank, and page 0's answer index becomes -1.
        confirm();
        assertCounts(0, 0, 5);
        assertEquals(-1, activity.getAnswerIndex(0));
        // the restart closed the drawer, so Back asks
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // With the drawer closed, Back shows the exit dialog, and its positive button finishes the
        // activity.
        assertEquals("Uscire?", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Finishing the lifecycle releases the activity before the rule's after() stops the
        // server.
        controller.pause().stop().destroy();
    }

    @Test
    public void readingModesShowTheRightAnswer() throws Exception {
        start(practice("VFP2024", 1, "CGE", 1, 2));
        click(R.id.btnAvvia);
        // In reading mode 1 the Verifica button is hidden and the right option is already green
        // while the others stay unmarked.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnVerifica).getVisibility());
        assertEquals(R.drawable.rectanglegreen, mark(option("Cagliari")));
        assertEquals(0, mark(option("Sassari")));
        // The first activity is destroyed before start() reuses the same fields for a second one
        // in reading mode 2.
        controller.pause().stop().destroy();

        start(practice("VFP2024", 2, "CGE", 1, 2));
        click(R.id.btnAvvia);
        // Reading mode 2 shows only the right option.
        assertEquals(1, options().size());
        assertEquals("Cagliari", options().get(0).getText().toString());
    }

    @Test
    public void serverSearchCountsResults() throws Exception {
        start(search("VFP2024", 1, "capoluogo"));
        // The info text puts a newline before the count and uses the singular for one result; the
        // next test shows the plural form for zero.
        assertEquals("Ricerca terminata\n1 risultato trovato", ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        click(R.id.btnAvvia);
        assertEquals(1, pager().getAdapter().getItemCount());
        assertEquals("Cultura generale 1", ((TextView) page().findViewById(R.id.txtID)).getText().toString());
    }

    @Test
    public void searchWithoutResultsDisablesAvvia() throws Exception {
        start(search("VFP2024", 1, "nessunaparola"));
        assertEquals("Ricerca terminata\n0 risultati trovati", ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        // With no results Avvia is disabled, because there is no page to open.
        assertFalse(activity.findViewById(R.id.btnAvvia).isEnabled());
    }

    /** The downloaded VFP2024 database, holding Cultura generale questions given as {id, text, reading passage}. */
    private void localContest(String[]... questions) throws Exception {
        // Writes a SQLite file named after the contest into the files folder. The question text,
        // the three options "a", "b" and "c", and the subject are encrypted with AesCipher, while
        // the reading passage is stored as plain text and C is 0.
        AesCipher aes = new AesCipher();
        SQLiteDatabase f = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "VFP2024"), null);
        f.execSQL("CREATE TABLE domande (ID text, Domanda text, R1 text, R2 text, R3 text, C int, branoA text, immagine text, materia text)");
        for (String[] q : questions)
            f.execSQL("INSERT INTO domande VALUES (?,?,?,?,?,?,?,?,?)", new Object[]{q[0], aes.encrypt(q[1]),
                    aes.encrypt("a"), aes.encrypt("b"), aes.encrypt("c"), 0, q[2], "", aes.encrypt("Cultura generale")});
        f.close();
    }

    @Test
    public void localSearchAndTheAttachment() throws Exception {
        localContest(new String[]{"CGE0007", "Leggere il brano", "Il brano da leggere"}, new String[]{"CGE0008", "Altro", ""});
        // Only CGE0007 contains "brano", so the local search finds exactly one question; CGE0008
        // has different text and an empty passage.
        start(search("VFP2024", 2, "brano"));
        assertEquals("Ricerca terminata\n1 risultato trovato", ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
        click(R.id.btnAvvia);
        View image = page().findViewById(R.id.btn_hasImg);
        // A non-empty passage makes the attachment button visible, and tapping it starts
        // ImageDialog with the passage in the TXTALLEGATO extra.
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDialog.class.getName(), shown.getComponent().getClassName());
        assertEquals("Il brano da leggere", shown.getStringExtra("TXTALLEGATO"));

        // The dialog built from the captured intent shows the passage and finishes with RESULT_OK
        // when Chiudi is pressed.
        Activity dialog = Robolectric.buildActivity(ImageDialog.class, shown).setup().get();
        assertEquals("Il brano da leggere", ((TextView) dialog.findViewById(R.id.txtAllegato)).getText().toString());
        dialog.findViewById(R.id.btnChiudi).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }

    @Test
    public void anImageQuestionIsCachedAndShown() throws Exception {
        // A third contest is added just for this test, before the practice session on MAT question
        // 4 starts.
        dao.insertConcorso("AGE2024", "Allievi Agenti", "", 8, 2, 10, 1, -0.25, 0, 1, 1, 4, "fap", "FAP", 1, 0, 0, 1);
        start(practice("AGE2024", 0, "MAT", 4, 4));
        // the image host's file, saved by the download task's background thread
        byte[] png = Files.readAllBytes(new File("stubs/contentserver/data/img/quadrato.png").toPath());
        File cached = new File(context.getCacheDir(), "img/quadrato.png");
        // Polls up to 500 times at 10 ms each, about 5 seconds, until the cached file reaches the
        // source length, idling so the download's posted callbacks run; the bytes are then
        // compared in full.
        for (int i = 0; i < 500 && cached.length() < png.length; i++) {
            idle();
            Thread.sleep(10);
        }
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));

        click(R.id.btnAvvia);
        page().findViewById(R.id.btn_hasImg).performClick();
        // The image dialog built from the started intent must show a drawable for the cached file.
        Activity dialog = Robolectric.buildActivity(ImageDialog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView image = dialog.findViewById(R.id.imgAllegato);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void saveAnswersSendsTheChoiceAndKeepsIt() throws Exception {
        // COM2024 has no official answers, and reading mode 4 turns the Verifica button into
        // "Salva".
        start(practice("COM2024", 4, "DIR", 1, 2));
        click(R.id.btnAvvia);
        assertEquals("Salva", ((TextView) activity.findViewById(R.id.btnVerifica)).getText().toString());
        // The third button, at list index 2, is chosen, and the DAO must then return 2 as the
        // stored answer.
        options().get(2).performClick();
        click(R.id.btnVerifica);
        waitForServer();
        assertEquals("Risposta inviata", ShadowToast.getTextOfLatestToast());
        assertEquals(2, dao.getAnswer("COM2024", "DIR0001"));

        popupItem(3);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(Feedbackform.class.getName(), report.getComponent().getClassName());
        // The report extra is JSON carrying the question id, the saved choice 2, four per-option
        // counts for COM2024's four options, and the session config with readingMode 4.
        JSONObject json = new JSONObject(report.getStringExtra("errorReport"));
        assertEquals("DIR0001", json.getString("idDomanda"));
        assertEquals(2, json.getInt("myc"));
        assertEquals("one count per option", 4, json.getJSONArray("cuser").length());
        assertEquals(4, json.getJSONObject("config").getInt("readingMode"));

        // the form hands the text and the report to an e-mail app
        Activity form = Robolectric.buildActivity(Feedbackform.class, report).setup().get();
        ((EditText) form.findViewById(R.id.txtFeedback)).setText("Risposta dubbia");
        // Invia starts an ACTION_SENDTO intent whose text holds both the typed feedback and the
        // report JSON.
        form.findViewById(R.id.btnInvia).performClick();
        Intent mail = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Risposta dubbia"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\"idDomanda\":\"DIR0001\""));
    }

    @Test
    public void questionMenuFoldersAndLongPress() throws Exception {
        // Options are shuffled, so every lookup below goes by option text and never by position.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("risposte_random", true).commit();
        start(practice("VFP2024", 0, "CGE", 1, 5));
        click(R.id.btnAvvia);
        TextView label = page().findViewById(R.id.txtCartella);

        popupItem(1);
        // Item 1 followed by confirming the first dialog leads to the folder-creation dialog,
        // which has a name field and a checkbox.
        confirm();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(create.getWindow().getDecorView(), EditText.class);
        name.setText("   ");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A name made only of spaces is refused: the dialog stays open and the question gets no
        // folder.
        assertTrue("a blank name keeps the dialog open", create.isShowing());
        assertNull(dao.getFolderForQuestion("CGE0001", "VFP2024"));
        name.setText("Ripasso");
        find(create.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Folder folder = dao.getFolderForQuestion("CGE0001", "VFP2024");
        assertEquals("Ripasso", folder.getName());
        // The checked box is stored as the folder's exclusion from simulations.
        assertTrue(folder.isExcludedFromSim());
        assertEquals("Ripasso", label.getText().toString());

        popupItem(2);
        // Item 2 takes the question out of its folder, hiding the label and leaving the DAO with
        // no folder for it.
        assertEquals(View.GONE, label.getVisibility());
        assertNull(dao.getFolderForQuestion("CGE0001", "VFP2024"));
        popupItem(1);
        // Item 1 now offers the existing folders as a list, and choosing entry 0 puts the question
        // back in Ripasso.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("Ripasso", dao.getFolderForQuestion("CGE0001", "VFP2024").getName());

        // long-press reveals: whatever the shuffled order, the right option turns green
        option("Sassari").performLongClick();
        idle();
        assertEquals(R.drawable.rectanglegreen, mark(option("Cagliari")));
        assertEquals(R.drawable.rectanglered, mark(option("Sassari")));
        assertEquals(0, mark(option("Nuoro")));
        // The long-press counts as one wrong answer, leaving the other four questions blank.
        assertCounts(0, 1, 4);
    }

    @Test
    public void aQuestionIdWithoutNumberStillOpensItsPage() throws Exception {
        // The page for an id that has no digits after its letters must still open, with the
        // attachment button hidden because its passage is empty.
        localContest(new String[]{"CGEbis", "Domanda aggiunta", ""});
        start(search("VFP2024", 2, "aggiunta"));
        click(R.id.btnAvvia);
        assertEquals(View.GONE, page().findViewById(R.id.btn_hasImg).getVisibility());
    }
}
