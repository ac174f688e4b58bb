/*
 * Shows a grid of per-question statistics for one subject of a competition and lets the user pick
 * questions from it to start a test. loadStats chooses the source: Firestore for a signed-in user
 * with sync enabled, through buildStatsAdapter or StatLoadListener, otherwise the local database
 * through the background StatLoadTask. State lives in static fields (grid, activity, competition
 * id, subject index, selection, database) that the task and the other listener classes in the
 * package share. The lifecycle order matters: onCreate makes the choice listener, onCreateView
 * opens the database, onActivityCreated reads the arguments and wires the grid before the first
 * load, and onResume loads again.
 */
package app.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.miterix.quiz.util.CustomViewPager;
import com.galnovia.quiz.R;
import app.db.QuizDao;
import app.db.QuizDao2;
import app.license.LicenseManager;
import model.Materia;
import androidx.appcompat.app.AppCompatActivity;
import stats.StatsRepository;

import java.util.ArrayList;
import java.util.List;

public class StatDetailFragment2 extends Fragment {
  /**
   * The one background load task, kept static so loadStats can skip while it runs, onDestroyView
   * can cancel it, and the task's own loops can check isCancelled through it.
   */
  private static StatLoadTask loadTask;

  private static QuizDao localDatabase;
  /**
   * Quoted question keys picked in the action mode, as Strings in a raw List; cleared when a new
   * mode opens, after a test starts and in onDestroyView.
   */
  static List selectedQuestions;
  /**
   * Index into the subject list ordered by name ascending; every lookup reloads the list in that
   * order, so the index keeps pointing to the same subject.
   */
  private static int subjectPosition;
  private static String competitionId;
  static StatMultiChoiceListener multiChoiceListener;
  /**
   * Static so StatItemClickListener and StatLoadListener, which hold no fragment reference, can
   * set the adapter and check items; replaced on each onActivityCreated.
   */
  static GridView gridView;
  static ActionMode actionMode;
  private static AppCompatActivity quiz_activity;
  private static Context appContext;
  /**
   * Band from the "voto" argument; below 6 lists questions with band stats, 6 or above takes the
   * path that lists questions without stored answers.
   */
  private int grade;

  /**
   * Builds the grid from a Firestore query: each id_dom loses its first three characters, so
   * "ABC0042" becomes the label "42". A failed task leaves the adapter null, which shows the empty
   * notice just like an empty result; UI errors are recorded, not thrown.
   */
  private static void buildStatsAdapter(Task<QuerySnapshot> task) {
    ArrayList<String> items = new ArrayList<>();
    ArrayList<Float> stats = new ArrayList<>();
    StatAdapter stat_adapter = null;

    if (task.isSuccessful()) {
      for (QueryDocumentSnapshot document : task.getResult()) {
        items.add(String.valueOf(Integer.parseInt(document.getString("id_dom").substring(3))));
        int answered = document.getLong("risp").intValue();
        int correct = document.getLong("ok").intValue();
        // Float division: 3 correct of 4 answered gives 0.75; an answered count of 0 yields NaN or
        // infinity rather than an exception.
        stats.add((((float) correct / answered)));
      }
      stat_adapter = new StatAdapter(quiz_activity, items, stats);
    }

    try {
      if (stat_adapter == null || stat_adapter.isEmpty()) {
        quiz_activity.findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
        quiz_activity.findViewById(R.id.stat_lay).setVisibility(View.VISIBLE);
        View txt = quiz_activity.findViewById(R.id.txtstatempty);
        txt.setVisibility(View.VISIBLE);
      } else {
        quiz_activity.findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
        quiz_activity.findViewById(R.id.stat_lay).setVisibility(View.VISIBLE);
        gridView.setAdapter(stat_adapter);
        gridView.setOnItemClickListener(new StatItemClickListener());
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  // region LIFECYCLE METHODS



  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
    appContext = getActivity().getApplicationContext();
    // Cast to AppCompatActivity because onDestroyView uses its support action bar.
    quiz_activity = (AppCompatActivity) getActivity();

    //databases
    initDatabase();

    View view = inflater.inflate(R.layout.statdetail_fragment, group, false);

    // The card gets match-parent params with an 8dp margin on every side and is wrapped in a
    // FrameLayout, so the margin shows around the card.
    ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    ViewGroup relLayout = new FrameLayout(quiz_activity);

    // 8dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
        getResources().getDisplayMetrics());
    params.setMargins(margin, margin, margin, margin);

    view.setLayoutParams(params);
    view.setLayoutParams(params);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    // Any stored theme_color other than "dark" gets the light card; a missing value counts as
    // dark.
    String theme = preferences.getString("theme_color", "dark");

    if (theme.equals("dark")) {
      view.setBackgroundResource(R.drawable.background_card_dark);
    } else {
      view.setBackgroundResource(R.drawable.background_card);
    }

    relLayout.addView(view);

    return relLayout;
  }

  /**
   * Clears the subtitle, stops a running local load, drops the grid's checks and the selection,
   * and closes an open action mode.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (quiz_activity != null) {
      quiz_activity.getSupportActionBar().setSubtitle(null);
    }

    if (loadTask != null) {
      // Cancels with interrupt; the task's loops see isCancelled through loadTask and stop early.
      loadTask.cancel(true);
    }

    gridView.clearChoices();
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    selectedQuestions.clear();

    if (actionMode != null) {
      actionMode.finish();
    }
  }

  /**
   * Reloads on every resume, so stats from a test started here show up on return; on first display
   * this follows the load in onActivityCreated, and the running-task check in loadStats keeps the
   * local path from starting a second task.
   */
  @Override
  public void onResume() {
    super.onResume();
    loadStats(subjectPosition, grade);
  }

  /**
   * Runs after onCreateView, so the grid in the activity layout can be found; it resets the
   * selection, reads the arguments, sets multi-select with the shared listener, then loads.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    selectedQuestions = new ArrayList<String>();

    subjectPosition = getArguments().getInt("materia");
    competitionId = getArguments().getString("concorso");
    grade = getArguments().getInt("voto");

    gridView = quiz_activity.findViewById(R.id.gridView1);
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    gridView.setMultiChoiceModeListener(multiChoiceListener);

    loadStats(subjectPosition, grade);
  }

  /**
   * Creates the choice listener before onActivityCreated attaches it to the grid.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    multiChoiceListener = new StatMultiChoiceListener();
    appContext = getActivity();
    quiz_activity = (AppCompatActivity) getActivity();
  }

  // endregion

  public static void loadStats(int subject, int grade) {
    // Resets checked items, then picks the subject list: the downloaded competition database when
    // it is downloaded and the license check passes, otherwise the internal one, both ordered by
    // name.
    gridView.clearChoices();
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

    ArrayList<Materia> materie = null;

    if (localDatabase.isDownloaded(competitionId) && LicenseManager.checkLicense(appContext, false)) {
      // Se il concorso è scaricato, utilizziamo database esterno
      QuizDao2 contestDb = new QuizDao2(appContext, competitionId);
      materie = contestDb.getMaterie(null, "nome ASC");
    } else {
      // Altrimenti, utilizziamo il database interno
      materie = localDatabase.getTmpMaterie(null, "nome ASC");
    }



    // With no subjects or no activity nothing is loaded; an out-of-range subject index throws
    // inside the try and is only recorded.
    if (materie.size() > 0 && quiz_activity != null) {
      try {
        TextView nomeMat = quiz_activity.findViewById(R.id.txtStatNome);
        nomeMat.setText((materie.get(subject)).name);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        boolean sync = user != null
            && SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false);


        // se sync è su e utente autenticato, usa Firestore
        if (user != null && sync) {
          // Display loading message on UI.
          quiz_activity.findViewById(R.id.loadingStat1).setVisibility(View.VISIBLE);
          quiz_activity.findViewById(R.id.stat_lay).setVisibility(View.INVISIBLE);
          quiz_activity.findViewById(R.id.txtstatempty).setVisibility(View.INVISIBLE);
          // Bands below 6 query stats by band and feed buildStatsAdapter; otherwise the stat_mat
          // document named uid_competition_subject is read and StatLoadListener shows its question
          // list.
          if (grade < 6) {
            StatsRepository.Companion.getInstance()
              .queryStatsByVote(competitionId, (materie.get(subject)).id, grade)
              .addOnCompleteListener(task -> buildStatsAdapter(task));
          } else {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference docRef = db.collection("stat_mat")
                .document(user.getUid() + "_" + competitionId + "_" + materie.get(subject).id);
            docRef.get().addOnCompleteListener(new StatLoadListener(materie, subject));
          }
        } else {
          // Skip if a load task is already running and not cancelled.
          if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING && !loadTask.isCancelled()) {
            // The running task will fill the grid, so a second task is not started.
            return;
          }

          // Load the stats from the local database in the background.
          loadTask = new StatLoadTask();
          // Passed as varargs: params[0] is the subject index, params[1] the band.
          Integer[] attr = {subject, grade};
          loadTask.execute(attr);
        }
      } catch (Exception e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  private static Context getAppContext() {
    return appContext;
  }

  /**
   * Read by StatLoadListener and StatSaveListener to build Firestore queries and document ids.
   */
  static String getCompetitionId() {
    return competitionId;
  }

  static AppCompatActivity getQuizActivity() {
    return quiz_activity;
  }

  /**
   * Starts the test with only the selected questions: mode 0 comes from the run item, 1 from the
   * read item. Does nothing while the selection is empty.
   */
  private void startTest(int mode)
  {


    if (selectedQuestions.size()>0)
    {
      ArrayList<Materia> materie = null;

      if (localDatabase.isDownloaded(competitionId) && LicenseManager.checkLicense(appContext, false))
      {
        // Se il concorso è scaricato, utilizziamo database esterno
        QuizDao2 contestDb = new QuizDao2(appContext, competitionId);
        materie = contestDb.getMaterie(null, "nome ASC");
      }
      else
      {
        // Altrimenti, utilizziamo il database interno
        materie = localDatabase.getTmpMaterie(null, "nome ASC");
      }

      // Same source choice and name order as loadStats, so subjectPosition gives the same subject.
      String idMateria = (materie.get(subjectPosition)).id;


      Intent i = new Intent(quiz_activity, SingleTestActivity_NEW.class);
      i.putExtra("idConcorso", competitionId);
      i.putExtra("readingMode", mode);
      i.putExtra("searchMode", 0);
      i.putExtra("matID", idMateria);
      i.putExtra("inizio", 0);
      i.putExtra("fine", 0);
      i.putExtra("randIntervallo",0);
      i.putExtra("random",selectedQuestions.size());

      // The raw list is copied into the ArrayList<String> that putStringArrayListExtra takes,
      // before the selection is cleared below.
      ArrayList<String> arraylist = new ArrayList<>(selectedQuestions);
      i.putStringArrayListExtra("lista", arraylist);

      i.putExtra("numDomandeMat",(materie.get(subjectPosition)).numDomande);

      quiz_activity.startActivity(i);

      selectedQuestions.clear();
    }
  }

  private void initDatabase() {
    localDatabase = new QuizDao(quiz_activity);
  }



  /**
   * Drives the grid's multi-select mode: opening it hides the tabs and locks paging, each check
   * toggles a key in selectedQuestions and shows the count as title, and closing restores tabs and
   * paging.
   */
  public class StatMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Handling happens in the per-item listeners set in onCreateActionMode.
      return true;

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Cleared before the first check callback, so keys from an earlier mode are not carried
      // over.
      selectedQuestions.clear();
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.statdetail, menu);

      menu.findItem(R.id.mnu_selall).setOnMenuItemClickListener(selectAllListener);
      menu.findItem(R.id.mnu_read).setOnMenuItemClickListener(readListener);
      menu.findItem(R.id.mnu_run).setOnMenuItemClickListener(runListener);

      // The mode opens on the first checked item, so the title starts at "1";
      // onItemCheckedStateChanged then sets the real count.
      mode.setTitle("1");
      StatDetailFragment2.actionMode = mode;
      TabLayout tabs = (TabLayout) getQuizActivity().findViewById(R.id.tabs);
      CustomViewPager viewPager = (CustomViewPager) getQuizActivity().findViewById(R.id.pager1);
      tabs.setVisibility(View.GONE);
      viewPager.setPagingEnabled(false);

      return true;
    }

    private MenuItem.OnMenuItemClickListener selectAllListener = new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Checks at most the first 100 items, e.g. a grid of 250 gets 100 checked and a notice.
        // Checked items are skipped because onItemCheckedStateChanged toggles a key on each call.
        int numChoices = gridView.getCount();
        int customMax = 100;

        if (numChoices > customMax) {
          Toast.makeText(getAppContext(), "Ci sono troppe domande\nSaranno selezionate solo le prime " + customMax + ".", Toast.LENGTH_SHORT).show();
          numChoices = customMax;
        }

        for (int i = 0; i < numChoices; i++) {
          if (!gridView.isItemChecked(i)) {
            gridView.setItemChecked(i, true);
          }
        }
        return true;
      }

    };

    /**
     * Run starts the test in mode 0; the read item below uses mode 1.
     */
    private MenuItem.OnMenuItemClickListener runListener = new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        startTest(0);
        return true;
      }

    };

    private MenuItem.OnMenuItemClickListener readListener = new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        startTest(1);
        return true;
      }

    };

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Undoes onCreateActionMode and clears the static mode so onDestroyView does not finish it
      // again.
      TabLayout tabs = (TabLayout) getQuizActivity().findViewById(R.id.tabs);
      CustomViewPager viewPager = (CustomViewPager) getQuizActivity().findViewById(R.id.pager1);
      tabs.setVisibility(View.VISIBLE);
      viewPager.setPagingEnabled(true);

      actionMode = null;

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
      // The grid item is its label string, the question number, e.g. "42".
      int questionNumber = Integer.parseInt((String) gridView.getItemAtPosition(position));
      String idMateria = null;
      ArrayList<Materia> materie = null;

      if (localDatabase.isDownloaded(competitionId) && LicenseManager.checkLicense(appContext, false)) {
        // Se il concorso è scaricato, utilizziamo database esterno
        QuizDao2 contestDb = new QuizDao2(appContext, competitionId);
        materie = contestDb.getMaterie(null, "nome ASC");
      } else {
        // Altrimenti, utilizziamo il database interno
        materie = localDatabase.getTmpMaterie(null, "nome ASC");
      }

      idMateria = (materie.get(subjectPosition)).id;

      // quoted question id: subject id followed by the four-digit question number
      String key = String.format("\"%s%04d\"", idMateria, questionNumber);

      // Toggle: with subject "ABC" and item "42" the key "ABC0042" in double quotes is added on
      // the first call and removed on the next.
      if (selectedQuestions.contains(key)) {
        selectedQuestions.remove(key);
      } else {
        selectedQuestions.add(key);
      }
      mode.setTitle("" + (selectedQuestions.size()));

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return true;
    }
  }

  /**
   * Builds the local-database adapter off the UI thread and shows it on completion; it reads the
   * fragment's static fields.
   */
  private static class StatLoadTask extends AsyncTask<Integer, Void, StatAdapter> {

    /**
     * Below band 6 lists each question with band stats and its correct ratio; otherwise lists
     * questions with no stored counts at a zero ratio.
     */
    protected StatAdapter loadAdapter(Integer... params) {
      String materia = null;
      int numDomande = 0;

      ArrayList<Materia> list = null;

      if (localDatabase.isDownloaded(competitionId) && LicenseManager.checkLicense(appContext, false)) {
        // Se il concorso è scaricato, utilizziamo database esterno
        QuizDao2 contestDb = new QuizDao2(appContext, competitionId);
        list = contestDb.getMaterie(null, "nome ASC");
      } else {
        // Altrimenti, utilizziamo il database interno
        list = localDatabase.getTmpMaterie(null, "nome ASC");
      }

      // params[0] indexes the name-ordered subject list; the subject's numDomande bounds the loop
      // below.
      materia = (list.get(params[0])).id;
      numDomande = (list.get(params[0])).numDomande;

      // get grade from parameters passed to this task
      int grade = params[1];

      // create empty arrays for question numbers and percentages
      List numbers = new ArrayList();
      List<Float> percentages = new ArrayList<Float>();
      String key = "";

      // grades below 6 are read from the local stats table
      if (grade < 6) {

        // get results for the requested grade, stored in local database
        Cursor mCursor = localDatabase.queryStatDomByBand(competitionId, materia, grade);

        // loop through items and add quiz numbers to numbers array, add percentage to percentage array
        while (mCursor.moveToNext()) {
          // check if task has been cancelled
          if (loadTask.isCancelled()) {

            break;
          }

          // read current question id
          String id_dom = mCursor.getString(mCursor.getColumnIndex("id_dom"));
          // log more details in case of error
          FirebaseCrashlytics.getInstance().log("idmat = " + materia);
          FirebaseCrashlytics.getInstance().log("iddt = " + id_dom);
          FirebaseCrashlytics.getInstance().log("idc = " + competitionId);

          // parse id_dom to extract question number and add it to the numbers array
          numbers.add(String.valueOf(Integer.parseInt(id_dom.substring(3))));

          if (grade == 6) {
            percentages.add((float) 0);
          } else {
            // read answer counts for the current question
            int answered = mCursor.getInt(mCursor.getColumnIndex("risp"));
            int correct = mCursor.getInt(mCursor.getColumnIndex("ok"));

            // add ratio of correct answers to percentage array
            percentages.add((((float) correct / answered)));
          }
        }

        // Reached after a cancel break as well, so the cursor is always closed.
        mCursor.close();
      } else {
        // loop through questions for the selected subject
        for (int i = 0; i < numDomande; i++) {

          if (loadTask.isCancelled()) return null;

          // create an id for the current question
          int idDom = i + 1;
          // Subject id plus a four-digit number, e.g. "ABC" and question 7 give "ABC0007"; numbers
          // above 9999 get more digits.
          key = String.format("%s%04d", materia, idDom);

          // log more details in case of error
          FirebaseCrashlytics.getInstance().log("idmat = " + materia);
          FirebaseCrashlytics.getInstance().log("idmat = " + key);
          FirebaseCrashlytics.getInstance().log("idmat = " + competitionId);


          // read stored stats for this question from local database
          List answers = localDatabase.getStatCounts(competitionId, key);

          // questions never answered are listed with a zero ratio
          if (answers.size() == 0 && grade == 6) {
            // Only at band exactly 6 are questions listed, by their 1-based number; bands above 6
            // leave the grid empty.
            numbers.add(String.valueOf(idDom));
            percentages.add((float) 0);
          }

        }
      }

      return new StatAdapter(getQuizActivity(), numbers, percentages);
    }

    @Override
    protected void onPreExecute() {
      // Runs on the UI thread before the load: shows the spinner and hides the grid layout.
      getQuizActivity().findViewById(R.id.loadingStat1).setVisibility(View.VISIBLE);
      getQuizActivity().findViewById(R.id.stat_lay).setVisibility(View.INVISIBLE);
    }

    /**
     * Null or empty shows the empty notice; otherwise the grid gets the adapter and a tap checks
     * the tapped item.
     */
    protected void deliverStats(StatAdapter stat_adapter) {
      try {
        //check if position array has data and display notice if it doesn't
        if (stat_adapter == null || stat_adapter.isEmpty()) {
          getQuizActivity().findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
          getQuizActivity().findViewById(R.id.stat_lay).setVisibility(View.VISIBLE);
          View txt = getQuizActivity().findViewById(R.id.txtstatempty);
          txt.setVisibility(View.VISIBLE);
        } else {
          getQuizActivity().findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
          getQuizActivity().findViewById(R.id.stat_lay).setVisibility(View.VISIBLE); // display layout

          //1.set StatAdapter as grid content (display grid)
          gridView.setAdapter(stat_adapter);

          //3.set grid click listener
          gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
              gridView.setItemChecked(position, true);
            }
          });
        }
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }

    @Override
    protected StatAdapter doInBackground(Integer... params) {
      return loadAdapter(params);
    }

    /**
     * Called on the UI thread only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(StatAdapter adapter) {
      deliverStats(adapter);
    }
  }
}
