/*
 * Runs one practice session over a list of Domanda questions for a single concorso. Questions are
 * shown as ViewPager2 pages, with a scrollable row of numbered buttons and a drawer of running
 * totals. onCreate reads the intent and sizes three parallel per-position arrays: the user's
 * choice, the correct index and a verified flag. onPostCreate builds the list of quoted question
 * ids, and startSession copies the matching questions into QuizDao's temporary table, either from
 * the local QuizDao2 store or in POST batches of 100. StartTest then shows the pager. Verifying,
 * bulk checking, restarting and redoing wrong answers all rewrite the same arrays, counters and
 * drawer totals. From readingMode 4 up, chosen answers are posted and stored instead of scored.
 */
package com.miterix.quiz.single;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.ImageDialog;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.struct.Concorso;
import com.miterix.quiz.struct.Domanda;
import com.galnovia.quiz.R;

import app.db.QuizDao;
import app.db.QuizDao2;
import app.license.LicenseManager;
import app.license.TestFragment;
import app.license.TestHost;
import app.quiz.data.PostRequests;
import app.quiz.data.QuizRepository;

import quiz.AdBannerManager;
import quiz.AppUtils;
import quiz.FileDownloadTask;
import quiz.QuestionNavAdapter;
import quiz.QuestionStatsItem;

import stats.StatsRepository;

import model.Materia;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All session state lives in fields of this activity. The TestHost getters and setters read and
 * write the per-position arrays by pager position. Whenever questionCount changes, userAnswers,
 * correctAnswers, answeredFlags and the button row must be rebuilt together, as redoWrongQuestions
 * and both search paths do.
 */
public class SingleTestActivity_NEW extends AppCompatActivity implements TestHost {

    /**
     * Running tallies used in the score toast. setSelectedIndex raises correctCount or wrongCount
     * by one per verified answer, verifyAll overwrites all three with a full recount, and restart
     * and redo set them back to zero. blankCount only becomes nonzero through verifyAll.
     */
    int correctCount, wrongCount, blankCount;

    /**
     * Set once in readIntentExtras. getConfig reports it as alternative_random, and it is passed
     * to QuizRepository.loadQuestion for questions that come from the network.
     */
    private boolean randomizeAnswers;


    /**
     * questionCount is the length of the per-position arrays and of the button row. answerCount is
     * copied from concorso.alternative. A nonzero randomCount asks for that many random questions
     * instead of the startNumber..endNumber range.
     */
    private int questionCount, answerCount, randomCount;

    /**
     * Image addresses collected after a download or a remote search, handed to FileDownloadTask
     * when there is at least one.
     */
    private URL[] urls;
    /**
     * One button per question, in pager order. Each button's tag holds its position, and
     * onButtonTouch turns that tag back into a page.
     */
    private final ArrayList<Button> questionButtons = new ArrayList<>();

    private Concorso concorso;
    private String matId, searchWord;
    /**
     * startNumber and endNumber bound an inclusive range of question numbers. A nonzero
     * randomRange shuffles that range. totalMatQuestions is the upper bound for random picks
     * across the whole topic, and it is also passed on to the synced stats.
     */
    private int startNumber, endNumber, randomRange, totalMatQuestions;
    /**
     * Shared by every step of a batched download. startSession creates it on the network path, and
     * it is cancelled by the final batch or by any failure.
     */
    ProgressDialog loadingDialog;

    /**
     * StartTest maps values 0 to 5 to analytics labels. 0 enables the drawer and verification, 1
     * makes showQuestionStats record topic progress, and 4 and above turn the verify button into a
     * save button.
     */
    private int readingMode;
    /**
     * 0 means a normal session built from ids, 1 means a remote search, and any other value means
     * a local search. StartTest resets it to 0, so a later retry goes through startSession.
     */
    private int searchMode ;

    /**
     * Position of the page on screen, always kept in range by selectPage. The save and verify
     * buttons act on this position.
     */
    private int currentIndex = 0;

    /**
     * Cleared after a failed load. While it is false, the next StartTest click retries the load
     * and relabels the button instead of starting the session.
     */
    private boolean ready = true;

    private Context appContext=null;

    private QuizDao quizDb;
    /**
     * Read back from the temporary table with getTmpDomande. Its order defines the pager positions
     * and the indexes into every per-position array.
     */
    private List<Domanda> questions;

    /**
     * Taken from the concorso. A pointsPerCorrect of 0 means no scoring: messages omit the score,
     * and the drawer adapter is told so in onCreate.
     */
    private double pointsPerCorrect, pointsPerWrong, pointsPerBlank;

    private TextView infoText;
    private TextView statsText;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    /**
     * Tracked by hand. openDrawer sets it, and back press, restart and redo clear it.
     * onBackPressed uses it to choose between closing the drawer and showing the exit dialog.
     */
    private boolean drawerOpen = false;
    /**
     * Per-position choice index, with -1 for no choice. correctAnswers holds the correct index as
     * reported through initAnswer or saved by submitAnswer, with -1 while unknown. answeredFlags
     * becomes 1 once a position is verified or saved, which stops it being counted twice.
     */
    private int[] userAnswers;
    private int[] correctAnswers;
    private int[] answeredFlags;
    /**
     * Question ids kept with their surrounding double quotes, for example "M0007" for topic M and
     * number 7. Because of the quotes, the list's toString with the brackets cut off can be sent
     * as the id parameter in fetchQuestions.
     */
    List selectedIds = new ArrayList();
    /**
     * Ids passed in the lista extra. When present and not empty, they replace the generated
     * selection in onPostCreate.
     */
    List extraList = null;


    private ViewPager2 pager;

    /**
     * Created only when the license check fails. The lifecycle methods forward to it only when it
     * is not null.
     */
    AdBannerManager adBanner = null;
    private ImageButton nextButton, prevButton;
    /**
     * The theme has to be set before super.onCreate and setContentView, so that the inflated views
     * use it. The page-change callback then ties each page selection to the button highlight, the
     * stats line and the verify button label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext=this.getApplicationContext();
        String themeColor = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_color", "dark");
        if (themeColor != null && themeColor.equals("dark")) {
            setTheme(R.style.AppThemeNoAction);
        } else {
            setTheme(R.style.AppThemeLightNoAction);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_test_new);

        pager = findViewById(R.id.pager);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectPage(position);
                showQuestionStats(position) ;
                updateVerifyButton(position);
            }
        });
        // A banner is shown only when the license check fails.
        if (!LicenseManager.checkLicense(appContext,false)) {
            adBanner = new AdBannerManager(this);
            adBanner.setupBanner(getApplicationContext(), R.id.adlayout, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        }

        // Order matters. readIntentExtras needs the open quizDb to load the concorso, and
        // buildQuestionButtons reads the arrays that readIntentExtras allocates.
        initDatabase();
        readIntentExtras();
        nextButton = findViewById(R.id.btnNext);
        prevButton = findViewById(R.id.btnPrev);

        // The arrows stay hidden until StartTest reveals them.
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);

        nextButton.setOnClickListener(this::onNextClick);
        prevButton.setOnClickListener(this::onPrevClick);

        infoText = findViewById(R.id.txtInfo);
        statsText = findViewById(R.id.txtStat1);

        findViewById(R.id.relativescroll).setVisibility(View.INVISIBLE);

        Button verifyButton = findViewById(R.id.btnVerifica);
        // In save modes the button saves the chosen answer, and the per-question stats line is
        // hidden.
        if (readingMode >= 4) {
            verifyButton.setText(R.string.salva);
            verifyButton.setOnClickListener(saveClickListener);
            statsText.setVisibility(View.GONE);
        }
        // In search mode questionCount is still 0 here, so no buttons are made and the unallocated
        // arrays are not read. The search paths rebuild the row once results arrive.
        buildQuestionButtons(questionCount);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        // The drawer stays locked closed until StartTest unlocks it in mode 0.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        if (readingMode == 0) {
            findViewById(R.id.btnDrawer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnDrawer).setVisibility(View.GONE);
        }
        QuestionNavAdapter navAdapter = new QuestionNavAdapter(this);
        // The totals start with every question blank. The boolean tells the adapter whether
        // scoring is on.
        navAdapter.updateTotals(0,0, questionCount, (pointsPerCorrect != 0),0.0);

        // The footer buttons exist only in standard mode, along with the drawer button.
        if (readingMode == 0) {
            final Button verifyAllButton = new Button(this);
            verifyAllButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
            verifyAllButton.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
            verifyAllButton.setText(R.string.btn_verificatutte);
            verifyAllButton.setOnClickListener(this::onVerifyAllClick);
            drawerList.addFooterView(verifyAllButton);

            final Button restartButton = new Button(this);
            restartButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
            restartButton.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
            restartButton.setText(R.string.ricomincia);
            restartButton.setOnClickListener(this::onRestartClick);
            drawerList.addFooterView(restartButton);

            final Button redoWrongButton = new Button(this);
            redoWrongButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
            redoWrongButton.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
            redoWrongButton.setText(R.string.ripetierrate);
            redoWrongButton.setOnClickListener(this::onRedoClick);
            drawerList.addFooterView(redoWrongButton);
        }
        // Once footer views have been added, ListView wraps this adapter in a
        // HeaderViewListAdapter. The scoring methods unwrap that with getWrappedAdapter and read
        // item 0 as the totals row.
        drawerList.setAdapter(navAdapter);


    }


    /**
     * Runs after onCreate, so the intent fields are already set. It fills selectedIds and starts
     * loading, or runs a search when searchMode is nonzero.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (searchMode == 0) {
            if (extraList == null || extraList.isEmpty()) {

                // Number of answers stored for this concorso and topic. It is compared with
                // concorso.questionCount to set needsUpdate.
                int existing = quizDb.countAnswers(concorso.idConcorso, matId);


                // When the stored answer count differs from concorso.questionCount in a
                // hasEsatte-0 contest outside save modes, ids come from the database instead of
                // being generated from numbers.
                boolean needsUpdate = (concorso.hasEsatte == 0 && readingMode < 4 && existing != concorso.questionCount);

                if (randomCount == 0) {
                    if (randomRange == 0) {
                        if (needsUpdate) {

                            // Asks the database for the range as an offset and a count. For
                            // example, startNumber 11 and endNumber 20 give offset 10 and count
                            // 10.
                            List<String> list = quizDb.getRandomAnswerIds(concorso.idConcorso, matId, startNumber - 1, (endNumber - startNumber) + 1, false);
                            selectedIds.addAll(list);
                        } else {
                            // Builds quoted ids from the topic plus a four-digit, zero-padded
                            // number. Number 7 becomes the id ending in 0007.
                            for (int i = startNumber; i <= endNumber; i++) {

                                String id = String.format("\"%s%04d\"", matId, i);
                                selectedIds.add(id);
                            }
                        }
                    } else {
                        if (needsUpdate) {

                            List<String> list = quizDb.getRandomAnswerIds(concorso.idConcorso, matId, startNumber - 1, (endNumber - startNumber) + 1, false);
                            Collections.shuffle(list, new Random(System.nanoTime()));
                            selectedIds.addAll(list);
                        } else {
                            // Draws numbers in startNumber..startNumber+questionCount-1 and
                            // rejects repeats. Because questionCount equals
                            // endNumber-startNumber+1 here, the result is a permutation of the
                            // whole range. For 5..7, draws continue until 5, 6 and 7 are all
                            // present, so the last picks may take several draws.
                            for (int i = 0; i < questionCount; i++) {
                                while (true) {
                                    String id = String.format("\"%s%04d\"", matId, (new Random().nextInt(questionCount)) + startNumber);
                                    if (!selectedIds.contains(id)) {
                                        selectedIds.add(id);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (needsUpdate) {

                        // Takes every stored id, shuffles them and keeps the first randomCount.
                        // subList requires randomCount to be no larger than the number of ids
                        // returned.
                        List<String> list = quizDb.getRandomAnswerIds(concorso.idConcorso, matId, 0, existing, true);
                        Collections.shuffle(list, new Random(System.nanoTime()));
                        selectedIds = new ArrayList<>(list.subList(0, randomCount));


                    } else {

                        // Draws numbers from 1 to totalMatQuestions and rejects repeats.
                        // randomCount must not exceed totalMatQuestions, or the loop cannot
                        // finish.
                        for (int i = 0; i < randomCount; i++) {
                            while (true) {
                                String id = String.format("\"%s%04d\"", matId, (new Random().nextInt(totalMatQuestions) + 1));
                                if (!selectedIds.contains(id)) {
                                    selectedIds.add(id);
                                    break;
                                }
                            }
                        }
                    }
                }

                startSession();
            } else {
                // Ids from the intent are used as given. On recreation the questions are re-read
                // from the temporary table instead of being loaded again.
                selectedIds = new ArrayList(extraList);
                if (savedInstanceState == null) {
                    startSession();
                } else {
                    questions = quizDb.getTmpDomande();
                }

            }
        } else {
            startSearch();
        }
    }
    @Override
    protected void onDestroy() {
        // Each lifecycle hook forwards to the banner only when one was created.
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }
    /**
     * Rebuilds the button row from the arrays. A position with no choice shows the blank drawable,
     * an unverified choice shows the yellow pending icon, and a verified choice is green when it
     * equals correctAnswers and red otherwise. setCompoundDrawables needs explicit bounds, so each
     * icon is sized to 14dp first.
     */
    private void buildQuestionButtons(int count) {
       
        LinearLayout container = findViewById(R.id.lin);
        container.removeAllViews();
        questionButtons.clear();

        for (int i = 0; i < count; i++) {
            Button btn = new Button(this, null, android.R.attr.buttonBarButtonStyle);
            btn.setText(String.valueOf(i + 1));
            btn.setTextSize(10.0f);
            btn.setTag(i);

            questionButtons.add(btn);

            btn.setOnClickListener(SingleTestActivity_NEW::onButtonClicked);

            // Page changes come from onButtonTouch on ACTION_UP, using the button's tag as the
            // position.
            btn.setOnTouchListener((v, event) -> onButtonTouch(v, event));

            int answer = userAnswers[i];
            if (answer == -1) {
                btn.setCompoundDrawablesWithIntrinsicBounds(0,0,0, R.drawable.btn_blank);
            } else {
                int iconRes = (answeredFlags[i] == 0)
                        ? R.drawable.ic_pending_yellow_24dp
                        : (correctAnswers[i] == answer
                        ? R.drawable.ic_check_green_24dp
                        : R.drawable.ic_wrong_red_24dp);

                Drawable icon = ContextCompat.getDrawable(appContext, iconRes);
                int size = (int) AppUtils.dpToPx(this, 14f);
                if (icon != null) icon.setBounds(0, 0, size, size);
                btn.setCompoundDrawables(null, null, null, icon);
            }

            container.addView(btn, i);
        }
    }

    private static void onButtonClicked(View v) {
    }

    /**
     * ACTION_DOWN is consumed so that the matching ACTION_UP reaches this listener. Because both
     * are consumed here without calling performClick, the click listener is not reached. The
     * pressed state marks the current button.
     */
    private boolean onButtonTouch(View v, MotionEvent event) {
        boolean handled;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                pager.setCurrentItem(Integer.parseInt(v.getTag().toString()));
                v.setPressed(true);
                handled = true;
                break;
            case MotionEvent.ACTION_DOWN:
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void onNextClick(View v) {
        goToNextQuestion();
    }

    private void onPrevClick(View v) {
        goToPreviousQuestion();
    }


    private void onVerifyAllClick(View v) {
        verifyAll();
    }

    private void onRestartClick(View v) {
        confirmRestart();
    }

    private void onRedoClick(View v) {
       confirmRedoWrong();
    }

    /**
     * Inflates a layout that holds an AdView and loads an ad only when unlicensed. The dismiss
     * listener destroys that AdView however the dialog closes, whether by confirm, cancel or back.
     */
    private void showExitDialog() {

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.admob, null);
        if (!LicenseManager.checkLicense(appContext,false)) {
            AdView adView = dialogView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }



        AlertDialog.Builder confirmPop = new AlertDialog.Builder(this);
        confirmPop.setTitle("Uscire?");
        confirmPop.setView(dialogView);
        confirmPop.setPositiveButton(R.string.btn_esci, this::onExitConfirmed);
        confirmPop.setNegativeButton(android.R.string.no, SingleTestActivity_NEW::onExitCancelled);

        AlertDialog dialog = confirmPop.create();
        dialog.setOnDismissListener(dialogInterface -> onExitDialogDismissed(dialogView, dialogInterface));
        dialog.show();
    }
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        // nothing to do when canceled
    }

    private static void onExitDialogDismissed(View dialogView, DialogInterface dialog) {
        AdView adView = dialogView.findViewById(R.id.adView);
        adView.destroy();
    }
    /**
     * Back closes the drawer when drawerOpen is set. Otherwise it asks before leaving.
     */
    @Override
    public void onBackPressed() {
    
        if (drawerOpen) {
            drawerOpen = false;
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showExitDialog();
        }
    }
    /**
     * No session state is added to the bundle. After recreation, only the extraList path in
     * onPostCreate reuses the temporary table.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }
    /**
     * Must run before readIntentExtras, which reads the concorso through quizDb.
     */
    private void initDatabase() {
        quizDb = new QuizDao(this);
        quizDb.open();
    }

    /**
     * Loads the concorso and its points, the modes and the selection parameters from the intent.
     * The per-position arrays are sized only outside search mode.
     */
    private void readIntentExtras() {
        String id = getIntent().getStringExtra("idConcorso");
        concorso = quizDb.getConcorso(id);
        pointsPerCorrect = concorso.pointsCorrect;
        pointsPerWrong = concorso.pointsWrong;
        pointsPerBlank = concorso.pointsBlank;
        readingMode = getIntent().getIntExtra("readingMode", 0);
        searchMode = getIntent().getIntExtra("searchMode", 0);
        searchWord = getIntent().getStringExtra("searchWord");
        ArrayList<String> ids = getIntent().getStringArrayListExtra("lista");
        if (ids != null) {
            extraList = new ArrayList<String>(ids);
        }
        answerCount = concorso.alternative;
        // hasEsatte-0 contests in save modes always keep the stored answer order. Otherwise the
        // risposte_random preference decides.
        if (concorso.hasEsatte == 0 && readingMode >= 4) {
            randomizeAnswers = false;
        } else {
            randomizeAnswers = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("risposte_random", false);
        }
        correctCount = 0;
        wrongCount = 0;
        blankCount = 0;

        // For example, inizio 1 and fine 30 with random 0 give 30 positions, while random 20 gives
        // 20 positions whatever the range is.
        if (searchMode == 0) {
            matId = getIntent().getStringExtra("matID");
            startNumber = getIntent().getIntExtra("inizio", 0);
            endNumber = getIntent().getIntExtra("fine", 0);
            randomRange = getIntent().getIntExtra("randIntervallo", 0);
            randomCount = getIntent().getIntExtra("random", 0);
            totalMatQuestions = getIntent().getIntExtra("numDomandeMat", 0);

            if (randomCount == 0) {
                questionCount = (endNumber - startNumber) + 1;
            } else {
                questionCount = randomCount;
            }

            userAnswers = new int[questionCount];
            answeredFlags = new int[questionCount];
            correctAnswers = new int[questionCount];

            // -1 marks both an unknown correct index and a missing choice. The 0 flags mark every
            // position as unverified.
            Arrays.fill(correctAnswers, -1);
            Arrays.fill(userAnswers, -1);
            Arrays.fill(answeredFlags, 0);
        }
    }


    /**
     * Has two roles. After a failed load (ready is false) it restores the label, retries the load
     * and returns without starting. Otherwise it logs an analytics event named after the mode,
     * reveals the session views and attaches a fresh pager adapter built from questions.
     */
    public void StartTest(View view) {
        String modeLabel;

        if (!ready) {
            ((Button) findViewById(R.id.btnAvvia)).setText(R.string.btn_avvia);
            ready = true;
            if (searchMode == 0) {
                startSession();
            } else {
                startSearch();
            }
            return;
        }

        if (searchMode == 0) {
            switch (readingMode) {
                case 0:
                    modeLabel = "Standard";
                    break;
                case 1:
                    modeLabel = "Lettura";
                    break;
                case 2:
                    modeLabel = "Lettura - solo esatta";
                    break;
                case 3:
                    modeLabel = "Voce";
                    break;
                case 4:
                    modeLabel = "Salva";
                    break;
                case 5:
                    modeLabel = "Salva+nascondi";
                    break;
                default:
                    modeLabel = "LOG";
                    break;
            }
        } else {
            modeLabel = "cerca";
        }

        // The event name is the mode label, and the concorso id is the item.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, concorso.idConcorso);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Esercitazione");
        params.putInt(FirebaseAnalytics.Param.VALUE, 1);
        analytics.logEvent(modeLabel, params);

        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAvvia).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfo).setVisibility(View.GONE);
        findViewById(R.id.relativescroll).setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);

        // The verify button appears in standard and save modes only.
        if ((readingMode == 0) || (readingMode >= 4)) {
            findViewById(R.id.btnVerifica).setVisibility(View.VISIBLE);
        }

        if (readingMode == 0) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setFocusableInTouchMode(true);
        }

        // searchMode is reset, so a later retry goes through startSession with the ids a search
        // left in selectedIds.
        currentIndex = 0;
        searchMode = 0;
        searchWord = "";

        QuestionPagerAdapter adapter = new QuestionPagerAdapter(SingleTestActivity_NEW.this);
        pager.setAdapter(adapter);
    }

    @Override
    public int getMode() {
        return readingMode;
    }

    /**
     * Returns the user's choice for the position, with -1 for none.
     */
    @Override
    public int getAnswerIndex(int position) {
        return userAnswers[position];
    }

    /**
     * Returns the stored correct index for the position, not the user's choice.
     */
    @Override
    public int getSelectedIndex(int position) {
        return correctAnswers[position];
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    /**
     * Stores the correct index reported for a position. The verify button is refreshed because a
     * -1 there switches it to save.
     */
    @Override
    public void initAnswer(int position, int value) {
        correctAnswers[position] = value;
        updateVerifyButton(position);
    }

    /**
     * Bundles the session options as JSON. The keys are fixed strings, and searchWord may be null
     * outside search mode.
     */
    @Override
    public JSONObject getConfig() {
        JSONObject options = new JSONObject();
        try {
            options.put("readingMode", readingMode);
            options.put("searchMode", searchMode);
            options.put("searchWord", searchWord);
            options.put("alternative_random", randomizeAnswers);
            options.put("inizio", startNumber);
            options.put("fine", endNumber);
            options.put("randomIntervallo", randomRange);
            options.put("bloccoCasuale", randomCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return options;
    }

    @Override
    public int getStatus(int position) {
        return answeredFlags[position];
    }

    /**
     * Records a choice and shows it as pending. Passing -1 restores the blank icon.
     */
    @Override
    public void setAnswerIndex(int position, int answer) {
        userAnswers[position] = answer;
        Button btn = questionButtons.get(position);

        if (answer == -1) {
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
        } else {
            Drawable icon = ContextCompat.getDrawable(appContext, R.drawable.ic_pending_yellow_24dp);
            int size = (int) AppUtils.dpToPx(this, 14f);
            if (icon != null) {
                icon.setBounds(0, 0, size, size);
            }
            btn.setCompoundDrawables(null, null, null, icon);
        }
    }

    /**
     * Scores a position only once, while its flag is 0. The Crashlytics keys are set first, so
     * that any later crash report carries the concorso, the question and both correct indexes.
     */
    @Override
    public void setSelectedIndex(int position, int selectedIndex) {
        if (answeredFlags[position] == 0) {
            Domanda question = questions.get(position);
            double totalScore;

            FirebaseCrashlytics.getInstance().setCustomKey("extras", this.getIntent().getExtras().toString());
            FirebaseCrashlytics.getInstance().setCustomKey("readingmode", readingMode);
            FirebaseCrashlytics.getInstance().setCustomKey("idc", concorso.idConcorso);
            FirebaseCrashlytics.getInstance().setCustomKey("idd", question.questionId);
            FirebaseCrashlytics.getInstance().setCustomKey("MYC", quizDb.getAnswer(concorso.idConcorso, question.questionId));
            FirebaseCrashlytics.getInstance().setCustomKey("C", question.correctIndex);

            // Item 0 of the drawer adapter is the totals row that every scoring path updates.
            QuestionNavAdapter navAdapter = ((QuestionNavAdapter) (((HeaderViewListAdapter) drawerList.getAdapter()))
                    .getWrappedAdapter());
            QuestionStatsItem item = navAdapter.getItem(0);

            // With no choice, nothing is counted and the flag stays 0, so the user can verify
            // again later.
            if (userAnswers[position] == -1) {
                Toast.makeText(appContext, "Nessuna risposta selezionata", Toast.LENGTH_SHORT).show();
            } else {

                FirebaseCrashlytics.getInstance().log("cursor size: " + questions.size() + " - cid: " +
                        concorso.idConcorso + " - domid: " + question.questionId +
                        " - ids: " + selectedIds.size() + " - pos: " + currentIndex);

                boolean isCorrect;
                if (correctAnswers[position] == userAnswers[position]) {
                    correctCount++;

                    if (item != null) {
                        item.iconRes = R.drawable.ic_check_green_24dp;
                        item.correct++;
                    }
                    isCorrect = true;
                } else {
                    wrongCount++;

                    if (item != null) {
                        item.iconRes = R.drawable.ic_wrong_red_24dp;
                        item.wrong++;
                    }
                    isCorrect = false;
                }
                // The totals row starts with every question counted as blank, so each verified
                // answer moves one out of blank.
                if (item != null) {
                    item.blank--;
                }

                Drawable icon = ContextCompat.getDrawable(appContext, item.iconRes);
                int size = (int) AppUtils.dpToPx(this, 14f);
                if (icon != null) {
                    icon.setBounds(0, 0, size, size);
                }
                Button btn = questionButtons.get(position);
                btn.setCompoundDrawables(null, null, null, icon);

                // Setting the flag here is what blocks a second count on the next call.
                answeredFlags[position] = 1;



                String message;

                if (pointsPerCorrect == 0) {
                    message = String.format(getString(R.string.risultato2NOPT), correctCount, wrongCount);
                } else {
                    // For example, 3 correct at 1 and 1 wrong at -0.25 with no blanks give 2.75.
                    // With a comma locale this is printed as 2,750, and formatScore trims it to
                    // 2,75.
                    totalScore = (correctCount * pointsPerCorrect) + (blankCount * pointsPerBlank) + (wrongCount * pointsPerWrong);
                    String score = formatScore(String.format("%1$.3f", totalScore));
                    message = String.format(getString(R.string.risultato2), correctCount, wrongCount, score);
                    // The drawer score is recomputed from the row's own counts, not from the
                    // activity tallies.
                    item.score = item.correct * pointsPerCorrect + item.blank * pointsPerBlank +
                            item.wrong * pointsPerWrong;
                }

                // Setting the adapter again redraws the list with the changed row.
                drawerList.setAdapter(navAdapter);
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();

                // Record answer stats
                recordAnswer(position, isCorrect ? 1 : 0);
            }
        }
    }

    /**
     * Recounts every position against each Domanda's correctIndex and skips questions whose index
     * is -1. Blank positions get the blank icon. Answered positions turn green or red, and stats
     * are recorded only for positions not verified before. The totals row and the tallies are then
     * replaced by the recount.
     */
    private void verifyAll() {
        int correct = 0;
        int wrong = 0;
        int blank = 0;

        QuestionNavAdapter navAdapter =
                ((QuestionNavAdapter) (((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter()));
        QuestionStatsItem item = navAdapter.getItem(0);

        for (int i = 0; i < questions.size(); i++) {
            Domanda question = questions.get(i);
            int correctIndex = question.correctIndex;
            if (correctIndex != -1) {

                if (userAnswers[i] == -1) {
                    blank++;
                    Button btn = questionButtons.get(i);
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);

                } else {
                    int iconRes;
                    boolean isCorrectAnswer;
                    if (correctIndex == userAnswers[i]) {
                        correct++;
                        iconRes = R.drawable.ic_check_green_24dp;
                        isCorrectAnswer = true;
                    } else {
                        wrong++;
                        iconRes = R.drawable.ic_wrong_red_24dp;
                        isCorrectAnswer = false;
                    }
                    Drawable drawable = ContextCompat.getDrawable(appContext, iconRes);
                    int size = (int) AppUtils.dpToPx(this, 14f);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, size, size);
                    }
                    Button btn = questionButtons.get(i);
                    btn.setCompoundDrawables(null, null, null, drawable);
                    // Checking the flag before setting it means that repeated bulk checks record
                    // each answer only once.
                    if (answeredFlags[i] == 0) {
                        recordAnswer(i, isCorrectAnswer ? 1 : 0);
                    }
                    answeredFlags[i] = 1;
                }
            }
        }
        if (item != null) {
            item.correct = correct;
            item.wrong = wrong;
            item.blank = blank;
            item.score = (correct * pointsPerCorrect) + (blank * pointsPerBlank) + (wrong * pointsPerWrong);
        }
        drawerList.setAdapter(navAdapter);
        correctCount = correct;
        wrongCount = wrong;
        blankCount = blank;
        currentIndex = 0;
        // Setting the same adapter again rebinds the pages, so they show the new flags.
        pager.setAdapter(pager.getAdapter());
    }

    public void confirmRestart() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle("Ricominciare il blocco corrente?");
        confirmDialog.setPositiveButton("Si", this::restartBlock);
        confirmDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = confirmDialog.create();
        alert.show();
    }

    /**
     * wrongCount counts verified wrong answers only. With none, a toast replaces the dialog.
     */
    public void confirmRedoWrong() {
        if (wrongCount == 0) {
            Toast.makeText(appContext, "Complimenti!!\nNon è presente alcun errore", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle("Ripetere le domande errate?");
            confirmDialog.setPositiveButton("Si", this::redoWrongQuestions);

            confirmDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog alert = confirmDialog.create();
            alert.show();
        }
    }
    /**
     * Clears every choice, flag, tally and icon but keeps the same questions and selectedIds. The
     * totals row goes back to all blank.
     */
    private void restartBlock(DialogInterface dialog, int which) {
        QuestionNavAdapter navAdapter = ((QuestionNavAdapter) (((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter()));
        QuestionStatsItem item = navAdapter.getItem(0);
        if (item != null) {
            item.correct = 0;
            item.wrong = 0;
            item.blank = questionCount;
            item.score = 0;
        }
        correctCount = 0;
        wrongCount = 0;
        blankCount = 0;
        drawerList.setAdapter(navAdapter);
        Arrays.fill(correctAnswers, -1);
        Arrays.fill(userAnswers, -1);
        Arrays.fill(answeredFlags, 0);
        currentIndex = 0;
        pager.setAdapter(pager.getAdapter());
        for (int x = 0; x < questionCount; x++) {
            Button btn = questionButtons.get(x);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_blank);
        }
        drawerOpen = false;
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Removes from selectedIds every question answered correctly and every blank one. The ids are
     * stored quoted, so the question id is wrapped before it is removed. For 5 questions with 2
     * right, 1 blank and 2 answered wrong, 2 remain.
     */
    private void redoWrongQuestions(DialogInterface dialog, int which) {
        for (int i = 0; i < questions.size(); i++) {
            Domanda question = questions.get(i);
            FirebaseCrashlytics.getInstance().log("cursor size: " + questions.size() + " - cid: " +
                    concorso.idConcorso + " - domid: " + question.questionId +
                    " - ids: " + selectedIds.size() + " - pos: " + i);

            if (question.correctIndex == userAnswers[i]) {
                selectedIds.remove("\"" + question.questionId + "\"");
                continue;
            }
            if (userAnswers[i] == -1) {
                selectedIds.remove("\"" + question.questionId + "\"");
            }
        }
        // Answered but unverified wrong questions stay too, so the block is what is left.
        questionCount = selectedIds.size();
        // The screen goes back to its state before starting, so the user must press start again
        // for the smaller block.
        findViewById(R.id.btnNext).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnPrev).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnAvvia).setVisibility(View.VISIBLE);
        findViewById(R.id.txtInfo).setVisibility(View.VISIBLE);
        pager.setVisibility(View.INVISIBLE);
        findViewById(R.id.ScrollView1).setVisibility(View.INVISIBLE);
        findViewById(R.id.relativescroll).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnVerifica).setVisibility(View.INVISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        statsText.setText("");
        infoText.setText("");
        // The reload uses the trimmed selectedIds. The arrays and buttons below are then sized to
        // the new questionCount.
        startSession();
        QuestionNavAdapter navAdapter = ((QuestionNavAdapter) (((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter()));
        QuestionStatsItem item = navAdapter.getItem(0);
        if (item != null) {
            item.correct = 0;
            item.wrong = 0;
            item.blank = questionCount;
            item.score = 0;
        }

        correctCount = 0;
        wrongCount = 0;
        blankCount = 0;
        drawerList.setAdapter(navAdapter);
        userAnswers = new int[questionCount];
        answeredFlags = new int[questionCount];
        correctAnswers = new int[questionCount];

        Arrays.fill(correctAnswers, -1);
        Arrays.fill(userAnswers, -1);
        Arrays.fill(answeredFlags, 0);
        buildQuestionButtons(questionCount);
        currentIndex = 0;

        drawerOpen = false;
        drawerLayout.closeDrawer(Gravity.LEFT);
    }
    /**
     * Opens ImageDialog with the concorso id, the attached text and the image address, using
     * request code 999.
     */
    @Override
    public void showImage(String text, String imageUrl) {

        Intent imageIntent = new Intent(this, ImageDialog.class);
        imageIntent.putExtra("idConcorso",concorso.idConcorso);
        imageIntent.putExtra("TXTALLEGATO", text);
        imageIntent.putExtra("IMGSRC", imageUrl);

        startActivityForResult(imageIntent, 999);
    }
    /**
     * Reads each id's Domanda from the concorso's own store with answerCount choices. Each one
     * passes through shuffleChoices and is appended to the temporary table in list order.
     */
    private void loadQuestionsFromDb(List idList) {
        infoText.setText(R.string.avviaEsercitazione);
        // Choices are shuffled locally only for hasEsatte-1 contests with the preference on.
        boolean random = concorso.hasEsatte == 1 && randomizeAnswers;
        QuizDao2 contestDao = new QuizDao2(appContext, concorso.idConcorso);
        contestDao.open();
        Iterator iterator = idList.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            Domanda question = shuffleChoices(contestDao.getDomanda(id,answerCount), random);
            quizDb.insertTmpDomanda(question, concorso.idConcorso);
        }
    }
    /**
     * Downloads one batch and, on success, chains the next. For 250 ids, startSession sends 100
     * with 150 left. The first reply sends 100 with 50 left, and the second sends the last 50. The
     * third reply finds an empty batch, reads questions and closes the dialog, so three requests
     * are made.
     */
    private void fetchQuestions(final List remaining, final CopyOnWriteArrayList batch, final int batchSize) {
        String joinedIds = batch.toString();
        // Cuts the brackets from the list's toString, leaving the quoted ids separated by commas.
        String idsParam = joinedIds.substring(1, joinedIds.length() - 1);
        FirebaseCrashlytics.getInstance().log("REQUEST " + idsParam);
        PostRequests.sendPost(
                appContext,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any failure restores the retry state: the dialog is closed, the error
                        // text is shown and ready is cleared.
                        if (response == null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                            Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
                            infoText.setText(R.string.downloadError);
                            ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
                            ready = false;
                        } else {
                            // A non-null result from parseResponse signals a bad reply.
                            String invalid = new QuizRepository().parseResponse(response);
                            if (invalid != null) {
                                loadingDialog.cancel();
                                Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
                                infoText.setText(R.string.downloadError);
                                ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
                                ready = false;
                            } else {

                                infoText.setText(R.string.avviaEsercitazione);
                                // One question is loaded per id in the batch, by index, with the
                                // concorso's choice count.
                                for (int i = 0; i < batch.size(); i++) {
                                    Domanda question = QuizRepository.loadQuestion(
                                            appContext,
                                            concorso.idConcorso,
                                            i,
                                            randomizeAnswers,
                                            concorso.alternative);
                                    quizDb.insertTmpDomanda(question, concorso.idConcorso);
                                }
                                urls = QuizRepository.collectImageUrls().clone();
                                if (urls.length > 0) {
                                    (new FileDownloadTask() {
                                        @Override
                                        protected void onPreExecute() {
                                            this.context = SingleTestActivity_NEW.this;
                                            super.onPreExecute();
                                        }
                                    }).execute(urls);
                                }
                                // Splits off the next batch, at most batchSize ids, and removes it
                                // from remaining before recursing with fresh copies.
                                CopyOnWriteArrayList batchList = remaining.size() > batchSize ?
                                        new CopyOnWriteArrayList(remaining.subList(0, batchSize)) :
                                        new CopyOnWriteArrayList(remaining);
                                remaining.removeAll(batchList);
                                if (batchList.size() > 0) {
                                    fetchQuestions(new CopyOnWriteArrayList(remaining), new CopyOnWriteArrayList(batchList), batchSize);
                                } else {
                                    // Only the final callback reads the full question list and
                                    // closes the shared dialog.
                                    questions = quizDb.getTmpDomande();
                                    loadingDialog.cancel();
                                }
                            }
                        }
                    }
                },
                error -> onRequestError(error),
                "a", "d", "c", concorso.idConcorso, "b", idsParam
        );
    }

    /**
     * Same recovery as a null reply: the dialog closes if it is showing, and the start button
     * turns into a retry.
     */
    private void onRequestError(VolleyError error) {
        if (loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
        infoText.setText(R.string.downloadError);
        ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
        ready = false;
    }
    /**
     * Copies selectedIds so that the batch removals below leave the selection unchanged. The
     * temporary table is emptied first, so each load starts from nothing.
     */
    private void startSession() {
        List ids = new CopyOnWriteArrayList(selectedIds);

        quizDb.clearTmpDomande();
        // Questions are read from the local database only if the contest is downloaded and the
        // license check passes. The contest must also have hasEsatte 1, or the device must be
        // offline. Otherwise they are fetched over the network.
        if (quizDb.isDownloaded(concorso.idConcorso)
                && LicenseManager.checkLicense(appContext,false)
                && (concorso.hasEsatte == 1 || !LicenseManager.isNetworkConnected(this))) {
            try {
                loadQuestionsFromDb(ids);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                // As on the network path, a failed load is shown and the start button retries it.
                infoText.setText(R.string.downloadError);
                ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
                ready = false;
            }
        } else {
            // The first batch is taken here, and fetchQuestions takes each later one when the
            // previous reply arrives.
            CopyOnWriteArrayList batch = ids.size() > 100 ? new CopyOnWriteArrayList(ids.subList(0, 100)) : new CopyOnWriteArrayList(ids);
            ids.removeAll(batch);
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Caricamento...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            fetchQuestions(new CopyOnWriteArrayList(ids), new CopyOnWriteArrayList(batch), 100);
        }
        // On the network path this read happens before any reply, and the last batch's callback
        // replaces questions again.
        questions = quizDb.getTmpDomande();
    }

    /**
     * Reorders the choices and moves correctIndex with them. Answers A,B,C,D with correct 2,
     * picked in order 3,2,0,1, become D,C,A,B with correct 1. The result always has
     * concorso.alternative entries.
     */
    public Domanda shuffleChoices(Domanda question, boolean random) {
        // When the question carries no correct index, the stored answer is used instead. If that
        // is also -1, the order is kept and the result's correctIndex stays -1.
        boolean shouldShuffle = random;
        int correctIndex = question.correctIndex;
        int size = concorso.alternative;
        int[] usedIndices = new int[size];
        int newCorrect = -1;

        if (correctIndex == -1) {
            QuizDao dao = new QuizDao(appContext);
            correctIndex = dao.getAnswer(concorso.idConcorso, question.questionId);
            if (correctIndex == -1) {
                shouldShuffle = false;
            }
        }
        String[] answers = new String[size];
        for (int i = 0; i < size; i++) {
            int idx = i;
            if (shouldShuffle) {
                // Draws positions and rejects any already used, so every original choice appears
                // exactly once.
                do {
                    idx = new Random().nextInt(size);
                } while (usedIndices[idx] != 0);
            }
            usedIndices[idx] = 1;
            if (idx == correctIndex) {
                newCorrect = i;
            }
            answers[i] = question.answers[idx];
        }

        question.answers = answers;
        question.correctIndex = newCorrect;

        return question;
    }

    /**
     * searchMode 1 queries the server. Any other nonzero mode searches the local store. In both
     * cases the arrays are resized to the number of results.
     */
    private void startSearch() {
        if (searchMode == 1) {
            searchRemote(searchWord);
        } else {
            quizDb.clearTmpDomande();
            List ids = loadSearchResults(searchWord);
            if (ids.size() > 0) {
                try {
                    loadQuestionsFromDb(ids);
                    infoText.setText("Ricerca terminata\n" + ids.size() + ((ids.size() == 1) ? " risultato trovato" : " risultati trovati"));
                    questions = quizDb.getTmpDomande();
                    questionCount = questions.size();
                    userAnswers = new int[questionCount];
                    answeredFlags = new int[questionCount];
                    correctAnswers = new int[questionCount];
                    Arrays.fill(correctAnswers, -1);
                    Arrays.fill(userAnswers, -1);
                    Arrays.fill(answeredFlags, 0);
                    buildQuestionButtons(questionCount);
                    // The result ids become the selection, so a retry after StartTest reloads the
                    // same questions.
                    selectedIds = new ArrayList(ids);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no results, the start button is disabled and the session cannot begin.
                infoText.setText("Ricerca terminata\n" + "0 risultati trovati");
                ((Button) findViewById(R.id.btnAvvia)).setEnabled(false);
            }
        }
    }

    /**
     * Opens the concorso's own store and returns the ids that match the query word.
     */
    private List loadSearchResults(String queryWord) {
        QuizDao2 contestDao = new QuizDao2(appContext, concorso.idConcorso);
        contestDao.open();
        return contestDao.searchDomande(queryWord);
    }

    /**
     * Posts the query word with the concorso id. On success it replaces the temporary table with
     * the returned questions and sizes the arrays and buttons to them.
     */
    private void searchRemote(final String queryWord) {
        final ProgressDialog searchDialog = new ProgressDialog(this);
        searchDialog.setMessage("Caricamento...");
        searchDialog.setCancelable(false);
        searchDialog.show();
        PostRequests.sendPost(
                appContext,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        searchDialog.cancel();
                        if (response == null) {
                            Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
                            infoText.setText(R.string.downloadError);
                            findViewById(R.id.spinner1).setVisibility(View.GONE);
                            findViewById(R.id.txtInfo1).setVisibility(View.GONE);
                            ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
                            ready = false;
                        } else {
                            QuizRepository qr = new QuizRepository();
                            String errors = qr.parseResponse(response);
                            if (errors != null) {
                                Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
                                infoText.setText(R.string.downloadError);
                                ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
                                ready = false;
                            } else if (qr.count() > 0) {
                                infoText.setText("Ricerca terminata\n" + qr.count() + ((qr.count() == 1) ? " risultato trovato" : " risultati trovati"));
                                quizDb.clearTmpDomande();
                                for (int i = 0; i < qr.count(); i++) {
                                    Domanda question = QuizRepository.loadQuestion(
                                            appContext,
                                            concorso.idConcorso,
                                            i,
                                            randomizeAnswers,
                                            answerCount);
                                    quizDb.insertTmpDomanda(question, concorso.idConcorso);
                                    // The quoted ids are appended to selectedIds, matching the
                                    // form onPostCreate produces.
                                    selectedIds.add("\"" + question.questionId + "\"");
                                }
                                urls = QuizRepository.collectImageUrls().clone();
                                if (urls.length > 0) {
                                    (new FileDownloadTask() {
                                        @Override
                                        protected void onPreExecute() {
                                            this.context = SingleTestActivity_NEW.this;
                                            super.onPreExecute();
                                        }
                                    }).execute(urls);
                                }
                                questions = quizDb.getTmpDomande();
                                questionCount = questions.size();
                                userAnswers = new int[questionCount];
                                answeredFlags = new int[questionCount];
                                correctAnswers = new int[questionCount];
                                Arrays.fill(correctAnswers, -1);
                                Arrays.fill(userAnswers, -1);
                                Arrays.fill(answeredFlags, 0);
                                buildQuestionButtons(questionCount);
                            } else {
                                infoText.setText("Ricerca terminata\n" + "0 risultati trovati");
                                ((Button) findViewById(R.id.btnAvvia)).setEnabled(false);
                            }
                        }
                    }
                },
                error -> onSearchError(searchDialog, error),
                "a", "f", "c", concorso.idConcorso, "q", queryWord
        );
    }

    /**
     * Closes the progress dialog, hides the spinner and its text, and turns the start button into
     * a retry.
     */
    private void onSearchError(ProgressDialog dialog, VolleyError error) {
        dialog.cancel();
        Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
        infoText.setText(R.string.downloadError);
        findViewById(R.id.spinner1).setVisibility(View.GONE);
        findViewById(R.id.txtInfo1).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnAvvia)).setText(R.string.riprova);
        ready = false;

        Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
    }

    /**
     * Trims trailing zeros, and a comma left bare at the end, only when the text contains a comma.
     * For example, 2,750 becomes 2,75 and 3,000 becomes 3, while 2.750 is left unchanged.
     */
    private static String formatScore(String raw) {
        String result = raw;
        if (result.contains(",")) {

            result = result.replaceAll(",?0*$", "");
        }
        return result;
    }
    /**
     * A position whose correct index is unknown, or any position in a save mode, gets the save
     * action. Otherwise the button verifies.
     */
    public void updateVerifyButton(int position) {

        if ((correctAnswers[position] == -1) || (readingMode >= 4)) {
            findViewById(R.id.btnVerifica).setOnClickListener(saveClickListener);
            ((Button) findViewById(R.id.btnVerifica)).setText("Salva");
        } else {
            findViewById(R.id.btnVerifica).setOnClickListener(v -> onVerifyClick(v));
            ((Button) findViewById(R.id.btnVerifica)).setText("Verifica");
        }
    }

    private void onVerifyClick(View v) {
        verifica(v);
    }

    /**
     * Saves only when the current position has a choice. Otherwise a toast is shown.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (userAnswers[currentIndex] == -1) {
                Toast.makeText(appContext, "Nessuna risposta selezionata", Toast.LENGTH_SHORT).show();
            } else {
                submitAnswer();
            }
        }
    };

    /**
     * Folds any position into 0..questionCount-1; with 5 pages, 7 gives 2 and -1 gives 4. The
     * last-page toast is skipped when there is only one question, because then the position is 0.
     * The scroll offset puts the button's centre minus half the free width at the left edge. On a
     * 1080-pixel screen, a 100-pixel button centred at 550 gives 550 - 490 = 60.
     */
    private void selectPage(int position) {
        int pageCount = questionCount;
        int idx = ((position % pageCount) + pageCount) % pageCount;
        questionButtons.get(currentIndex).setPressed(false);
        currentIndex = idx;
        if ((idx == pageCount - 1) && (position > 0)) {
            Toast.makeText(SingleTestActivity_NEW.this, R.string.txt_testOver, Toast.LENGTH_LONG).show();
        }
        Button btn = questionButtons.get(currentIndex);
        btn.setPressed(true);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int buttonWidth = btn.getWidth();

        int center = (btn.getLeft() + btn.getRight()) / 2;
        int scrollX = center - ((screenWidth - buttonWidth) / 2);
        View scrollView = findViewById(R.id.hScroll);
        scrollView.scrollTo(scrollX, 0);
    }
    /**
     * Going past the last page wraps to the first.
     */
    public void goToNextQuestion() {
        RecyclerView.Adapter adapter = pager.getAdapter();
        boolean atEnd = adapter != null && pager.getCurrentItem() == adapter.getItemCount() - 1;
        if (atEnd) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    /**
     * Going back from the first page wraps to the last. adapter is not null whenever atStart is
     * true.
     */
    public void goToPreviousQuestion() {
        RecyclerView.Adapter adapter = pager.getAdapter();
        boolean atStart = adapter != null && pager.getCurrentItem() == 0;
        if (atStart) {
            pager.setCurrentItem(adapter.getItemCount() - 1);
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Acts only on an unverified position that has a choice, and asks that page's fragment to mark
     * the selected answer.
     */
    public void verifica(View v) {
        if (answeredFlags[currentIndex] == 0 && userAnswers[currentIndex] != -1) {
            QuestionPagerAdapter adapter = (QuestionPagerAdapter) pager.getAdapter();
            adapter.refreshFragment(currentIndex);
        }
    }


    /**
     * In readingMode 1, showing a page records the topic position reached. The stats line shows
     * the first two stored counts, correct and attempts, as recordAnswer writes them.
     */
    private void showQuestionStats(int position) {
        if (questions == null || questions.size() == 0) {
            return;
        }
        Domanda question = questions.get(position);
        if (readingMode == 1) {
            int total = quizDb.countStatDom(concorso.idConcorso, question.topicCode);
            quizDb.insertStatMat(concorso.idConcorso, question.topicCode, startNumber + position + 1, total);
        }
        TextView statsText = findViewById(R.id.txtStat1);
        try {
            List<Integer> stats = quizDb.getStatCounts(concorso.idConcorso, question.questionId);
            if (stats.size() != 0) {
                statsText.setText(String.format(Locale.getDefault(), getString(R.string.txt_stat),
                        stats.get(0), stats.get(1)));
            } else {
                statsText.setText(String.format(getString(R.string.txt_stat), 0, 0));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void openDrawer(View view) {
        drawerOpen = true;
        drawerLayout.openDrawer(Gravity.LEFT);
    }
    /**
     * Used in save modes. The position is marked, and the 1-based choice is posted, so index 2 is
     * sent as 3. The choice is also stored locally straight away without waiting for the reply,
     * and becomes the position's correct index.
     */
    private void submitAnswer() {
        answeredFlags[currentIndex] = 1;
        final String questionId = questions.get(currentIndex).questionId;
        String selected = String.valueOf(userAnswers[currentIndex] + 1);
        final ProgressDialog postDialog = new ProgressDialog(this);
        postDialog.setMessage("Caricamento...");
        postDialog.setCancelable(false);
        postDialog.show();
        PostRequests.sendPost(
                appContext,
                response -> onSendResult(postDialog, (String) response),
                error -> onSendError(postDialog, error),
                "a", "w", "c", concorso.idConcorso, "n", questionId, "r", selected
        );
        quizDb.updateAnswer(concorso.idConcorso, questionId, userAnswers[currentIndex]);
        correctAnswers[currentIndex] = userAnswers[currentIndex];
    }
    /**
     * Counts as sent only when the reply is a JSON array whose first object has result equal to
     * ok. Anything else shows an error toast.
     */
    private void onSendResult(ProgressDialog dialog, String response) {
        dialog.cancel();
        if (response == null) {
            Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
        } else {
            String result = "";
            try {
                JSONArray arr = new JSONArray(response);
                JSONObject obj = arr.getJSONObject(0);
                result = obj.getString("result");
                if (!result.equals("ok")) {
                    Toast.makeText(appContext, "Errore nell'invio della risposta", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(appContext, "Errore nell'invio della risposta", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(appContext, "Risposta inviata", Toast.LENGTH_SHORT).show();
        }
    }

    private void onSendError(ProgressDialog dialog, VolleyError error) {
        dialog.cancel();
        Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same steps as submitAnswer, but for the given position. The posted value comes from
     * userAnswers at that position.
     */
    @Override
    public void markAnswer(int position, int answer) {
        answeredFlags[position] = 1;
        final String questionId = questions.get(position).questionId;
        String selected = String.valueOf(userAnswers[position] + 1);
        final ProgressDialog postDialog = new ProgressDialog(this);
        postDialog.setMessage("Caricamento...");
        postDialog.setCancelable(false);
        postDialog.show();
        PostRequests.sendPost(
                appContext,
                response -> onSendSuccess(postDialog, (String) response),
                error -> dismissOnError(postDialog, error),
                "a", "w", "c", concorso.idConcorso, "n", questionId, "r", selected
        );
        quizDb.updateAnswer(concorso.idConcorso, questionId, userAnswers[position]);
        correctAnswers[position] = userAnswers[position];
    }

    /**
     * A failed post only closes the dialog, with no message.
     */
    private static void dismissOnError(ProgressDialog dialog, VolleyError error) {
        dialog.cancel();
    }

    private void onSendSuccess(ProgressDialog dialog, String response) {
        dialog.cancel();
        if (response != null) {
            try {
                // As in onSendResult, only a reply whose result is "ok" counts as sent.
                if (!new JSONArray(response).getJSONObject(0).getString("result").equals("ok")) {
                    Toast.makeText(appContext, "Errore nell'invio della risposta", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(appContext, "Errore nell'invio della risposta", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(appContext, "Risposta inviata", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Syncs the answer to StatsRepository when a user is signed in and sync is enabled. It then
     * updates the per-question counts [correct, attempts, third] and moves the question between
     * the topic's percentage bands.
     */
    private void recordAnswer(int position, int isCorrect) {
        try {
            String domId = questions.get(position).questionId;
            String matId = questions.get(position).topicCode;
            if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                    SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false)) {
                StatsRepository.Companion.getInstance().recordAnswer(
                        concorso.idConcorso, matId, domId, isCorrect,
                        1, 0, totalMatQuestions
                );
            }
            float percentage;
            float prevPercentage;
            int attemptInc;
            List<Integer> stats = quizDb.getStatCounts(concorso.idConcorso, domId);
            // A first answer starts the counts at isCorrect of 1. attemptInc is 1 only here, so
            // the topic's attemptedCount counts distinct questions.
            if (stats.size() == 0) {
                attemptInc = 1;
                stats.add(Integer.valueOf(isCorrect));
                stats.add(Integer.valueOf(1));
                stats.add(Integer.valueOf(0));
                percentage = 100.0f * isCorrect;
                prevPercentage = -1.0f;
            } else {
                attemptInc = 0;
                // For example, 3 correct out of 4 gives 75%. Another correct answer gives 4 of 5,
                // 80%, and the question stays in good. A wrong one gives 60%, moving it from good
                // to sufficient.
                percentage = (float) (stats.get(0) + isCorrect) / (stats.get(1) + 1) * 100.0f;
                prevPercentage = (float) stats.get(0) / stats.get(1) * 100.0f;
                stats.set(0, stats.get(0) + isCorrect);
                stats.set(1, stats.get(1) + 1);
            }

            quizDb.insertStatDom(concorso.idConcorso, matId, domId, stats.get(0), stats.get(1), stats.get(2));
            statsText.setText(String.format(getString(R.string.txt_stat), stats.get(0), stats.get(1)));
            Materia mat = quizDb.getStatMat(concorso.idConcorso, matId);
            if (mat == null) {
                quizDb.insertStatMat(concorso.idConcorso, matId, startNumber + position + 1, 1);
                mat = new Materia(concorso.idConcorso, matId);
            } else {
                quizDb.updateStatMat(concorso.idConcorso, matId, startNumber + position + 1, mat.attemptedCount + attemptInc);
            }
            // When the percentage is unchanged, as with 100% followed by another correct answer,
            // no band moves.
            if (percentage != prevPercentage) {
                if (percentage >= 99.0) {
                    mat.excellent++;
                }
                if ((percentage >= 90.0) && (percentage < 99.0)) {
                    mat.optimal++;
                }
                if ((percentage >= 70.0) && (percentage < 90.0)) {
                    mat.good++;
                }
                if ((percentage >= 50.0) && (percentage < 70.0)) {
                    mat.sufficient++;
                }
                if ((percentage >= 30.0) && (percentage < 50.0)) {
                    mat.mediocre++;
                }
                if (percentage < 30.0) {
                    mat.insufficient++;
                }
                // A question seen for the first time has no old band. Instead, negativeTotal is
                // decreased.
                if (prevPercentage != -1.0) {
                    if (prevPercentage >= 99.0) {
                        mat.excellent--;
                    }
                    if ((prevPercentage >= 90.0) && (prevPercentage < 99.0)) {
                        mat.optimal--;
                    }
                    if ((prevPercentage >= 70.0) && (prevPercentage < 90.0)) {
                        mat.good--;
                    }
                    if ((prevPercentage >= 50.0) && (prevPercentage < 70.0)) {
                        mat.sufficient--;
                    }
                    if ((prevPercentage >= 30.0) && (prevPercentage < 50.0)) {
                        mat.mediocre--;
                    }
                    if (prevPercentage < 30.0) {
                        mat.insufficient--;
                    }
                } else {
                    mat.negativeTotal--;
                }
            }
            quizDb.saveMateriaStats(concorso.idConcorso, matId, mat);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds one page per question. The item count is read from questions each time, so it follows
     * the list that startSession or a search left in place.
     */
    private class QuestionPagerAdapter extends FragmentStateAdapter {
        public QuestionPagerAdapter(@NonNull FragmentActivity activity) {
            super(activity);
        }


        /**
         * Finds the page by the tag ViewPager2 gives its fragments, "f" followed by the item id,
         * which by default is the position.
         */
        public void refreshFragment(int index) {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("f" + index);
            ((TestFragment)frag).markSelectedAnswer();
        }
        @Override
        public int getItemCount() {
            return questions.size();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Domanda question = questions.get(position);
            // Each page gets its question, the concorso, its position and the total count.
            return TestFragment.newInstance(question, concorso, position,questionCount);
        }
    }


}
