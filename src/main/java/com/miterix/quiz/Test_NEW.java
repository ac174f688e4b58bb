/*
 * Runs one timed, scored quiz simulation for a contest. The flow is onCreate, then onPostCreate,
 * which calls loadSubjects, which calls generateTest; then StartTest when the user presses Avvia.
 * generateTest picks question ids per topic and loads the questions into a temporary table, either
 * from the local contest database (prepareQuestions) or from a server (fetchTest). StartTest reads
 * them back and shows one per page in a ViewPager2 while a pausable countdown runs. The answers
 * and verified arrays, indexed by question position, are shared with the pages through the
 * TestHost callbacks, and a drawer keeps per-topic counts. finishTest scores everything, records
 * per-question statistics and stores the simulation in the background; stored simulations can be
 * reopened read-only or repeated.
 */
package com.miterix.quiz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.db.QuizDao;
import app.db.QuizDao2;
import app.license.LicenseManager;
import app.license.TestFragment;
import app.license.TestHost;
import app.quiz.data.PostRequests;
import app.quiz.data.QuizRepository;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.struct.Concorso;
import com.miterix.quiz.struct.Domanda;
import com.galnovia.quiz.R;

import bolts.Task;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import state.TestState;

import org.json.JSONException;
import org.json.JSONObject;

import quiz.AdBannerManager;
import quiz.AppUtils;
import quiz.PausableCountDownTimer;
import quiz.FileDownloadTask;
import quiz.QuestionNavAdapter;
import quiz.QuestionStatsItem;

import stats.StatsRepository;

import model.Materia;
import model.Simulation;
import model.StoredQuestion;


/**
 * The TestHost methods below are the activity's side of the page contract. They read and write
 * answers and verified by question position, so a page index, a strip button index and an array
 * index always refer to the same question.
 */
public class Test_NEW extends FragmentActivity implements TestHost {

    /**
     * Option index chosen for each question, or -1 for blank (generateTest fills it with -1).
     * onCreate sizes it from the contest's questionCount before any question exists; read and
     * repeat mode reallocate it to the stored test's size.
     */
    private int[] answers;
    /**
     * 1 once an answer has been scored, counted in its drawer section and recorded in statistics,
     * 0 otherwise. updateResults records only entries still at 0, so every answer is counted once
     * whether it was checked early or at the end.
     */
    private int[] verified;

    /**
     * Number of questions in the running test, and also the pager's item count. loadSettings takes
     * it from the contest; read mode, repeat mode and the wrong-answers test overwrite it.
     */
    private int questionCount;
    private int answerCount;
    private Concorso concorso;
    private ViewPager2 pager;
    private QuizDao repository;
    /**
     * Questions taken from each optional topic. The last perSet slots of a test come from the
     * optional topic picked in the spinner; 0 means no optional block.
     */
    private int perSet;
    /**
     * Points per correct, wrong and blank answer. A correctScore of 0 means the contest has no
     * custom scoring, and totalScore then stays 0.
     */
    private double correctScore;
    private double wrongScore;
    private double blankScore;
    /**
     * Final tallies, set by updateResults or startReadMode and read by storeResults when the
     * simulation is saved.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private int blankCount = 0;
    private double totalScore = 0;
    private int durationMillis;
    /**
     * Being static, the timer is shared by every instance of this activity in the process.
     * isFinished and onBackPressed treat a null timer specially, and onDestroy cancels it.
     */
    private static PausableCountDownTimer timer;
    private TextView timerText;
    private TextView infoText;
    private List<Domanda> questions;
    /**
     * Attachment URLs gathered after a server download and handed to FileDownloadTask.
     */
    private URL[] images;
    /**
     * Set only by restartTest. finishTest then skips saving, so a repeated full test does not add
     * a second stored simulation.
     */
    private boolean restarted = false;
    private TestState state = TestState.NOT_GENERATED;
    private boolean randomAnswers;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Context context = null;
    private final ArrayList<Button> questionButtons = new ArrayList<>();
    private int currentIndex = 0;
    private ImageButton nextButton, prevButton;
    private final ArrayList<String> questionIds = new ArrayList<>(); //Stringhe formattate
    private final ArrayList<String> wrongIds = new ArrayList<>(); //Stringhe formattate
    /**
     * Questions for the optional topics, held as consecutive blocks of perSet entries in
     * optionalTopics order. Only the block picked in the spinner is copied into the tmp table.
     */
    private final ArrayList<Domanda> optionalQuestions = new ArrayList<>(); //Opzionali
    private ArrayList<Materia> topics = new ArrayList<>();
    private ArrayList<Materia> optionalTopics = new ArrayList<>();
    /**
     * Spinner labels, parallel to optionalTopics so that a spinner position is also an index into
     * optionalTopics and a block index into optionalQuestions.
     */
    private String[] optionalTopicNames = null;
    /**
     * Remaining milliseconds read from the saved state. A positive value makes onPostCreate offer
     * to resume the interrupted test.
     */
    private long savedTimer = 0;
    /**
     * True while the quit dialog is up, so that onPause does not pause the timer just because a
     * dialog is showing.
     */
    private boolean quitPending = false;
    /**
     * False after a failed download. StartTest then regenerates the test instead of starting it,
     * and the Avvia button reads Riprova meanwhile.
     */
    private boolean readyToStart = true;
    /**
     * Lets the back key close a drawer opened by code or by the drawer button before it asks to
     * quit.
     */
    private boolean drawerOpening = false;
    /**
     * True while ImageDialog is open, so the pause that opening another activity causes leaves the
     * timer running.
     */
    private static boolean imageDialogShown;
    AdBannerManager adManager = null;
    /**
     * readMode and repeatMode come from the readPrev and repeatPrev intent actions, and testId
     * names the stored simulation they reopen.
     */
    private boolean readMode = false;
    private boolean repeatMode = false;
    private int testId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be applied before super.onCreate and setContentView, so that the layout
        // inflates with it.
        String theme =
                prefs.getString("theme_color", "dark");

        if (theme.equals("dark")) {
            setTheme(R.style.AppThemeNoAction);
        } else {
            setTheme(R.style.AppThemeLightNoAction);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_new);

        pager = findViewById(R.id.pager);
        // The pager keeps no pages across a recreation; Avvia builds them anew (see restoreState).
        pager.setSaveEnabled(false);

        // Every page change, whether by swipe, arrow, strip button or drawer, moves the strip
        // highlight and refreshes the statistics line.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                scrollToQuestion(position);
                showStats(position);
            }
        });

        // The repository opened here is used by every later step, including the background saving
        // tasks.
        repository = new QuizDao(this);

        repository.open();
        // When the license check fails a banner is set up in the ad layout; otherwise adManager
        // stays null, and the lifecycle methods check for that.
        if(!LicenseManager.checkLicense(context,false)){
            adManager = new AdBannerManager(this);
            adManager.setupBanner(this.getApplicationContext(), R.id.adlayout, AdSize.BANNER,"YOUR_AD_UNIT_ID");
        }

        // After a recreation only the contest and the remaining time are restored here. The
        // answers are reloaded later, if the user chooses Riprendi in onPostCreate.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            Intent i = getIntent();
            final String idConcorso = i.getStringExtra("idConcorso");
            if (i.getAction() != null && (i.getAction().equals("readPrev") || i.getAction().equals("repeatPrev"))) {
                if (i.getAction().equals("readPrev")) {
                    readMode = true;
                }

                if (i.getAction().equals("repeatPrev")) {
                    repeatMode = true;
                }

                // Both actions need idTest as a numeric string, because Integer.parseInt throws on
                // null or non-numeric text.
                testId = Integer.parseInt(i.getStringExtra("idTest"));
            }

            this.concorso = repository.getConcorso(idConcorso);

        }
        // loadSettings dereferences concorso, so it must run after the lookup above. It also sets
        // questionCount, which sizes the two arrays below.
        loadSettings();
        answers = new int[this.questionCount];
        verified = new int[this.questionCount];

        nextButton = findViewById(R.id.btnNext);
        prevButton = findViewById(R.id.btnPrev);
        // The arrows stay hidden until StartTest shows the questions.
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(view -> onNextClicked(view));
        prevButton.setOnClickListener(view -> onPrevClicked(view));
        infoText = findViewById(R.id.txtInfo);
        timerText = findViewById(R.id.txtTimer);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        // The drawer is locked closed until StartTest unlocks it, so no sections can be opened
        // before the test starts.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        drawerList.setOnItemClickListener(new drawerItemListener());
    }

    private void onNextClicked(View view){
        showNextPage();
    }

    private void onPrevClicked(View view){
        showPrevPage();
    }

    @Override
    public void showImage(String text, String urlStr){
        // The flag is set before the new activity starts so that the onPause this causes does not
        // pause the timer. onActivityResult clears it.
        imageDialogShown = true;
        Intent intent = new Intent(this, ImageDialog.class);
        intent.putExtra("idConcorso", concorso.idConcorso);
        intent.putExtra("TXTALLEGATO", text);
        intent.putExtra("IMGSRC", urlStr);
        startActivityForResult(intent, 999);
    }

    public void showNextPage() {
        // Wraps around: with 40 questions, moving on from page 39 shows page 0.
        if (pager.getAdapter() == null || pager.getCurrentItem() != pager.getAdapter().getItemCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            pager.setCurrentItem(0);
        }
    }

    public void showPrevPage() {
        // Wraps the other way: moving back from page 0 shows the last page.
        if (pager.getAdapter() == null || pager.getCurrentItem() != 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            pager.setCurrentItem((pager.getAdapter().getItemCount() - 1));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared first. On RESULT_CANCELED the onPause logic then runs with
        // imageDialogShown false, so a running timer is paused and state becomes PAUSED.
        imageDialogShown = false;
        if (resultCode == RESULT_CANCELED){
            onPause();

        }
    }

    public void openDrawer(View v){
        // The flag makes the next back press close the drawer instead of asking to quit.
        drawerOpening=true;
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void NewTest(View view) {
        startNewTest();
    }

    @Override
    public void setSelectedIndex(int i, int idx) {

        // Only the first answer to a question counts: once verified[i] is 1, later calls change
        // nothing. The section is found by walking until lastIndex, a one-based running total,
        // reaches i + 1. With sections ending at 10, 25 and 40, question 12 skips section 0 (10 <
        // 13) and lands in section 1 (25 ≥ 13).
        if (verified[i] == 0) {
            Domanda q = this.questions.get(i);
            answers[i] = idx;
            QuestionNavAdapter adapter = (QuestionNavAdapter) drawerList.getAdapter();
            int section = 0;
            while (adapter.getItem(section).lastIndex < i + 1) {
                section++;
            }
            QuestionStatsItem item = adapter.getItem(section);
            int hit = 0;

            if (q.correctIndex == answers[i]) {
                item.correct++;
                hit = 1;
                item.iconRes = R.drawable.ic_check_green_24dp;

            } else {
                item.iconRes = R.drawable.ic_wrong_red_24dp;
                item.wrong++;
            }

            // One blank moves to correct or wrong, so the section's counts still add up to its
            // size.
            item.blank--;

            Drawable img = ContextCompat.getDrawable(context, item.iconRes);
            int size = (int) AppUtils.dpToPx(this, 14);
            img.setBounds(0, 0, size, size);
            questionButtons.get(i).setCompoundDrawables(null, null, null, img);
            // Setting the same adapter again makes the drawer list redraw with the changed counts
            // and icon.
            drawerList.setAdapter(adapter);
            verified[i] = 1;
            // Here recordAnswer runs on the calling thread. updateResults passes its calls to
            // Task.callInBackground instead.
            recordAnswer(i, hit);
        }
    }

    @Override
    public int getAnswerIndex(int i) {
        return answers[i];
    }

    @Override
    public void initAnswer(int i, int idx) {
    }

    @Override
    public void setAnswerIndex(int i, int idx) {
        // The answer is stored without scoring, and verified stays 0, so updateResults scores it
        // when the test ends. The strip button shows a pending icon, or the blank icon for -1.
        answers[i] = idx;
        if (idx == -1) {
            questionButtons.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
        } else {
            Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_pending_yellow_24dp);
            int size = (int) AppUtils.dpToPx(this, 14);
            img.setBounds(0, 0, size, size);
            questionButtons.get(i).setCompoundDrawables(null, null, null, img);
        }
    }

    @Override
    public int getSelectedIndex(int i) {
        return 0;
    }

    @Override
    public int getStatus(int i) {
        // 1 once the question has been scored, otherwise 0; see verified.
        return verified[i];
    }

    @Override
    public void markAnswer(int i, int idx) {

    }

    @Override
    public JSONObject getConfig() {
        // Pages read readingMode and whether options are shuffled from this object. A
        // JSONException is only logged, so the object may come back with fewer keys.
        JSONObject obj = new JSONObject();
        try {
            obj.put("readingMode", "Simulazione");
            obj.put("alternative_random", this.randomAnswers);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public int getMode() {
        return -1;
    }

    public void PausaRiprendiTest(View view) {

        // Any IllegalStateException from pause is only logged. The state still becomes PAUSED and
        // the dialog still opens; its Riprendi button resumes the timer.
        try {
            timer.pause();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        state = TestState.PAUSED;


        showPauseDialog();
    }

    public void ResetTest(View v) {
        Button btnReset = findViewById(R.id.btnReset);


        PopupMenu popup = new PopupMenu(this, btnReset);
        Menu menu = popup.getMenu();
        // Add menu items
        menu.add(0, 1, 0, "Solo domande errate");
        menu.add(0, 2, 1, "Test completo");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    startWrongAnswersTest();
                }
                if (item.getItemId() == 2) {
                    restartTest();
                }
                return true;
            }
        });

        popup.show();

    }

    public void StartTest(View view) {
        // After a failed download, the same button retries instead of starting. A restarted test
        // reloads its current id list; otherwise topics come back from the tmp tables
        // (loadSubjects(false)) and the test is generated again.
        if (!readyToStart) {
            ((Button) findViewById(R.id.btnAvvia)).setText(R.string.btn_avvia);
            readyToStart = true;

            if (state == TestState.RESTARTED) {
                reloadTest();
            } else {
                repository.clearTmpDomande();
                loadSubjects(false);
            }

        } else {

            // Skipped for RESTARTED tests. A full restart keeps the tmp table that already holds
            // the chosen block, and a wrong-answers test has perSet 0. In read, repeat and resume
            // paths optionalTopics is still the empty list, so nothing is copied there either.
            if (optionalTopics.size() > 0 && state != TestState.RESTARTED) {
                Spinner spinner = findViewById(R.id.spinner1);

                for (int i = 0; i < perSet; i++) {
                    // Each optional topic owns a block of perSet entries in optionalQuestions. Spinner
                    // position 2 with perSet 5 copies entries 10–14.
                    int offset = perSet * spinner.getSelectedItemPosition();
                    repository.insertTmpDomanda(optionalQuestions.get(offset + i), concorso.idConcorso);
                }


                QuestionNavAdapter adapter = (QuestionNavAdapter) drawerList.getAdapter();
                int index = spinner.getSelectedItemPosition();
                // The optional section is appended last, with lastIndex equal to questionCount,
                // since its block takes the final perSet slots.
                adapter.addSection(new QuestionStatsItem(optionalTopics.get(index).name, optionalTopics.get(index).test, 0, 0, optionalTopics.get(index).test, questionCount));
                drawerList.setAdapter(adapter);
                findViewById(R.id.txtInfo1).setVisibility(View.GONE);
                findViewById(R.id.spinner1).setVisibility(View.GONE);

            }

            // Questions are read back from the tmp table in stored order. The pager, answers and
            // strip buttons all index into this list, so its size must equal questionCount.
            this.questions = repository.getTmpDomande();

            nextButton.setVisibility(View.VISIBLE);
            findViewById(R.id.btnPrev).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAvvia).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtInfo).setVisibility(View.GONE);
            findViewById(R.id.layPauSto).setVisibility(View.VISIBLE);
            findViewById(R.id.relativescroll).setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setFocusableInTouchMode(true);

            // In read mode the timer stays cancelled and state stays TERMINATED, as startReadMode
            // set them.
            if (!readMode) {
                timer.resume();
                state = TestState.RUNNING;
            }
            currentIndex = 0;
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, concorso.idConcorso);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Simulazione");
            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
            mFirebaseAnalytics.logEvent("Concorso", bundle);

            // A new adapter each time, so that the pages are built from the questions list just
            // read.
            QuestionPagerAdapter adapter = new QuestionPagerAdapter(this);
            pager.setAdapter(adapter);
        }
    }

    public void StopTest(View view) {

        // The ad layout is always inflated and used as the dialog body. An ad is loaded into it
        // only when the license check fails, and it is destroyed when the dialog is dismissed
        // either way.
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View adView = inflater.inflate(R.layout.admob, null);
        if(!LicenseManager.checkLicense(context, false)) {
            final AdView adview = adView.findViewById(R.id.adView);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adview.loadAd(adBuilder.build());
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only Termina acts. It stops the countdown and ends the test; the negative
                    // button just closes the dialog.
                    case DialogInterface.BUTTON_POSITIVE:

                        timer.cancel();
                        timerText.setText(R.string.txt_timerEnd);

                        finishTest();

                        break;
                }

            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_stop)
                .setPositiveButton(R.string.btn_termina, dialogClickListener)
                .setView(adView)
                .setNegativeButton(android.R.string.no, dialogClickListener)
                .setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdView ad = adView.findViewById(R.id.adView);
                ad.destroy();
            }
        });
        dialog.show();
    }




    @Override
    public boolean isFinished() {
        // A null timer counts as finished, as before any test has been generated.
        return timer == null || timer.isFinished();
    }

    public void restoreState(Bundle savedInstanceState) {
        // Only the contest id and the remaining time are read here. The answer arrays stay in the
        // bundle until the Riprendi handler in onPostCreate reads them.
        concorso = repository.getConcorso(savedInstanceState.getString("idconcorso"));
        savedTimer = savedInstanceState.getLong("timer");
        // The pages the fragment manager brought back are dropped: built before Riprendi, with no
        // saved answers and no running timer, they would show the answer key.
        for (Fragment page : getSupportFragmentManager().getFragments())
            getSupportFragmentManager().beginTransaction().remove(page).commitNow();
    }

    private void startNewTest() {

        // Starts over on the topics already loaded. loadSettings runs again to bring back the
        // contest's count, duration and perSet, which a wrong-answers test may have changed.
        resetLayout();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        state = TestState.NOT_GENERATED;
        restarted = false;
        loadSettings();


        generateTest();
    }

    private void generateTest() {
        // Within this method, questionCount is this per-topic array, which hides the field of the
        // same name. The field is reached only as this.questionCount.
        int[] questionCount = new int[topics.size()];
        int[] topicCount = new int[topics.size()];


        // The arrays keep their current length here; only read and repeat mode reallocate them.
        Arrays.fill(answers, -1);
        Arrays.fill(verified, 0);
        images = null;
        questionIds.clear();
        optionalQuestions.clear();
        questionButtons.clear();
        repository.clearTmpDomande();
        findViewById(R.id.relativescroll).setVisibility(View.INVISIBLE);


        // Sections are added only for non-optional topics, and each lastIndex is the running total
        // of questions. Topics asking 10 and 15 questions give lastIndex 10 and 25.
        QuestionNavAdapter adapter = new QuestionNavAdapter(this);

        int count = 0;
        for (int i = 0; i < topics.size(); ++i) {

            String topicCode = topics.get(i).id;

            // Number of stored answers for the topic. Compared with numDomande, it decides which
            // of the two selection paths below is used.
            int max = repository.countAnswers(concorso.idConcorso, topicCode);

            questionCount[i] = topics.get(i).test;
            topicCount[i] = topics.get(i).numDomande;
            // When hasEsatte is 0 and the topic's totalQuestions differs from countAnswers, ids
            // come straight from getRandomAnswerIds. Otherwise they are built from question
            // numbers below.
            if (concorso.hasEsatte == 0 && topics.get(i).numDomande != max) {

                List<String> ids = repository.getRandomAnswerIds(concorso.idConcorso, topicCode, 0, topics.get(i).test, true);
                questionIds.addAll(ids);
                count += questionCount[i];
                if (topics.get(i).optional == 0)
                    adapter.addSection(new QuestionStatsItem(topics.get(i).name, topics.get(i).test, 0, 0, topics.get(i).test, count));
            } else {

                int interval = topics.get(i).numCollegate;
                int totalQuestions = topicCount[i];

                int toAdd = questionCount[i];
                List<Integer> numbers = new ArrayList<>();
                int step = (interval > 0) ? interval : 1;

                // Candidate numbers are one-based and step by the interval. With 20 questions and
                // interval 5 they are 1, 6, 11 and 16; with no interval, every number from 1 to
                // 20.
                for (int j = 0; j < totalQuestions; j = j + step) {
                    numbers.add(j + 1);
                }
                // k counts passes of the loop below. Every pass after the first replaces the pool
                // with getAnsweredQuestionNumbers(..., k). Once k passes maxSim, the pool becomes
                // the excluded numbers instead.
                int k = 0;
                int maxSim = 0;
                // With statistics sync off, numbers returned for k = 0 are dropped from the first
                // pool and maxSim is read. With sync on, maxSim stays 0, so from the second pass
                // onward the pool is the excluded numbers.
                if (!StatsRepository.Companion.getInstance().isSyncEnabled(context)) {
                    numbers.removeAll(repository.getAnsweredQuestionNumbers(concorso.idConcorso, topicCode, k));
                    maxSim = repository.getMaxSim(concorso.idConcorso, topicCode);
                }
                // A pass with an empty pool adds nothing and only raises k. The loop ends once
                // enough numbers have been drawn across passes.
                while (toAdd > 0) {
                    if (k > 0) {

                        numbers.clear();
                        numbers = repository.getAnsweredQuestionNumbers(concorso.idConcorso, topicCode, k);

                    }
                    List<String> excludedIds = repository.getExcludedQuestionIds(concorso.idConcorso, topicCode);
                    List<Integer> excludedNumbers = new ArrayList<Integer>();
                    for (String str : excludedIds) {
                        // Characters 3 to 6 of each excluded id are read as the question number,
                        // so an id like ABC0012 gives 12.
                        excludedNumbers.add(Integer.parseInt(str.substring(3, 7)));

                    }

                    // Up to pass maxSim, excluded numbers are removed from the pool; after that
                    // they are the only pool.
                    if (k <= maxSim) {
                        numbers.removeAll(excludedNumbers);
                    } else {
                        numbers.clear();
                        numbers.addAll(excludedNumbers);
                    }

                    int numQ = 0;
                    if (numbers.size() > 0) {

                        // With an interval, one random start is drawn and a consecutive run is
                        // taken from it. numQ is the smaller of toAdd and the pool size, so a
                        // one-number pool still adds its run. For example, start 7 and numQ 3 give
                        // numbers 7, 8, 9.
                        if (interval > 0) {

                            String prefix = topics.get(i).id;
                            int index = (new Random()).nextInt(numbers.size());
                            int element = numbers.get(index);
                            if (numbers.size() > toAdd)
                                numQ = toAdd;
                            else numQ = numbers.size();
                            numbers.remove(index);
                            // A start too near the end moves back, so the run stays inside the
                            // topic's totalQuestions.
                            element = Math.min(element, totalQuestions - numQ + 1);
                            int f = 0;
                            while (f < numQ) {
                                // The id is the topic id followed by a four-digit, zero-padded
                                // number in quotes, so prefix ABC with number 7 gives "ABC0007".
                                String formattedId = String.format("\"%s%04d\"", prefix, element + f);
                                questionIds.add(formattedId);
                                --toAdd;
                                f++;
                            }

                        } else {


                            // Without an interval, numQ distinct numbers are drawn at random. Each
                            // pick is removed from the pool, so none repeats within a pass.
                            if (numbers.size() > toAdd)
                                numQ = toAdd;
                            else numQ = numbers.size();
                            int f = 0;
                            while (f < numQ) {
                                String prefix = topics.get(i).id;
                                int index = (new Random()).nextInt(numbers.size());
                                int element = numbers.get(index);
                                String formattedId = String.format("\"%s%04d\"", prefix, element);
                                questionIds.add(formattedId);
                                numbers.remove(index);
                                --toAdd;
                                f++;
                            }
                        }
                    }
                    k++;
                }

                count += questionCount[i];
                if (topics.get(i).optional == 0)
                    adapter.addSection(new QuestionStatsItem(topics.get(i).name, topics.get(i).test, 0, 0, topics.get(i).test, count));

            }
        }


        drawerList.setAdapter(adapter);
        infoText.setText(R.string.txt_generato);


        // The timer gets the full duration but does not count yet; StartTest starts it with
        // resume.
        timer = this.createTimer(this.durationMillis);
        createQuestionButtons(this.questionCount);
        // The tmp table is cleared once more so that only the questions loaded next are in it.
        repository.clearTmpDomande();


        // Questions come from the server when the contest is not downloaded or the license check
        // fails. The list's toString without its brackets gives the quoted ids separated by
        // commas. fetchTest returns at once, so state below becomes GENERATED before the questions
        // arrive.
        if (!repository.isDownloaded(concorso.idConcorso) || !LicenseManager.checkLicense(context,false)) {
            String request = questionIds.toString();
            fetchTest(request.substring(1, (request.length() - 1)));
        } else {
            try {
                prepareQuestions(questionIds);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

        // The spinner lets the user pick which optional topic fills the last perSet slots;
        // StartTest reads its position.
        if (optionalTopics.size() > 0) {
            findViewById(R.id.spinner1).setVisibility(View.VISIBLE);
            findViewById(R.id.txtInfo1).setVisibility(View.VISIBLE);
            Spinner spinner = findViewById(R.id.spinner1);
            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, optionalTopicNames);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            spinner.setAdapter(spinnerArrayAdapter);

        } else {
            findViewById(R.id.spinner1).setVisibility(View.GONE);
            findViewById(R.id.txtInfo1).setVisibility(View.GONE);
        }
        state = TestState.GENERATED;
    }

    private void startReadMode(int testId) {
        correctCount = 0;
        wrongCount = 0;
        List<StoredQuestion> sQuestions = repository.getStoredQuestions(testId);
        repository.clearTmpDomande();
        QuestionNavAdapter adapter = new QuestionNavAdapter(context);
        // The stored test sets the size: a "wrong answers only" run is smaller than the contest's.
        questionCount = sQuestions.size();
        // Every stored answer is restored with verified set to 1, so nothing is recorded again and
        // updateResults never rescans it.
        answers = new int[questionCount];
        verified = new int[questionCount];

        createQuestionButtons(sQuestions.size());

        String topicName = null;
        String topicCode = null;
        int right = 0;
        int wrong = 0;
        int num = 0;
        int n = 0;

        for (int i = 0; i < sQuestions.size(); i++) {
            StoredQuestion sq = sQuestions.get(i);
            repository.insertTmpDomanda(sq.getQuestion(), concorso.idConcorso);
            String question = String.format("\"%s\"", sq.getQuestion().questionId);
            questionIds.add(question);
            answers[i] = sq.getAnswer();
            verified[i] = 1;

                // Sections follow runs of consecutive questions with the same topic code, and a
                // section closes when the code changes. For topics A, A, B, section A closes at i
                // = 2 with n = 2 and lastIndex 2.
                if (topicCode == null || sq.getQuestion().topicCode.equals(topicCode)) {
                    n++;
                    if (topicCode == null) {
                        topicCode = sq.getQuestion().topicCode;
                        topicName = sq.getQuestion().topic;
                    }
                    num = i;

                } else {

                    adapter.addSection(new QuestionStatsItem(topicName, n, right, wrong, n - wrong - right, i));
                    topicCode = sq.getQuestion().topicCode;
                    topicName = sq.getQuestion().topic;
                    n = 1;
                    num = i;
                    right = 0;
                    wrong = 0;
                }


            // A negative stored answer means the question was left blank.
            if (sq.getAnswer() >= 0) {

                int resId = R.drawable.btn_blank;

                if (sq.getAnswer() == sq.getQuestion().correctIndex) {
                    correctCount++;
                    right++;
                    resId = R.drawable.ic_check_green_24dp;
                } else {
                    wrongCount++;
                    wrong++;
                    resId = R.drawable.ic_wrong_red_24dp;
                }
                Drawable img = ContextCompat.getDrawable(context, resId);
                int size = (int) AppUtils.dpToPx(this, 14);

                img.setBounds(0, 0, size, size);
                questionButtons.get(i).setCompoundDrawables(null, null, null, img);

            } else {
                questionButtons.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
            }


        }
        // The last run closes here, with lastIndex one past its final position.
        adapter.addSection(new QuestionStatsItem(topicName, n, right, wrong, n - wrong - right, num + 1));
        drawerList.setAdapter(adapter);
        state = TestState.TERMINATED;
        // Blanks are whatever is neither right nor wrong: 40 stored, 28 right, 7 wrong gives 5
        // blank.
        this.blankCount = questionIds.size() - this.correctCount - this.wrongCount;


        if (correctScore > 0) {
            this.totalScore = (this.correctCount * this.correctScore) + (this.wrongCount * this.wrongScore) + (this.blankCount * this.blankScore);
        }
        // Created and cancelled at once, so StartTest and showStats have a timer object while no
        // countdown runs.
        timer = createTimer(0);
        timer.cancel();

        timerText.setText(R.string.txt_timerEnd);
        // readyToStart true sends StartTest down its start path, which shows the pages without
        // starting the timer because readMode is set.
        readyToStart = true;
        StartTest(null);
        showStats(0);
        // Both the pause/stop bar and the results bar are hidden, since a stored test can neither
        // be paused nor rescored.
        findViewById(R.id.layPauSto).setVisibility(View.INVISIBLE);
        findViewById(R.id.layRisGen).setVisibility(View.INVISIBLE);

    }

    private void startRepeatMode(int testId) {


        Arrays.fill(answers, -1);
        Arrays.fill(verified, 0);

        images = null;
        questionIds.clear();
        optionalQuestions.clear();
        questionButtons.clear();

        List<StoredQuestion> sQuestions = repository.getStoredQuestions(testId);
        // The stored questions keep their stored option order: shuffleAnswers is not called in
        // this path.
        repository.clearTmpDomande();
        // The stored test sets the size, as in startReadMode.
        questionCount = sQuestions.size();
        answers = new int[questionCount];
        verified = new int[questionCount];
        // Every answer starts blank and unverified, so the repeat is scored and recorded like a
        // new test. restarted stays false, so it is saved as well.
        Arrays.fill(answers, -1);


        QuestionNavAdapter adapter = new QuestionNavAdapter(context);

        String topicName = null;
        String topicCode = null;

        int num = 0;
        int n = 0;

        for (int i = 0; i < sQuestions.size(); i++) {
            StoredQuestion sq = sQuestions.get(i);

            repository.insertTmpDomanda(sq.getQuestion(), concorso.idConcorso);
            String question = String.format("\"%s\"", sq.getQuestion().questionId);
            questionIds.add(question);

            if (topicCode == null || sq.getQuestion().topicCode.equals(topicCode)) {
                n++;
                if (topicCode == null) {
                    topicCode = sq.getQuestion().topicCode;
                    topicName = sq.getQuestion().topic;
                }
                num = i;

            } else {

                // Same run-by-topic sections as read mode, but with all questions blank.
                adapter.addSection(new QuestionStatsItem(topicName, n, 0, 0, n, i));
                topicCode = sq.getQuestion().topicCode;
                topicName = sq.getQuestion().topic;
                n = 1;
                num = i;

            }

        }
        adapter.addSection(new QuestionStatsItem(topicName, n, 0, 0, n, num + 1));
        drawerList.setAdapter(adapter);
        this.state = TestState.GENERATED;
        // A fresh full-length timer waits for StartTest, which runs once the user presses Avvia.
        this.timer = createTimer(this.durationMillis);

        this.createQuestionButtons(this.questionCount);
        this.totalScore = 0;
        this.correctCount = 0;
        this.wrongCount = 0;
        this.blankCount = questionIds.size();
    }

    private class QuestionPagerAdapter extends FragmentStateAdapter {
        public QuestionPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            // The count comes from the questionCount field, not from questions.size(), so the two
            // must agree or createFragment fails on a missing position.
            return Test_NEW.this.questionCount;
        }

        @Override
        public Fragment createFragment(int position) {

            return TestFragment.newInstance(Test_NEW.this.questions.get(position), Test_NEW.this.concorso, position, Test_NEW.this.questionCount);
        }
    }

    private class drawerItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            QuestionNavAdapter adapter = (QuestionNavAdapter) drawerList.getAdapter();
            // The first page of a section is lastIndex minus its count: lastIndex 25 with count 15
            // opens page 10.
            int index = adapter.getItem(position).lastIndex;
            int n = adapter.getItem(position).count;
            pager.setCurrentItem(index - n);
            drawerLayout.closeDrawer(drawerList);
            drawerOpening = false;
        }
    }

    private PausableCountDownTimer createTimer(int millis) {
        // Ticks every 1000 ms. onFinish ends the test exactly as Termina does, except for the text
        // shown.
        return new PausableCountDownTimer(millis, 1000) {
            public void onFinish() {
                timerText.setText(R.string.txt_timerOver);
                finishTest();

            }

            @Override
            public void onTick(long millisUntilFinished) {
                // 3,725,000 ms left gives 3725 s, which shows as 1 h, 2 min and 5 s.
                long seconds = millisUntilFinished / 1000;
                timerText.setText(String.format(getString(R.string.txt_timer), seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
            }
        };
    }

    private void finishTest() {
        findViewById(R.id.layPauSto).setVisibility(View.INVISIBLE);
        findViewById(R.id.layRisGen).setVisibility(View.VISIBLE);

        // Scoring must come before saving, because storeResults reads the counts that
        // updateResults sets.
        updateResults();
        currentIndex = 0;
        // Giving the pager its own adapter again makes it lay its pages out anew, so they can show
        // the finished state.
        pager.setAdapter(pager.getAdapter());

        state = TestState.TERMINATED;
        showTimeUpDialog();
        if (!restarted) {
            // Saving runs off the main thread. Only the restartTest path sets restarted, so a
            // wrong-answers test is still saved.
            Task.callInBackground(this::saveResultsTask);
        }

    }

    private Object saveResultsTask() {
        saveResults();
        return null;
    }

    private void updateResults() {
        wrongIds.clear();
        QuestionNavAdapter navAdapter = (QuestionNavAdapter) drawerList.getAdapter();
        QuestionStatsItem item = navAdapter.getItem(0);
        String sectionTitle = item.title;
        int section = 0;
        int right = 0;
        int wrong = 0;
        int blank = 0;

        // Sections are matched by walking the questions in order. The section moves on whenever a
        // question's trimmed topic differs from the current section title, so the questions must
        // be grouped by topic in drawer order.
        for (int i = 0; i < questions.size(); i++) {
            Domanda q = questions.get(i);

            String topicName = "";

            try {
                topicName = q.topic;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (sectionTitle.trim().equals(topicName.trim())) {

            } else {
                section++;
                // These breadcrumbs are logged before getItem, so they accompany any crash report
                // raised by that call.
                FirebaseCrashlytics.getInstance().log("p: " + section);
                FirebaseCrashlytics.getInstance().log("Dom id: " + q.questionId);
                FirebaseCrashlytics.getInstance().log("cid: " + concorso.idConcorso);
                item = navAdapter.getItem(section);
                sectionTitle = item.title;
            }

            if (answers[i] == -1) {
                blank++;
                questionButtons.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
                item.iconRes = 0;
            } else {
                int hit = 0;
                if (q.correctIndex == answers[i]) {
                    right++;
                    item.iconRes = R.drawable.ic_check_green_24dp;
                    hit = 1;

                } else {
                    wrong++;
                    item.iconRes = R.drawable.ic_wrong_red_24dp;
                    // Wrong ids are kept in the same quoted form as questionIds, ready for
                    // startWrongAnswersTest to reuse.
                    wrongIds.add("\"" + q.questionId + "\"");
                }

                Drawable img = ContextCompat.getDrawable(context, item.iconRes);
                int size = (int) AppUtils.dpToPx(this, 14);
                img.setBounds(0, 0, size, size);
                questionButtons.get(i).setCompoundDrawables(null, null, null, img);

                // Answers already verified in setSelectedIndex were counted and recorded then.
                // Only the rest are recorded here, each in its own background task, and only the
                // rest are added to the section counts.
                if (verified[i] == 0) {
                    int finalHit = hit;
                    int finalI = i;
                    Task.callInBackground(() -> recordAnswerTask(finalI, finalHit));
                    if (hit == 1) {
                        item.correct++;
                    } else {
                        item.wrong++;
                    }
                    item.blank--;
                }
            }
        }
        boolean custom = correctScore != 0;
        // With 30 right, 5 wrong and 5 blank, at 1, −0.25 and 0 points, the total is 30 − 1.25 =
        // 28.75.
        navAdapter.updateTotals(right, wrong, blank, custom, (right * correctScore) + (blank * blankScore) + (wrong * wrongScore));
        correctCount = right;
        wrongCount = wrong;
        blankCount = blank;
        totalScore = correctScore == 0 ? 0.0d : (right * correctScore) + (blank * blankScore) + (wrong * wrongScore);


        drawerList.setAdapter(navAdapter);
    }

    private Object recordAnswerTask(int i, int hit) {
        recordAnswer(i, hit);
        return null;
    }

    private void recordAnswer(int i, int hit) {
        // The stat.excludetest preference turns off all per-question statistics. Otherwise stats
        // holds three counters for the question: correct answers first, attempts second.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("stat.excludetest", false)) {

            String idDomanda = questions.get(i).questionId;
            String topicCode = questions.get(i).topicCode;
            List<Integer> stats = repository.getStatCounts(concorso.idConcorso, idDomanda);
            float perc;
            float oldPerc = -1;
            boolean first = false;
            // The first answer to a question sets perc to 0 or 100 and leaves oldPerc at −1.
            // Otherwise perc is the new hit rate: counters 3 of 4, then a hit, give 80, with
            // oldPerc 75.
            if (stats.size() == 0) {
                first = true;
                stats.add(hit);
                stats.add(1);
                stats.add(1);
                perc = hit * 100;
            } else {
                perc = (((float) stats.get(0) + hit) / ((float) stats.get(1) + 1)) * 100;

                oldPerc = (float) stats.get(0) / stats.get(1) * 100;

                stats.set(0, stats.get(0) + hit);
                stats.set(1, stats.get(1) + 1);
                stats.set(2, stats.get(2) + 1);
            }
            // The next question number is read before this answer is written.
            int nextNumber = repository.getNextQuestionNumber(concorso.idConcorso, topicCode);
            // Only a signed-in user with sync on sends the answer remotely. total is the topic's
            // numDomande, or 0 when the topic is not in topics.
            if(FirebaseAuth.getInstance().getCurrentUser() != null && SecurePrefs.Companion.getPreferences(context).getBoolean("sync_enabled", false)){
                int total = 0;
                for (Materia m : this.topics){
                    if(m.id.equals(topicCode)) {
                        total = m.numDomande;
                        break;
                    }
                }
                StatsRepository.Companion.getInstance().recordAnswer(concorso.idConcorso, topicCode, idDomanda, hit, 1,1,total);
            }
            // The topic's count is read before the insert, so a question answered for the first
            // time adds one to it.
            int old = repository.countStatDom(concorso.idConcorso, topicCode);


            repository.insertStatDom(concorso.idConcorso, topicCode, idDomanda, stats.get(0), stats.get(1), stats.get(2));
            repository.insertStatMat(concorso.idConcorso, topicCode, nextNumber, old + (first ? 1 : 0));
            Materia topicStats = repository.getStatMat(concorso.idConcorso, topicCode);

            // A question whose rate changed moves between bands: 99 and up, 90–99, 70–90, 50–70,
            // 30–50, below 30. From 75 to 80 it leaves and re-enters the 70–90 band, so that count
            // ends unchanged. Decrements never go below 0.
            if (perc != oldPerc) {
                if (perc >= 99) {
                    topicStats.excellent++;
                }
                if (perc >= 90 && perc < 99) {
                    topicStats.optimal++;
                }
                if (perc >= 70 && perc < 90) {
                    topicStats.good++;
                }
                if (perc >= 50 && perc < 70) {
                    topicStats.sufficient++;
                }
                if (perc >= 30 && perc < 50) {
                    topicStats.mediocre++;
                }
                if (perc < 30) {
                    topicStats.insufficient++;
                }

                // A question with no earlier rate leaves negativeTotal instead of an earlier band.
                if (oldPerc != -1) {

                    if (oldPerc >= 99) {
                        topicStats.excellent = topicStats.excellent > 0 ? topicStats.excellent - 1 : 0;
                    }
                    if (oldPerc >= 90 && oldPerc < 99) {
                        topicStats.optimal = topicStats.optimal > 0 ? topicStats.optimal - 1 : 0;
                    }
                    if (oldPerc >= 70 && oldPerc < 90) {
                        topicStats.good = topicStats.good > 0 ? topicStats.good - 1 : 0;
                    }
                    if (oldPerc >= 50 && oldPerc < 70) {
                        topicStats.sufficient = topicStats.sufficient > 0 ? topicStats.sufficient - 1 : 0;
                    }
                    if (oldPerc >= 30 && oldPerc < 50) {
                        topicStats.mediocre = topicStats.mediocre > 0 ? topicStats.mediocre - 1 : 0;
                    }
                    if (oldPerc < 30) {
                        topicStats.insufficient = topicStats.insufficient > 0 ? topicStats.insufficient - 1 : 0;
                    }
                } else {
                    topicStats.negativeTotal = topicStats.negativeTotal > 0 ? topicStats.negativeTotal - 1 : 0;
                }
            }
            repository.saveMateriaStats(concorso.idConcorso, topicCode, topicStats);
        }
    }

    private void saveResults() {

        // Runs on a background thread from finishTest. Without a license nothing is stored.
        if (!LicenseManager.checkLicense(context, false)) return;
        storeResults();
    }

    /** The saving behind the license check: the simulation, its questions, at most 10 kept. */
    private void storeResults() {
            Simulation sim = repository.insertSimulation(concorso.idConcorso, this.correctCount, this.wrongCount, this.blankCount, totalScore);
            // A null simulation means nothing was inserted, and then no questions are stored for
            // it.
            if (sim != null) {
                for (int i = 0; i < this.questions.size(); i++) {
                    Domanda q = this.questions.get(i);
                    int answer = -1;
                    // A position beyond the answers array is stored as blank (−1), and the sizes
                    // are reported.
                    if (i < answers.length) {
                        answer = answers[i];
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Risposte size:" + answers.length + " - i:" + i));
                    }
                    StoredQuestion sq = new StoredQuestion(q, answer, i, sim.getTestId(), sim.getConcorsoId());
                    repository.insertStoredDomanda(sq);
                }
            }

            // Only one simulation is deleted per save, once the count goes above 10.
            if (repository.countSimulations(concorso.idConcorso) > 10) {
                repository.deleteLastSimulation(concorso.idConcorso);
            }
    }

    private void scrollToQuestion(int index) {
        int count = this.questionCount;
        questionButtons.get(currentIndex).setPressed(false);
        // The position is reduced into range, so −1 with 40 questions becomes 39.
        currentIndex = (index % count + count) % count;

        if (currentIndex == count - 1 && index > 0) {
            Toast.makeText(this, R.string.txt_testOver, Toast.LENGTH_LONG).show();
        }
        Button btnToScroll = questionButtons.get(currentIndex);
        btnToScroll.setPressed(true);
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int btnLeft = btnToScroll.getLeft();
        int btnRight = btnToScroll.getRight();
        int btnWidth = btnToScroll.getWidth();
        View scrollView = findViewById(R.id.hScroll);
        // A button from 1000 to 1100 px, 100 px wide, on a 1080 px display gives scrollX 1050 −
        // 490 = 560.
        int scrollX = (btnLeft + btnRight) / 2 - (displayWidth - btnWidth) / 2;
        scrollView.scrollTo(scrollX, 0);
    }

    private void createQuestionButtons(int toAdd) {
        LinearLayout ll = findViewById(R.id.lin);
        // Buttons are appended to questionButtons, so callers clear that list first to keep button
        // i at list index i.
        ll.removeAllViews();
        for (int i = 0; i < toAdd; ++i) {

            Button btn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            btn.setText(String.valueOf(i + 1));
            btn.setTextSize(10);
            // The tag holds the zero-based index that the touch handler turns back into a page.
            btn.setTag(i);
            questionButtons.add(btn);
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Down is consumed so that the up event arrives; only up switches the page.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        pager.setCurrentItem(Integer.parseInt(view.getTag().toString()));

                        view.setPressed(true);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
            ll.addView(btn, i);

        }
    }

    /**
     * Not cancelable, so leaving the pause goes through Riprendi, which resumes the timer and sets
     * RUNNING.
     */
    private void showPauseDialog() {

        final View adView;
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adView = inflater.inflate(R.layout.admob, null);
        if(!LicenseManager.checkLicense(context,false)) {
            final AdView adview = adView.findViewById(R.id.adView);
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adview.loadAd(adBuilder.build());
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        timer.resume();
                        state = TestState.RUNNING;
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(adView)
                .setTitle(R.string.title_pausa)
                .setPositiveButton(R.string.btn_riprendi, dialogClickListener)
                .setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdView ad = adView.findViewById(R.id.adView);
                ad.destroy();
            }
        });
        dialog.show();
    }

    /**
     * onBackPressed sets quitPending before this dialog opens. Esci closes the activity, and the
     * negative button clears the flag so onPause pauses the timer again.
     */
    private void showQuitDialog() {

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View adView = inflater.inflate(R.layout.admob, null);

        if(!LicenseManager.checkLicense(context,false)) {
            final AdView adview = adView.findViewById(R.id.adView);
            AdRequest.Builder adBuilder = new AdRequest.Builder();

            adview.loadAd(adBuilder.build());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_quit);
        builder.setView(adView);
        builder.setPositiveButton(R.string.btn_esci, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                quitPending = false;
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdView ad = adView.findViewById(R.id.adView);
                ad.destroy();
            }
        });
        dialog.show();
    }

    private void showTimeUpDialog() {

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View adView = inflater.inflate(R.layout.admob, null);
        if(!LicenseManager.checkLicense(context,false)) {
            final AdView adview = adView.findViewById(R.id.adView);
            AdRequest.Builder adBuilder = new AdRequest.Builder();

            adview.loadAd(adBuilder.build());
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both Vedi risultati and any other dismissal open the drawer, where the section
                // results are shown.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    drawerOpening = true;
                }

            }
        };


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(adView)
                .setTitle(R.string.txt_timerEnd)
                .setPositiveButton(R.string.btn_vediris, dialogClickListener)
                .setCancelable(true);


        Dialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdView ad = adView.findViewById(R.id.adView);
                ad.destroy();
                drawerLayout.openDrawer(Gravity.LEFT);
                drawerOpening = true;

            }
        });

        dialog.show();

    }

    private void startWrongAnswersTest() {
        if (wrongIds.size() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Complimenti!!")
                    .setMessage("Non ci sono domande risposte in modo errato.")
                    .setNegativeButton("Ok", null)
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();


        } else {

            resetLayout();
            readyToStart = true;
            // The old count is kept to scale the duration per question below.
            int oldCount = this.questionCount;
            this.questionCount = wrongIds.size();
            // With perSet 0, prepareQuestions puts every id into the tmp table and none into
            // optionalQuestions.
            perSet = 0;
            Arrays.fill(answers, -1);
            Arrays.fill(verified, 0);
            this.images = null;

            questionIds.clear();
            questionIds.addAll(wrongIds);
            optionalQuestions.clear();
            questionButtons.clear();

            QuestionNavAdapter adapter = new QuestionNavAdapter(this);
            QuestionNavAdapter oldAdapter = (QuestionNavAdapter) drawerList.getAdapter();
            int total = 0;
            // Starting at 1 leaves out the adapter's first item. Sections with wrong answers are
            // reused in place, with their size set to the wrong count and lastIndex made
            // cumulative, so 3 and 2 wrong give lastIndex 3 and 5.
            for (int i = 1; i < oldAdapter.getCount(); i++) {
                QuestionStatsItem item = oldAdapter.getItem(i);
                if (item.wrong > 0) {
                    item.count = item.wrong;
                    item.correct = 0;
                    item.blank = 0;
                    item.wrong = 0;
                    total += item.count;
                    item.lastIndex = total;
                    adapter.add(item);
                }
            }

            drawerList.setAdapter(adapter);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setFocusableInTouchMode(false);


            infoText.setText(R.string.txt_generato);

            // Time scales per question with integer division: 3,600,000 ms for 40 questions is
            // 90,000 each, so 6 wrong answers get 540,000 ms.
            durationMillis = (durationMillis / oldCount) * questionCount;

            timer = this.createTimer(this.durationMillis);

            this.createQuestionButtons(this.questionCount);


            // reloadTest loads the wrong ids into the tmp table. state then becomes RESTARTED, so
            // StartTest copies no optional block.
            reloadTest();
            findViewById(R.id.spinner1).setVisibility(View.GONE);
            findViewById(R.id.txtInfo1).setVisibility(View.GONE);
            state = TestState.RESTARTED;
        }
    }

    private void restartTest() {

        // The tmp table is left as it is, so StartTest shows the same questions in the same order.
        Arrays.fill(answers, -1);
        Arrays.fill(verified, 0);
        for (int i = 0; i < questionButtons.size(); i++) {
            questionButtons.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
        }

        resetLayout();


        QuestionNavAdapter adapter = (QuestionNavAdapter) drawerList.getAdapter();
        // Item 0 is dropped and the remaining sections are recalculated before the drawer list is
        // reset.
        adapter.remove(adapter.getItem(0));

        adapter.recalculate();
        drawerList.setAdapter(adapter);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);

        // A fresh full-duration timer. restarted, set below, stops this run from being saved.
        timer = this.createTimer(this.durationMillis);


        state = TestState.RESTARTED;
        restarted = true;
    }

    private void loadSettings() {
        correctScore = concorso.pointsCorrect;
        wrongScore = concorso.pointsWrong;
        blankScore = concorso.pointsBlank;
        questionCount = concorso.questionCount;
        // Minutes become milliseconds: 60 gives 3,600,000.
        durationMillis = concorso.durationMinutes * 60 * 1000;
        this.perSet = concorso.questionsPerOptional;
        this.answerCount = concorso.alternative;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every call, so a change to the risposte_random preference applies to the next
        // generated test.
        randomAnswers = prefs.getBoolean("risposte_random", false);

    }

    private void resetLayout() {

        findViewById(R.id.adlayout).setVisibility(View.VISIBLE);

        infoText.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAvvia).setVisibility(View.VISIBLE);
        findViewById(R.id.layPauSto).setVisibility(View.INVISIBLE);
        findViewById(R.id.layRisGen).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativescroll).setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);

        pager.setVisibility(View.INVISIBLE);
        timerText.setText("");

    }

    private void prepareQuestions(List<String> ids) {
        this.infoText.setText("Premere Avvia per iniziare l'esercitazione.");

        QuizDao2 contestDao = new QuizDao2(context, concorso.idConcorso);
        contestDao.open();


        // The first questionCount - perSet ids go to the tmp table and the rest to optionalQuestions.
        // For example, 40 questions with perSet 5 and 3 optional topics use ids 0–34 as main
        // questions and 35–49 as optional.
        for (int i = 0; i < questionCount - perSet; i++) {
            // Needs at least questionCount − perSet ids, or ids.get fails. Every question passes
            // through shuffleAnswers before it is stored.
            Domanda q = contestDao.getDomanda(ids.get(i), answerCount);

            q = shuffleAnswers(q, randomAnswers);
            repository.insertTmpDomanda(q, concorso.idConcorso);
        }
        for (int j = questionCount - perSet; j < ids.size(); j++) {

            Domanda q = contestDao.getDomanda(ids.get(j), answerCount);
            q = shuffleAnswers(q, randomAnswers);
            optionalQuestions.add(q);
        }
    }

    private void reloadTest() {

        // The list without its brackets gives the comma-separated quoted ids that fetchTest sends.
        String idList = questionIds.toString();
        idList = idList.substring(1, (idList.length() - 1));

        repository.clearTmpDomande();
        // The source is chosen on isDownloaded alone, with no license check.
        if (!repository.isDownloaded(concorso.idConcorso)) {
            this.fetchTest(idList);
        } else {
            try {

                prepareQuestions(questionIds);

            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }
        }

    }

    private void showStats(int index) {

        Domanda q = questions.get(index);
        // Before the timer finishes nothing changes, and the timer text keeps the countdown. After
        // it finishes, the same view shows the question's first two stat counters, or 0 and 0 when
        // it has none.
        if (timer.isFinished()) {
            TextView timerText = findViewById(R.id.txtTimer);
            try {


                List<Integer> stats = repository.getStatCounts(concorso.idConcorso, q.questionId);

                if (stats.size() != 0) {


                    timerText.setText(getString(
                            R.string.txt_stat,
                            stats.get(0),
                            stats.get(1)
                    ));
                } else {

                    timerText.setText(getString(
                            R.string.txt_stat,
                            0,
                            0
                    ));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
            }


        }
    }

    private void loadSubjects(boolean local) {

        // local reads the topics from the contest database; otherwise they come from the tmp
        // tables. Optional topics are the ones whose optional column is '1'.
        if (local) {

            QuizDao2 contestDao = new QuizDao2(context, concorso.idConcorso);
            topics = contestDao.getMaterie(null, "sort ASC");
            optionalTopics = contestDao.getMaterie("optional = '1'", "sort ASC");

        } else {
            topics = repository.getTmpMaterie(null, "sort ASC");
            optionalTopics = repository.getTmpMaterie("optional = '1'", "sort ASC");
        }

        // The names are rebuilt whenever topics load, so they stay parallel to optionalTopics for
        // the spinner.
        if (optionalTopics != null) {
            optionalTopicNames = new String[optionalTopics.size()];
            for (int i = 0; i < optionalTopics.size(); i++) {
                optionalTopicNames[i] = optionalTopics.get(i).name;
            }
        }

        // With hasEsatte 1 the test is generated without checking stored answer counts.
        if (concorso.hasEsatte == 1) {
            generateTest();
        } else {
            if (checkEnoughAnswers()) {
                generateTest();
            }
        }
    }

    private boolean checkEnoughAnswers() {
        String message = "";
        for (int i = 0; i < topics.size(); i++) {

            Materia currentTopic = topics.get(i);
            String topicCode = topics.get(i).id;
            int max = currentTopic.test;

            int found = repository.countAnswers(concorso.idConcorso, topicCode);
            // A topic is listed when fewer answers are stored than the test asks from it, as "name
            // count".
            if (found < max) {
                message += (currentTopic.name + " " + max + "\n");

            }
        }

        // Any listed topic blocks generation. The only button, Chiudi, closes the activity.
        if (!message.isEmpty() || !message.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("Numero di risposte salvate insufficiente")
                    .setMessage("Risposte richieste:\n" + message)
                    .setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        return true;
    }

    private void fetchTest(String ids) {

        // The progress dialog cannot be cancelled. Each outcome below dismisses it before changing
        // the screen.
        ProgressDialog progress = new ProgressDialog(this.context);
        progress.setMessage("Caricamento...");
        progress.setCancelable(false);
        progress.show();

        if (ids != null) {
            FirebaseCrashlytics.getInstance().log("REQUEST " + ids);
        }

        PostRequests.sendPost(this.context, new Response.Listener() {
                    @Override
                    public void onResponse(Object data) {
                        String response = (String) data;
                        progress.dismiss();
                        // A null or unparsable response leaves the test unloaded, and readyToStart
                        // false turns Avvia into Riprova.
                        if (response == null) {
                            Toast.makeText(context, "Errore di connessione", Toast.LENGTH_SHORT).show();
                            infoText.setText("Download del test non riuscito");
                            findViewById(R.id.spinner1).setVisibility(View.GONE);
                            findViewById(R.id.txtInfo1).setVisibility(View.GONE);
                            ((Button) findViewById(R.id.btnAvvia)).setText("Riprova");
                            readyToStart = false;
                        } else {
                            QuizRepository parser = new QuizRepository();
                            String error = parser.parseResponse(response);
                            if (error != null) {
                                Toast.makeText(context, "Errore di connessione", Toast.LENGTH_SHORT).show();
                                infoText.setText("Download del test non riuscito");
                                ((Button) findViewById(R.id.btnAvvia)).setText("Riprova");
                                readyToStart = false;
                            } else {
                                infoText.setText(R.string.txt_generato);


                                // Domande principali
                                for (int i = 0; i < questionCount - perSet; i++) {
                                    // Questions are loaded by position from the parsed response:
                                    // with 30 questions, perSet 4 and 2 optional topics, positions
                                    // 0–25 are main and 26–33 optional.
                                    Domanda q = QuizRepository.loadQuestion(context, concorso.idConcorso, i, randomAnswers, answerCount);

                                    repository.insertTmpDomanda(q, concorso.idConcorso);
                                }

                                // Domande delle materie opzionali
                                for (int j = 0; j < perSet * optionalTopics.size(); j++) {
                                    Domanda q = QuizRepository.loadQuestion(context, concorso.idConcorso, (questionCount - perSet) + j, randomAnswers, answerCount);
                                    optionalQuestions.add(q);
                                }

                                // The collected image URLs are copied, and a download runs only
                                // when there are any, with this activity as the task's context.
                                images = QuizRepository.collectImageUrls().clone();

                                if (images.length > 0) {

                                    FileDownloadTask downloadTask = new FileDownloadTask(){
                                        @Override
                                        protected void onPreExecute () {
                                            this.context = Test_NEW.this;
                                            super.onPreExecute ();
                                        }
                                        };
                                    downloadTask.execute(images);
                                }
                            }
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        Toast.makeText(context, "Errore di connessione", Toast.LENGTH_SHORT).show();
                        infoText.setText("Download del test non riuscito");
                        findViewById(R.id.spinner1).setVisibility(View.GONE);
                        findViewById(R.id.txtInfo1).setVisibility(View.GONE);
                        ((Button) findViewById(R.id.btnAvvia)).setText("Riprova");
                        readyToStart = false;
                    }
                },
                "a",
                "d",
                "c",
                concorso.idConcorso,
                "b",
                ids
        );
    }

    public Domanda shuffleAnswers(Domanda q, boolean random) {

        int optionCount = concorso.alternative;
        int[] nums = new int[optionCount];

        // With no correct index on the question, the stored answer is used. If none is stored
        // either, the options keep their order and correctIndex stays −1.
        if (q.correctIndex == -1) {
            QuizDao dao = new QuizDao(context);
            int storedAnswer = dao.getAnswer(concorso.idConcorso, q.questionId);
            if (storedAnswer == -1) {
                random = false;
            } else {
                q.correctIndex = storedAnswer;
            }
        }
        int answer = -1;
        String[] answers = new String[optionCount];
        // Options are permuted by redrawing until an unused source slot comes up, and correctIndex
        // follows the correct option. With 4 options, correct 2 and draws 3, 2, 0, 1, the correct
        // option lands at position 1. The local answers array hides the field.
        for (int r = 0; r < optionCount; r++) {
            int n = r;
            if (random) {
                do {
                    n = new Random().nextInt(optionCount);
                } while (nums[n] != 0);
            }
            nums[n] = 1;
            if (n == q.correctIndex) {
                answer = r;
            }
            answers[r] = q.answers[n];
        }
        q.answers = answers;
        q.correctIndex = answer;
        return q;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("idconcorso", concorso.idConcorso);

        // The remaining time is saved only when the duration is the contest's full one. A
        // wrong-answers test saves 0, so no resume is offered for it.
        if (timer != null) {
            if (durationMillis != concorso.durationMinutes * 60 * 1000) {
                savedInstanceState.putLong("timer", 0);
            } else {
                savedInstanceState.putLong("timer", timer.getRemainingMillis());
            }
        } else {
            savedInstanceState.putLong("timer", 0);
        }

        // The arrays wait in the bundle for the Riprendi handler in onPostCreate.
        savedInstanceState.putIntArray("risposte", answers);
        savedInstanceState.putIntArray("risposteverificate", verified);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // topics is cleared and nulled; the timer and banner are released if they exist.
        if (topics != null) {
            topics.clear();
        }
        topics = null;
        if (timer != null) {
            timer.cancel();
        }

        if(adManager != null){
            adManager.destroy();
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer closes first. A running timer asks before quitting, a finished one exits,
        // and with no timer at all back does nothing.
        if (drawerOpening) {
            drawerOpening = false;
            drawerLayout.closeDrawer(Gravity.LEFT);

        } else if (timer != null) {

            if (!timer.isFinished()) {
                quitPending = true;
                showQuitDialog();
            } else {

                finish();

            }
        }
    }

    @Override
    protected void onPause() {
        // The timer keeps running while the quit dialog or the image dialog is showing; otherwise
        // leaving the screen pauses it.
        if (!quitPending && !imageDialogShown) {
            if (timer != null) {
                if (!timer.isFinished()) {
                    timer.pause();
                    state = TestState.PAUSED;
                }
            }
        }

        if(adManager != null){
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (timer != null) {
            // The pause dialog opens only when the timer reports finished while the state is still
            // PAUSED.
            if (timer.isFinished() && state == TestState.PAUSED) {
                showPauseDialog();
            }
        }
        imageDialogShown = false;
        if(adManager != null){
            adManager.resume();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A positive saved time offers to resume the test or start a new one; otherwise read,
        // repeat or normal generation starts.
        if (this.savedTimer > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("Test non completato")
                    .setMessage("\u00c8 stato rilevato un test non completato.\n\nSi desidera riprenderlo, o iniziare un nuovo test?")
                    .setCancelable(false)
                    .setPositiveButton("Riprendi", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The timer restarts from the saved remainder but waits for Avvia. The
                            // bundle read below is the same one given to onCreate.
                            timer = createTimer((int) savedTimer);
                            infoText.setText("Premere Avvia per iniziare l'esercitazione.");

                            answers = savedInstanceState.getIntArray("risposte");
                            verified = savedInstanceState.getIntArray("risposteverificate");

                            createQuestionButtons(questionCount);
                            QuestionNavAdapter adapter = new QuestionNavAdapter(Test_NEW.this);
                            String sectionTitle = "";
                            int p = 0;
                            List<Domanda> sQuestions = repository.getTmpDomande();
                            for (Domanda dom : sQuestions) {
                                try {
                                    int resId = R.drawable.btn_blank;
                                    int right = 0;
                                    int wrong = 0;
                                    int blank = 1;
                                    String topicName = dom.topic;
                                    // The icon follows each restored answer: blank, pending for an
                                    // unverified answer, or green or red for a scored one.
                                    if (answers[p] == -1) {

                                    } else {
                                        if (verified[p] == 1) {
                                            blank = 0;
                                            if (dom.correctIndex == answers[p]) {
                                                resId = R.drawable.ic_check_green_24dp;
                                                right = 1;

                                            } else {
                                                resId = R.drawable.ic_wrong_red_24dp;
                                                wrong = 1;
                                            }
                                        } else {
                                            resId = R.drawable.ic_pending_yellow_24dp;
                                        }
                                    }
                                    Drawable img = ContextCompat.getDrawable(context, resId);
                                    int size = (int) AppUtils.dpToPx(context, 14);
                                    img.setBounds(0, 0, size, size);
                                    questionButtons.get(p).setCompoundDrawables(null, null, null, img);
                                    p++;

                                    // Sections are rebuilt from runs of the same topic. p is
                                    // already one-based here, so topics A, A, B give section A
                                    // with lastIndex 2.
                                    if (!sectionTitle.equals(topicName)) {
                                        sectionTitle = topicName + "";
                                        adapter.addSection(new QuestionStatsItem(topicName, 1, right, wrong, blank, p));
                                    } else {
                                        QuestionStatsItem item = adapter.getItem(adapter.getCount() - 1);

                                        item.correct += right;
                                        item.wrong += wrong;
                                        item.blank += blank;

                                        item.count = item.count + 1;
                                        item.lastIndex = p;
                                    }

                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    ex.printStackTrace();
                                }

                            }

                            drawerList.setAdapter(adapter);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            drawerLayout.setFocusableInTouchMode(false);
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    })
                    .setNegativeButton("Inizia Nuovo", new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Inizia Nuovo loads topics from the contest database only when it is
                            // downloaded and the license check passes, and from the tmp tables
                            // otherwise.
                            loadSubjects(repository.isDownloaded(concorso.idConcorso) && LicenseManager.checkLicense(context, false));

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            // The message view exists only once the dialog is shown, so its text size is set
            // afterwards.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(14);

        } else if (readMode || repeatMode) {
            if (readMode) {
                startReadMode(testId);
            }

            if (repeatMode) {
                startRepeatMode(testId);
            }

        } else {
            // Normal start: load topics and generate. loadSubjects uses the local source only when
            // the contest is downloaded and licensed.
            loadSubjects((repository.isDownloaded(concorso.idConcorso) && LicenseManager.checkLicense(context, false)));
        }

    }

}
