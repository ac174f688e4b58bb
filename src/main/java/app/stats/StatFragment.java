/*
 * Shows per-subject grade counts for one contest in a list and lets the user open a subject's
 * detail, open the folder view, or reset a subject's counts. The fragment keeps its state in
 * static fields: onCreate stores the host activity, application context and contest id, and
 * onCreateView uses that activity to build the local store, so it must run after onCreate.
 * refreshStats rebuilds the count table from the local store for signed-out users, or
 * asynchronously through loadRemoteCounts from a Firestore query for signed-in users. The click
 * listeners read their row data from view tags that the adapter is expected to set.
 */
package app.stats;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.info.SingleActivity_NEW;
import com.galnovia.quiz.R;

import app.license.LicenseManager;
import app.db.QuizDao;
import app.db.QuizDao2;
import stats.StatsRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import model.Materia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StatFragment extends Fragment {

    /**
     * Static, so every instance and the static getters share the same activity, view, table, store
     * and adapter; the last fragment to run onCreate or onCreateView wins.
     */
    private static AppCompatActivity hostActivity;
    static String contestId;
    static View statView;
    /**
     * One row per subject, in the order of the subject list built by refreshStats, and seven
     * columns: 0 to 5 are the graded outcomes and 6 is the unanswered count.
     */
    private static int[][] counts;
    private static QuizDao statStore;
    /**
     * Index i of these labels and of gradeColors matches column i of counts, with the last entry
     * being the unanswered column.
     */
    static String[] gradeLabels = {"Eccellente", "Ottimo", "Buono", "Sufficiente", "Mediocre", "Insufficiente", "Senza Risposta"};
    static String[] gradeColors = {"#0066FF", "#00FF00", "#CCFF33 ", "#FFCC33", "#FF3300", "#CC0000", "#999999"};
    private static Context appContext;
    /**
     * Kept across refreshes so the flipped state and the selected row survive a rebuild for the
     * same contest.
     */
    private static StatAdapter2 adapter;

    /**
     * Depends on hostActivity, which onCreate sets before onCreateView calls this.
     */
    private void initStatStore() {
        statStore = new QuizDao(hostActivity);
    }
    public static StatFragment newInstance(int value) {
        return new StatFragment();
    }

    /**
     * Only inflates and sizes the view; the list is filled later by refreshStats from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initStatStore();

        hostActivity.getSupportActionBar().setSubtitle(null);

        // inflates the stat layout
        statView = inflater.inflate(R.layout.stat_fragment, container, false);

        // gestione margini interni ad android
        FrameLayout.LayoutParams layoutParams
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Converts 8dp to pixels for the current density, so a density of 2.0 gives a 16 pixel
        // margin on every side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        // imposta i nuovi parametri
        statView.setLayoutParams(layoutParams);

        statView.setLayoutParams(layoutParams);

        return statView;



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SingleActivity_NEW.setListener(null);
    }

    /**
     * Reads the contest id again from the host intent, so it matches the current activity even if
     * another instance changed the shared field.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contestId = hostActivity.getIntent().getStringExtra("idConcorso");
    }

    /**
     * Registers this fragment again because onDestroy clears the registration, then rebuilds the
     * list each time the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        SingleActivity_NEW.setListener(this);
        refreshStats();
        // Scrolls back to the row chosen before leaving, for example after returning from the
        // detail screen; on the remote path the adapter set here may still be the previous one
        // until the query completes.
        if(statView != null) {
            ListView statList = statView.findViewById(R.id.statGrid1);
            if(statList != null && adapter != null) {
                statList.setSelection(adapter.selectedIndex);
            }
        }
    }
    /**
     * Opens the folder view for the current contest and adds it to the back stack, so Back returns
     * to this list.
     */
    private View.OnClickListener cardsClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            Fragment cardsFragment = new CardsFragment();
            Bundle arguments = new Bundle();
            arguments.putString("concorso", contestId);
            cardsFragment.setArguments(arguments);
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame1, cardsFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();


        }
    };

    /**
     * Asks for confirmation, then clears one subject's counts; the subject id, display name and
     * row index come from the tags stat_idmat, stat_tmat and stat_mat on the clicked view.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // A view without a subject id tag does nothing on click.
            if(v.getTag(R.id.stat_idmat) != null) {

                new AlertDialog.Builder(StatFragment.hostActivity)
                        .setMessage("Azzerare le statistiche per '" + v.getTag(R.id.stat_tmat).toString() + "'?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {


                                final ProgressDialog progress =new  ProgressDialog(StatFragment.getHostActivity());
                                progress.setMessage("Eliminazione...");
                                progress.setIndeterminate(true);
                                progress.setCancelable(false);
                                progress.show();

                                // Remote deletion happens only when a user is signed in and the
                                // sync_enabled preference is true; otherwise only the local store
                                // is reset.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null && SecurePrefs.Companion.getPreferences(getAppContext()).getBoolean("sync_enabled", false)) {
                                    // The local reset waits for this callback, so the local and
                                    // remote counts are cleared together or the local ones are
                                    // left as they were.
                                    StatsRepository.Companion.getInstance().deleteMaterialStats(contestId, v.getTag(R.id.stat_idmat).toString(), new Function1() {
                                        public Unit handleResult(Boolean success) {
                                            // On a false result nothing is reset, but the progress
                                            // dialog is still dismissed below.
                                            if (success) {
                                                getStatStore().resetStats(contestId, v.getTag(R.id.stat_idmat).toString());
                                                // Stores the row index so the rebuilt list scrolls
                                                // back to the subject that was just reset.
                                                adapter.selectedIndex = Integer.parseInt(v.getTag(R.id.stat_mat).toString());

                                                refreshStats();
                                                ListView statList = statView.findViewById(R.id.statGrid1);
                                                if (statList != null) {
                                                    statList.setSelection(adapter.selectedIndex);
                                                }

                                                if (FirebaseAuth.getInstance().getCurrentUser() == null || !SecurePrefs.Companion.getPreferences(getAppContext()).getBoolean("sync_enabled", false)) {
                                                    Toast.makeText(getAppContext(), "Statistiche azzerate", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            // Dismissed whether or not the deletion succeeded, so
                                            // the non-cancelable dialog does not stay on screen.
                                            if(progress.isShowing()) {
                                                progress.dismiss();
                                            }
                                            return null;
                                        }

                                        // Function1 is used here without a type argument, so the
                                        // result arrives as Object and is cast to Boolean before
                                        // being handled.
                                        @Override
                                        public Object invoke(Object result) {
                                            return handleResult((Boolean) result);
                                        }
                                    });
                                } else {
                                    // Same steps as the success callback, but run at once because
                                    // no remote copy is kept.
                                    getStatStore().resetStats(contestId, v.getTag(R.id.stat_idmat).toString());
                                    adapter.selectedIndex = Integer.parseInt(v.getTag(R.id.stat_mat).toString());

                                    refreshStats();
                                    ListView statList = statView.findViewById(R.id.statGrid1);
                                    if (statList != null) {
                                        statList.setSelection(adapter.selectedIndex);
                                    }

                                    if (FirebaseAuth.getInstance().getCurrentUser() == null || !SecurePrefs.Companion.getPreferences(getAppContext()).getBoolean("sync_enabled", false)) {
                                        Toast.makeText(getAppContext(), "Statistiche azzerate", Toast.LENGTH_SHORT).show();
                                    }
                                    if(progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .show();
            }

        }
    };

    /**
     * Opens the detail screen for one subject and grade, passing the row index, grade index and
     * contest id as arguments.
     */
    private View.OnClickListener detailClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            Fragment detailFragment = new StatDetailFragment2();
            Bundle arguments = new Bundle();
            // Remembers the row so onResume can scroll back to it when the user returns from the
            // detail screen.
            adapter.selectedIndex = Integer.parseInt(v.getTag(R.id.stat_mat).toString());
            arguments.putInt("materia", Integer.parseInt(v.getTag(R.id.stat_mat).toString()));
            // The grade index read from the stat_voto tag is expected to select one of the seven
            // count columns.
            arguments.putInt("voto", Integer.parseInt(v.getTag(R.id.stat_voto).toString()));
            arguments.putString("concorso", contestId);
            detailFragment.setArguments(arguments);
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame1, detailFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();


        }
    };
    /**
     * Runs on the Firestore completion callback; if the task failed, the table keeps the values
     * refreshStats put in it, so every grade is 0 and unanswered equals the question total.
     */
    private void loadRemoteCounts(List subjectIds, List subjectNames, ListView gridview, Task task) {
        if (task.isSuccessful()) {
            // Fills the table that refreshStats has just sized and seeded. An id_mat's position in
            // subjectIds gives the row; a subject missing from subjectIds has no row and is skipped.
            for (DocumentSnapshot doc : (List<DocumentSnapshot>) ((QuerySnapshot) task.getResult()).getDocuments()) {
                int indexof = subjectIds.indexOf(doc.getString("id_mat"));
                if (indexof < 0) continue;
                counts[indexof][0] = doc.getLong("ecc").intValue();
                counts[indexof][1] = doc.getLong("ott").intValue();
                counts[indexof][2] = doc.getLong("buo").intValue();
                counts[indexof][3] = doc.getLong("suf").intValue();
                counts[indexof][4] = doc.getLong("med").intValue();
                counts[indexof][5] = doc.getLong("ins").intValue();
                if (doc.contains("nor")) {
                    counts[indexof][6] = (int) unanswered(doc.getLong("nor"), counts[indexof][6]);
                }
            }
        }

        // When the adapter already shows this contest, its flipped array and selection are copied
        // onto the new adapter, so a refresh keeps the rows as the user left them; a different
        // contest starts fresh.
        if (adapter != null && adapter.title.equals(contestId)) {
            int[] flipped = adapter.flipped.clone();
            int selectedIndex = adapter.selectedIndex;
            adapter = new StatAdapter2(hostActivity, contestId, subjectIds, subjectNames, counts, detailClickListener, resetClickListener);
            // An empty flipped array means there was no saved state, so the new adapter keeps its
            // own defaults.
            if (flipped.length > 0) {
                adapter.flipped = flipped.clone();
                adapter.selectedIndex = selectedIndex;
            }
        } else {
            adapter = new StatAdapter2(hostActivity, contestId, subjectIds, subjectNames, counts, detailClickListener, resetClickListener);
        }
        gridview.setAdapter(adapter);

        // The relStat view, looked up in the activity, is hidden when the adapter has rows and
        // shown when it has none.
        if (adapter.getCount() > 0) {
            View cont = hostActivity.findViewById(R.id.relStat);
            if (cont != null) {
                cont.setVisibility(View.GONE);
            }
        } else {
            View cont = hostActivity.findViewById(R.id.relStat);
            if (cont != null) {
                cont.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns early until both onCreate and onCreateView have run. It builds the subject list and
     * count table, adds the folder header once, and then fills the table either from the local
     * store or from Firestore.
     */
    public void refreshStats() {
        View cont;
        if(hostActivity == null || statView == null) return;

        ArrayList<Materia> materie;
        List subjectIds = new ArrayList(), subjectNames = new ArrayList();
        // The contest's own database is used only when the contest is downloaded and the license
        // check passes; otherwise the subject list comes from the local store.
        if (statStore.isDownloaded(contestId) && LicenseManager.checkLicense(appContext, false)) {
            // versione pro
            QuizDao2 contestDb = new QuizDao2(appContext, contestId);
            materie = contestDb.getMaterie(null, "nome ASC");
        } else {
            materie = statStore.getTmpMaterie(null, "nome ASC");
        }
        // inizializzazione vettore di associazione Materia / Numero degli esiti (voti)
        counts = new int[materie.size()][7];
        // A newly created int array already holds zeros, so this fill does not change any value.
        for(int[] count : counts) {
            Arrays.fill(count, 0);
        }

        ListView gridview = statView.findViewById(R.id.statGrid1);


        // genera dati per riga
        int i = 0;
        Materia materia;
        // The index i advances with the iterator, so row i of counts, subjectIds and subjectNames
        // always describe the same subject.
        for (Iterator it = materie.iterator(); it.hasNext(); i++) {
            materia = (Materia) it.next();
            subjectIds.add(materia.id);
            subjectNames.add(materia.name);

            // Seeds the unanswered column with the question total; loadRemoteCounts passes it to
            // unanswered, and a subject with no remote document keeps it unchanged.
            counts[i][6] = materia.numDomande;
        }

        // inserimento header dinamico
        int folderCount = statStore.countFolders(contestId);
        // The header is added only once per list and only when the contest has folders; the
        // adapter is cleared first because a header is added to the list before a new adapter is
        // set.
        if (gridview.getHeaderViewsCount() == 0 && folderCount > 0) {
            // inserimento titolo di stat title
            gridview.setAdapter(null);
            LinearLayout statHeader = (LinearLayout) hostActivity.getLayoutInflater().inflate(R.layout.stat_list_header, null);
            View btStat = statHeader.findViewById(R.id.btnStatCartelle);
            btStat.setOnClickListener(cardsClickListener);
            gridview.addHeaderView(statHeader);
        }

        // Signed-out users read and repair local counts synchronously; signed-in users get them
        // from Firestore, and the list updates when the query completes.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            i = 0;
            for (Iterator it = materie.iterator(); it.hasNext(); i++) {
                materia = (Materia) it.next();
                Materia statMat = statStore.getStatMat(contestId, materia.id);

                // mancano i dati, genera tutto a 0
                if (statMat == null) {
                    // A subject with no stored stats gets a record with all grades at zero and
                    // every question unanswered, which is then saved below.
                    statMat = new Materia(materia.id, materia.name);
                    counts[i][0] = statMat.excellent = 0;
                    counts[i][1] = statMat.optimal = 0;
                    counts[i][2] = statMat.good = 0;
                    counts[i][3] = statMat.sufficient = 0;
                    counts[i][4] = statMat.mediocre = 0;
                    counts[i][5] = statMat.insufficient = 0;
                    counts[i][6] = statMat.negativeTotal = materia.numDomande;
                } else {
                    // impedisci valori negativi
                    counts[i][0] = (statMat.excellent = statMat.excellent < 0 ? 0 : statMat.excellent);
                    counts[i][1] = (statMat.optimal = statMat.optimal < 0 ? 0 : statMat.optimal);
                    counts[i][2] = (statMat.good = statMat.good < 0 ? 0 : statMat.good);
                    counts[i][3] = (statMat.sufficient = statMat.sufficient < 0 ? 0 : statMat.sufficient);
                    counts[i][4] = (statMat.mediocre = statMat.mediocre < 0 ? 0 : statMat.mediocre);
                    counts[i][5] = (statMat.insufficient = statMat.insufficient < 0 ? 0 : statMat.insufficient);
                    // Unanswered is derived from the clamped counts: with 50 questions and grades
                    // 10, 5, 3, 2, 1 and 0, column 6 becomes 50 - 21 = 29.
                    counts[i][6] = materia.numDomande - statMat.excellent - statMat.optimal - statMat.good - statMat.sufficient - statMat.mediocre - statMat.insufficient;
                }

                // aggiornamento / inserimento della statistica di materia
                statStore.saveMateriaStats(contestId, materia.id, statMat);
            }

            // Same adapter rebuild as in loadRemoteCounts, keeping flipped state and selection for
            // the same contest.
            if (adapter != null && adapter.title.equals(contestId)) {
                int[] flipped = adapter.flipped.clone();
                int selectedIndex = adapter.selectedIndex;
                adapter = new StatAdapter2(hostActivity, contestId, subjectIds, subjectNames, counts, detailClickListener, resetClickListener);
                if (flipped.length > 0) {
                    adapter.flipped = flipped.clone();
                    adapter.selectedIndex = selectedIndex;
                }
            } else {
                adapter = new StatAdapter2(hostActivity, contestId, subjectIds, subjectNames, counts, detailClickListener, resetClickListener);
            }
            gridview.setAdapter(adapter);

            if (adapter.getCount() > 0) {
                cont = hostActivity.findViewById(R.id.relStat);
                if (cont != null) {
                    cont.setVisibility(View.GONE);
                }
            } else {
                cont = hostActivity.findViewById(R.id.relStat);
                if (cont != null) {
                    cont.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // utente autenticato -> recupero da Firestore
            FirebaseFirestore.getInstance().collection("stat_mat").whereEqualTo("id_conc", contestId).whereEqualTo("user", FirebaseAuth.getInstance().getCurrentUser().getUid()).orderBy("id_mat").get().addOnCompleteListener(task -> loadRemoteCounts(subjectIds, subjectNames, gridview, task));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the 8dp margins to the stat view on screen, which refreshStats then refills.

        // gestione margini interni ad android
        FrameLayout.LayoutParams layoutParams
                = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);
        // imposta i nuovi parametri
        statView.setLayoutParams(layoutParams);

        statView.setLayoutParams(layoutParams);

        refreshStats();

    }

    /**
     * Sets the shared activity, context and contest id that onCreateView and refreshStats rely on,
     * and registers this fragment with the host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        hostActivity = (AppCompatActivity) getActivity();
        contestId = hostActivity.getIntent().getStringExtra("idConcorso");
        SingleActivity_NEW.setListener(this);
    }

    /**
     * Gives the anonymous listeners the application context; it is null until some instance has
     * run onCreate.
     */
    static Context getAppContext() {
        return appContext;
    }

    static AppCompatActivity getHostActivity() {
        return hostActivity;
    }

    static StatAdapter2 getStatAdapter() {
        return adapter;
    }

    static QuizDao getStatStore() {
        return statStore;
    }

    /**
     * A subject's unanswered count from its stored "nor" and its question total. A negative "nor"
     * (imported from the local store: minus the answered count) is added to the total.
     */
    static long unanswered(long nor, long total) {
        // For example, a stored nor of -3 with 20 questions gives 17 unanswered, while a stored
        // nor of 5 is used as it is.
        return nor < 0 ? total + nor : nor;
    }
}
