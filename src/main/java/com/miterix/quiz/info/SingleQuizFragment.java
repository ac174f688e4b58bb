/*
 * Lets the user pick one materia of a concorso and either a question range or a number of random
 * questions, then starts SingleTestActivity_NEW with those settings as intent extras. onAttach
 * binds the host listener, onCreate stores the context, onCreateView builds the repository and the
 * card view, and onActivityCreated reads concorsoId, loads the materie and wires the buttons.
 * Per-materia answered counts come from StatsRepository when a user is signed in and
 * "sync_enabled" is set, otherwise from the local QuizDao. Choosing a materia reruns
 * updateRangeLimits and setupSeekBar for that index. All working state lives in static fields, so
 * every instance shares one set of materie, buttons, pickers and dialog.
 */
package com.miterix.quiz.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.QuerySnapshot;
import com.miterix.quiz.account.SecurePrefs;
import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

import app.db.QuizDao;
import app.db.QuizDao2;
import app.license.LicenseManager;
import stats.StatsRepository;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Materia;

/**
 * Fragment per le esercitazioni su una singola materia del concorso
 */
public class SingleQuizFragment extends Fragment {
    /**
     * Index i of this list matches index i of materie, because both loaders add one button per
     * Materia in list order; startListener, onStart and refreshAll rely on that alignment.
     */
    private static ArrayList<RadioButton> radioButtons = new ArrayList<>();// radiobutttons delle materie
    /**
     * Stays null until loadMaterie reads the list, sorted by "nome ASC".
     */
    private static ArrayList<Materia> materie = null;
    /**
     * Set in onActivityCreated, from the saved state when there is one, otherwise from the host
     * intent's "idConcorso" extra.
     */
    private static String concorsoId = null;
    /**
     * Refreshed in both onCreate and onStart, so it tracks the latest host activity.
     */
    private static Context appContext;
    private static Activity activity;

    /**
     * Built in onCreateView by initRepository; onActivityCreated and every loader use it
     * afterwards.
     */
    private static QuizDao repository;

    /**
     * Assigned in onAttach from the host activity and called once at the end of each loadMaterie
     * run.
     */
    static SingleQuizListener listener;
    /**
     * The checkbox and both pickers belong to the layout of the current rangeDialog;
     * createRangeDialog replaces all three each time it runs, so code reads them through the
     * getters after updateRangeLimits.
     */
    private static CheckBox randomCheck;
    private static NumberPicker startPicker;
    private static NumberPicker endPicker;
    private static AlertDialog rangeDialog;
    // The range shown when the dialog opens; Cancel puts it back.
    private static int shownStart, shownEnd;
    private static boolean shownRandom;

    private String logTag = "taglog_single"; // tag per i LOG prodotti in Logcat

    /**
     * Implemented by the host activity; onAttach casts the activity to this type.
     */
    public interface SingleQuizListener {
        void onConfigChanged();
    }

    /**
     * Apre la picker dialog
     */
    // Listener per il pulsante: mostra la finestra di selezione intervallo
    private static View.OnClickListener openRangeDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Snapshot the values before showing, so the Cancel button can restore exactly what
            // the dialog opened with.
            shownStart = getStartPicker().getValue();
            shownEnd = getEndPicker().getValue();
            shownRandom = getRandomCheck().isChecked();
            getRangeDialog().show(); // Mostra la finestra di selezione intervallo
        }
    };

    /**
     * Nasconde l'opzione di nascondere soluzione errata se invertita la casella "Riabilita selezione"
     */
    private View.OnClickListener readingHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // chkReadingHide is only offered while chkReading is checked; onStart applies the same
            // rule when the view returns.
            boolean checked = ((CheckBox) v).isChecked();

            if (checked) {
                getView().findViewById(R.id.chkReadingHide).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.chkReadingHide).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Listener per il bottono di partenza dei quiz: lancia l'attività di ripasso
     */
    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // lastChecked ends as the last checked index and lastEnabled as the last enabled one. If
            // no materia has questions, every button is disabled and lastEnabled stays -1. With an
            // empty list both stay -1 and the "load answers" message wins.
            int lastChecked = -1;
            int lastEnabled = -1;
            for (int i = 0; i < radioButtons.size(); i++) {
                if (radioButtons.get(i).isChecked()) {
                    lastChecked = i;
                }
                if (radioButtons.get(i).isEnabled()) {
                    lastEnabled = i;
                }
            }
            if (lastEnabled < 0) {
                Toast.makeText(getAppContext(), "Per avviare le esercitazioni è necessario prima caricare le risposte",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (lastChecked < 0) {
                Toast.makeText(getAppContext(), "Selezionare una materia", Toast.LENGTH_LONG).show();
                return;
            }
            // Everything the test activity needs travels in the intent extras; nothing else is
            // passed to it.
            Intent intent = new Intent(getAppContext(), SingleTestActivity_NEW.class);
            intent.putExtra("idConcorso", concorsoId);
            //readingMode indica una sessione di studio (rileggi)
            // 1 è il caso normale (rileggi risposte errate senza metterle da parte), 2 quando
            // si rileggono le domande ma senza rilegerle le risposte errate,  0 quando non si vuole rileggere
            int readingMode = 1;
            // Unchecked chkReading gives 0; checked with chkReadingHide checked gives 2; checked
            // alone keeps 1.
            if (!((CheckBox) getView().findViewById(R.id.chkReading)).isChecked()) readingMode = 0;
            else if (((CheckBox) getView().findViewById(R.id.chkReadingHide)).isChecked())
                readingMode = 2;
            intent.putExtra("readingMode", readingMode);

            int searchMode = 0; // test standard
            intent.putExtra("searchMode", searchMode);
            // lastChecked indexes materie directly, which works because buttons and materie share
            // their order.
            intent.putExtra("matID", getMaterie().get(lastChecked).id);
            // The pickers can be set in either order, so start takes the smaller value and last
            // the larger; pickers at 30 and 10 give inizio 10 and fine 30.
            int start = getStartPicker().getValue() < getEndPicker().getValue() ?
                    getStartPicker().getValue() : getEndPicker().getValue();
            int last = getStartPicker().getValue() > getEndPicker().getValue() ?
                    getStartPicker().getValue() : getEndPicker().getValue();
            intent.putExtra("inizio", start); // domanda iniziale
            intent.putExtra("fine", last); // domanda finale
            // randIntervallo is 1 when the range questions should be shuffled, 0 otherwise.
            int random = 0;
            if (getRandomCheck().isChecked()) random = 1;
            intent.putExtra("randIntervallo", random); // intervallo domande random
            // modalità di selezione domande: a 0 tutte le domande in ordine progressivo
            if (((RadioButton) getView().findViewById(R.id.radioSingleBlocco)).isChecked()) {
                intent.putExtra("random", 0); // non random
            } else {
                int numQuest = ((SeekBar) getView().findViewById(R.id.seekSingleRandom)).getProgress();
                intent.putExtra("random", numQuest); // numero di domande da scegliere randomicamente
                // prima di applicare la personalizzazione
            }
            // numero delle domande della materia prima di scegliere quelle personalizzate
            int numDomandeMat = ((SeekBar) getView().findViewById(R.id.seekSingleRandom)).getMax();
            intent.putExtra("numDomandeMat", numDomandeMat);


            // Launched with startActivity, so no result comes back to this fragment.
            startActivity(intent);
        }
    };

    /**
     * Carica le materie del concorso e crea un radiobutton per ognuna
     */
    private void loadMaterie(boolean dbLocal) {
        // Any exception while reading or building, from the database or a query, is caught: a
        // toast appears, the question panel is hidden and the error goes to Crashlytics;
        // notifyListener still runs afterwards.
        try {

            // legge la lista delle materie per questo concorso
            if (dbLocal) materie = new QuizDao2(appContext, concorsoId).getMaterie(null, "nome ASC");
            else materie = repository.getTmpMaterie(null, "nome ASC");


            // Clearing both the layout and the list keeps a repeated load from duplicating
            // buttons.
            LinearLayout radioLayout = getView().findViewById(R.id.radioSingle);
            radioLayout.removeAllViews();
            radioButtons.clear();

            // carica il numero di domande statistiche per ogni materia
            if (FirebaseAuth.getInstance().getCurrentUser() != null && SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false)) {
                // usa il server
                List<Task<QuerySnapshot>> listTasks = new ArrayList<>();
                // One stats query per materia, issued together.
                for (Materia m : materie) {
                    listTasks.add(StatsRepository.Companion.getInstance().queryDomStats(concorsoId, m.id));
                }
                // whenAllComplete finishes once every query has ended, failed or not, so one
                // failed query does not hold back the others; the buttons are built later in the
                // callback, after loadMaterie has already returned and notified the listener.
                Tasks.whenAllComplete(listTasks).addOnCompleteListener( task -> addRadioButtonsFromTasks(radioLayout, task) );
            } else {
                // usa il db locale
                for (Materia m : materie) {
                    // Local count of answered questions for this materia.
                    int answered = repository.countStatDom(concorsoId, m.id);
                    // Inflated without a parent; the layout attaches it by addView below.
                    RadioButton checkMateria = (RadioButton) activity.getLayoutInflater().inflate(R.layout.template_radiobutton, null);
                    checkMateria.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            refreshSelectedMateria(v);
                        }
                    });
                    updateButtonText(checkMateria, concorsoId, m, answered);
                    radioLayout.addView(checkMateria);
                    radioButtons.add(checkMateria); // radiobutton alla lista delle materie
                }

                // seleziona il primo radioButton se abilitato
                if (radioButtons.get(0).isEnabled()) {
                    radioButtons.get(0).setChecked(true);
                }
                // The range and seek bar are set up for index 0 even when that button is disabled,
                // so the panel always shows the first materia's limits.
                updateRangeLimits(0);
                setupSeekBar(0);
            }
        } catch (Exception e) {
            Toast.makeText(appContext, "Errore di connessione", Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.linearSingle).setVisibility(View.INVISIBLE);
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        notifyListener();
    }

    /**
     * Inflates a fresh picker layout and rebinds the static pickers and checkbox to it before
     * building the dialog; with no activity attached it returns null after the pickers have
     * already been replaced.
     */
    private AlertDialog createRangeDialog() {
        View layout;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.number_picker_dialog_layout,
                null); // inflate from xml

        startPicker = layout.findViewById(R.id.numberPicker1);
        endPicker = layout.findViewById(R.id.numberPicker2);
        randomCheck = layout.findViewById(R.id.chkRandomInterv);

        if (getActivity() == null) return null;
        return new AlertDialog.Builder(getActivity())
                .setTitle("Intervallo domande")
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // clearFocus makes a NumberPicker commit any value still being typed, so
                        // getValue below reads the edited number.
                        TextView txt = getView().findViewById(R.id.txtSelezione);
                        getStartPicker().clearFocus();
                        getEndPicker().clearFocus();
                        txt.setText(String.format("Domande selezionate da %s a %d%s", getStartPicker().getValue(),
                                getEndPicker().getValue(), getRandomCheck().isChecked() ? " (casuale)" : ""));
                    }
                })
                // cancel button action
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // the range shown before comes back
                        getStartPicker().setValue(shownStart);
                        getEndPicker().setValue(shownEnd);
                        getRandomCheck().setChecked(shownRandom);
                    }
                })
                .create();
    }

    private void initRepository() {
        repository = new QuizDao(appContext);
    }

    /**
     * The seek bar sets how many random questions to draw, up to the materia's question count.
     */
    private void setupSeekBar(int matIndex) {
        Concorso concorso = repository.getConcorso(concorsoId);
        int domande = materie.get(matIndex).numDomande;
        // For this kind of concorso the count comes from the stored answers rather than
        // numDomande.
        if (concorso.hasEsatte == 0) // concorso ad argomenti
            domande = repository.countAnswers(concorsoId, materie.get(matIndex).id);

        final View rootView = getView();
        // Returns when the fragment has no view, as can happen when an asynchronous reply arrives
        // late.
        if (rootView == null) return;

        final SeekBar seekBar = rootView.findViewById(R.id.seekSingleRandom);
        seekBar.setMax(domande);
        // SeekBar clamps progress to its max, so a materia with 12 questions starts at 12 rather
        // than 20.
        seekBar.setProgress(20);
        final TextView seekBarValue = rootView.findViewById(R.id.txtSingleRandom);
        seekBarValue.setText("Numero domande: " + seekBar.getProgress());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Snaps the value: below 10 becomes 10, values under max−1 round down to a multiple of
            // ten (37 becomes 30), and max−1 or max become max (with max 45, 44 becomes 45). Each
            // setProgress here calls back into this method with the snapped value, which then
            // stays put.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < 10) {
                    seekBar.setProgress(10);
                } else if (progress < seekBar.getMax() - 1) {
                    int newValue = 10 * (progress / 10);
                    seekBar.setProgress(newValue);
                    seekBarValue.setText("Numero domande: " + newValue);
                } else {
                    seekBar.setProgress(seekBar.getMax());
                    seekBarValue.setText("Numero domande: " + seekBar.getProgress());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Rebuilds the dialog, bounds both pickers to 1..domande and picks a starting window. With
     * sync on, 1..15 is shown until fetchMaterialStat replies through applySavedRange. Locally,
     * start is the next question number if it lies in 1..domande, else 1, and end is start+14
     * capped at domande, or min(15, domande) when there is no next number. With domande 40: next
     * 32 gives 32..40, next 10 gives 10..24, next 0 gives 1..15.
     */
    private void updateRangeLimits(int matIndex) {
        rangeDialog = createRangeDialog();

        Concorso concorso = repository.getConcorso(concorsoId);
        int domande = materie.get(matIndex).numDomande;
        if (concorso.hasEsatte == 0) // concorso ad argomenti
            domande = repository.countAnswers(concorsoId, materie.get(matIndex).id);

        getStartPicker().setMinValue(1);
        getStartPicker().setMaxValue(domande);
        getEndPicker().setMinValue(1);
        getEndPicker().setMaxValue(domande);

        if (FirebaseAuth.getInstance().getCurrentUser() != null && SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false)) {
            // valori standard prima di scaricare le statistiche
            getStartPicker().setValue(1);
            getEndPicker().setValue(15);

            final int maxDomande = domande;
            // The reply arrives later; maxDomande is captured so the callback bounds the saved
            // value against this materia's count.
            StatsRepository.Companion.getInstance().fetchMaterialStat(concorso.idConcorso, materie.get(matIndex).id, givenValue -> applySavedRange(maxDomande, (Integer) givenValue));
        } else {
            // usa il db locale
            int numDomStart = repository.getNextQuestionNumber(concorsoId, materie.get(matIndex).id);
            if (numDomStart != 0 && numDomStart <= domande)
                getStartPicker().setValue(numDomStart);
            else getStartPicker().setValue(1);

            int numDomStop = numDomStart + 14;
            if (numDomStart != 0 && numDomStart <= domande) {
                numDomStop = domande;
                if (numDomStart + 14 < domande) numDomStop = numDomStart + 14;
                getEndPicker().setValue(numDomStop);
            } else {
                if (domande > 15) getEndPicker().setValue(15);
                else getEndPicker().setValue(domande);
            }
            // The summary label is updated only on this local path; on the sync path
            // applySavedRange updates it once the reply arrives.
            TextView txt = getView().findViewById(R.id.txtSelezione);
            txt.setText(String.format("Domande selezionate da %d a %d%s", getStartPicker().getValue(),
                    getEndPicker().getValue(), randomCheck.isChecked() ? " (casuale)" : ""));
        }
    }

    /**
     * Applies the same window rule as the local branch of updateRangeLimits, with value as the
     * saved next question: with domande 20 and value 12, the pickers become 12..20. It returns
     * null because the Kotlin callback expects a Unit result.
     */
    private Unit applySavedRange(int domande, Integer value) {
        int numDomStart = value;
        int numDomStop;

        if (numDomStart != 0 && numDomStart <= domande)
            numDomStart = value;
        else numDomStart = 1;
        getStartPicker().setValue(numDomStart);

        numDomStop = numDomStart + 14;
        if (numDomStart != 0 && numDomStart <= domande) {
            numDomStop = domande;
            if (numDomStart + 14 < domande) numDomStop = numDomStart + 14;
            getEndPicker().setValue(numDomStop);
        } else {
            if (domande > 15) getEndPicker().setValue(15);
            else getEndPicker().setValue(domande);
        }
        TextView txt;
        // The reply can arrive after the view is gone; any error while updating the label is
        // caught here and ignored.
        try {
            txt = getView().findViewById(R.id.txtSelezione);
            txt.setText(String.format("Domande selezionate da %d a %d%s", getStartPicker().getValue(),
                    getEndPicker().getValue(), randomCheck.isChecked() ? " (casuale)" : ""));
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * For each successful query whose getDocuments() list is non-empty, the map stores size() under
     * the "id_mat" value read through getString() from the first element. A materia with no entry shows 0.
     */
    private void addRadioButtonsFromTasks(LinearLayout radioLayout, Task task) {
        HashMap idMatQuestMap = new HashMap<>();
        // If the combined task failed, the map stays empty and every materia shows 0 answered.
        if (task.isSuccessful()) {
            // The result is the list of the individual query tasks passed to whenAllComplete.
            List<Task<QuerySnapshot>> tasks = (List<Task<QuerySnapshot>>) task.getResult();

            for (Task<QuerySnapshot> t : tasks) {
                if (t.isSuccessful()) {
                    QuerySnapshot querySnapshot = t.getResult();
                    if (querySnapshot.getDocuments().size() > 0) {
                        idMatQuestMap.put(querySnapshot.getDocuments().get(0).getString("id_mat"), querySnapshot.size());
                    }
                }
            }
        }

        for (Materia m : materie) {
            RadioButton checkMateria = (RadioButton) activity.getLayoutInflater().inflate(R.layout.template_radiobutton, null);
            // SelectionClickListener calls refreshSelectedMateria, the same action as the inline
            // listener on the local path.
            checkMateria.setOnClickListener(new SelectionClickListener(this));

            int answered = 0;
            try {
                // The key lookup uses equals, so m.id must have the same type as the stored
                // "id_mat" value. A failed cast leaves answered at 0.
                if (idMatQuestMap.containsKey(m.id)) answered = (Integer) idMatQuestMap.get(m.id);
            } catch (Exception e) {
            }
            updateButtonText(checkMateria, concorsoId, m, answered);
            radioLayout.addView(checkMateria);
            radioButtons.add(checkMateria); // radiobutton alla lista delle materie
        }
        // Without materie there is nothing to select or to set a range for, so the question panel
        // is hidden, as the local path in loadMaterie ends up doing.
        if (radioButtons.isEmpty()) {
            getView().findViewById(R.id.linearSingle).setVisibility(View.INVISIBLE);
            return;
        }
        // seleziona il primo radioButton se abilitato
        if (radioButtons.get(0).isEnabled()) {
            radioButtons.get(0).setChecked(true);
        }
        updateRangeLimits(0);
        setupSeekBar(0);
    }

    /**
     * Callback for countDomStats from onStart. The range and seek bar are rebuilt only when this
     * button is checked, so a late reply for another materia leaves the pickers alone.
     */
    private Unit updateButtonCount(int matIndex, Materia m, Integer answered) {

        updateButtonText(radioButtons.get(matIndex), concorsoId, m, answered);
        if (radioButtons.get(matIndex).isChecked()) {
            updateRangeLimits(matIndex);
            setupSeekBar(matIndex);
        }
        return null;
    }

    /**
     * Same handling as updateButtonCount, used by the replies that refreshAll requests.
     */
    private Unit updateButtonCountLocal(int matIndex, Materia m, Integer answered) {
        updateButtonText(radioButtons.get(matIndex), concorsoId, m, answered);
        if (radioButtons.get(matIndex).isChecked()) {
            updateRangeLimits(matIndex);
            setupSeekBar(matIndex);
        }
        return null;
    }

    /**
     * The index is ignored; each instance shares the same static state anyway.
     */
    public static SingleQuizFragment newInstance(int index) {
        return new SingleQuizFragment();
    }

    private static void notifyListener() {
        listener.onConfigChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null here, since onCreate runs after onAttach.
        appContext = getActivity().getApplicationContext();
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onCreateView runs before onActivityCreated, so the repository is ready when the materie
        // are loaded.
        initRepository();

        View view = inflater.inflate(R.layout.single_quiz, container, false);
        // The frame and the card share this one params object, so the margins set a few lines
        // later still reach both.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout frameLayout = new FrameLayout(appContext);
        frameLayout.setLayoutParams(layoutParams);

        // apply margin
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);

        view.setLayoutParams(layoutParams);
        SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(appContext);
        // "theme_color" defaults to "dark", so with no saved preference the dark card background
        // is used.
        String color = share.getString("theme_color", "dark");
        if (color.equals("dark")) {
            view.setBackgroundResource(R.drawable.background_card_dark);
        } else {
            view.setBackgroundResource(R.drawable.background_card);
        }
        frameLayout.addView(view);

        return frameLayout;
    }

    /**
     * Chiamato ogni volta che si torna nell'activity
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the fragment: restores the chkReadingHide visibility, resets the
        // block-mode choice and recounts answers, so results from a finished test show up.
        appContext = getActivity().getApplicationContext();
        activity = getActivity();

        // nasconde l'opzione di nascondere soluzione errata se invertita la casella "Riabilita selezione"
        if (((CheckBox) getView().findViewById(R.id.chkReading)).isChecked()) {
            getView().findViewById(R.id.chkReadingHide).setVisibility(View.VISIBLE);
        } else
            getView().findViewById(R.id.chkReadingHide).setVisibility(View.GONE);
        RadioButton blockButton = getView().findViewById(R.id.radioSingleBlocco);
        blockButton.setChecked(true);
        this.toggleRandomMode(blockButton);

// carica il numero di domande statistiche per ogni materia
        for (int i = 0; i < radioButtons.size(); i++) {
            Materia m = materie.get(i);

            if (FirebaseAuth.getInstance().getCurrentUser() != null && SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false)) {
                final int matIndex = i;
                // On the sync path each materia gets its own asynchronous count; the matIndex copy
                // keeps each reply tied to its button.
                StatsRepository.Companion.getInstance().countDomStats(concorsoId, m.id, answered -> updateButtonCount(matIndex, m,
                        (Integer) answered));
            } else {
                int answered = repository.countStatDom(concorsoId, m.id);
                updateButtonText(radioButtons.get(i), concorsoId, m, answered);
                if (radioButtons.get(i).isChecked()) {
                    updateRangeLimits(i);
                    setupSeekBar(i);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onActivityCreated when the fragment is recreated.
        outState.putString("idconcorso", concorsoId);
        outState.putInt("download", LicenseManager.getMode());
    }

    /**
     * Recomputes the range and seek bar for whichever button is checked, whatever view was
     * clicked.
     */
    public void refreshSelectedMateria(final View v) {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (radioButtons.get(i).isChecked()) {
                updateRangeLimits(i);
                setupSeekBar(i);
            }
        }
    }

    // listener per scegliere tra blocco di domande e domande casuali
    public void toggleRandomMode(View v) {
        // Block and random modes are kept exclusive by hand: the other radio button is unchecked
        // in code and its panel hidden.
        if (v.getId() == R.id.radioSingleBlocco) {
            getView().findViewById(R.id.laySingleRandom).setVisibility(View.GONE); // dialog di scelta range
            ((RadioButton) getView().findViewById(R.id.radioSingleRandom)).setChecked(false);
            getView().findViewById(R.id.laySelDom).setVisibility(View.VISIBLE);// dialog di scelta range
        } else {
            getView().findViewById(R.id.laySelDom).setVisibility(View.GONE);
            ((RadioButton) getView().findViewById(R.id.radioSingleBlocco)).setChecked(false);
            getView().findViewById(R.id.laySingleRandom).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label reads "name (answered/questions)", plus " - a scelta" for optional materie, for
     * example "Diritto (12/80) - a scelta". With 0 questions the button is disabled, which
     * startListener and the first-button selection both check.
     */
    public void updateButtonText(RadioButton checkMateria, String idConcorso, Materia m, int answered) {
        int questions = m.numDomande;
        Concorso concorso = repository.getConcorso(idConcorso);
        if (concorso.hasEsatte == 0) questions = repository.countAnswers(idConcorso, m.id);

        checkMateria.setText(m.name + " (" + answered + "/"
                + questions + ")" +
                (m.optional == 1 ? " - a scelta" : ""));
        if (questions == 0) checkMateria.setEnabled(false);
        else checkMateria.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the license mode saved in onSaveInstanceState is restored as well.
        if (savedInstanceState != null) {
            concorsoId = savedInstanceState.getString("idconcorso");
            LicenseManager.setMode(savedInstanceState.getInt("download"));
        } else {
            concorsoId = getActivity().getIntent().getStringExtra("idConcorso");
        }

        // Materie come from the local QuizDao2 only when the concorso is downloaded and the
        // license check passes; otherwise from repository.getTmpMaterie.
        boolean dbLocal = repository.isDownloaded(concorsoId) && (LicenseManager.checkLicense(appContext, false));
        loadMaterie(dbLocal);
        // Listeners are attached after loadMaterie; on the sync path the materia buttons are still
        // added later.
        getView().findViewById(R.id.chkReading).setOnClickListener(readingHideListener);

        // listener per le opzioni di selezione domande
        getView().findViewById(R.id.laySelDom).setOnClickListener(openRangeDialogListener);
        getView().findViewById(R.id.btnStartSingle).setOnClickListener(startListener);

        RadioButton blockButton = getView().findViewById(R.id.radioSingleBlocco);
        blockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleRandomMode(v);
            }
        });
        // Block mode is the default when the view is set up.
        blockButton.setChecked(true);
        this.toggleRandomMode(blockButton);

        RadioButton randomButton = getView().findViewById(R.id.radioSingleRandom);
        randomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleRandomMode(v);
            }
        });
    }

    /**
     * Public refresh for the host. A checked materia gets its range rebuilt first; on the local
     * path the rebuild runs again after the new count, and on the sync path the reply triggers
     * another rebuild through updateButtonCountLocal.
     */
    public void refreshAll() {
        // cambia il numero di domande statistiche per ogni materia
        for (int i = 0; i < radioButtons.size(); i++) {
            Materia m = materie.get(i);

            // aggiorna il numero delle domande nel menù del quiz anche se non visibile
            if (radioButtons.get(i).isChecked()) {
                updateRangeLimits(i);
                setupSeekBar(i);
            }
            if (FirebaseAuth.getInstance().getCurrentUser() == null || !SecurePrefs.Companion.getPreferences(appContext).getBoolean("sync_enabled", false)) {
                // modalità locale
                int answered = repository.countStatDom(concorsoId, m.id);
                updateButtonText(radioButtons.get(i), concorsoId, m, answered);
                if (radioButtons.get(i).isChecked()) {
                    updateRangeLimits(i);
                    setupSeekBar(i);
                }
            } else {
                // utilizza il server
                final int matIndex = i;
                StatsRepository.Companion.getInstance().countDomStats(concorsoId, m.id, answered -> updateButtonCountLocal(matIndex, m,
                        (Integer) answered));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement SingleQuizListener; otherwise the cast fails and is rethrown
            // with a message.
            listener = (SingleQuizListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }


    /**
     * The static getters let the static dialog listener and SelectionClickListener read the
     * pickers and lists bound by the latest createRangeDialog and loadMaterie.
     */
    static CheckBox getRandomCheck() {
        return randomCheck;
    }

    static String getConcorsoId() {
        return concorsoId;
    }

    static ArrayList<RadioButton> getRadioButtons() {
        return radioButtons;
    }

    static Context getAppContext() {
        return appContext;
    }

    static ArrayList<Materia> getMaterie() {
        return materie;
    }

    static AlertDialog getRangeDialog() {
        return rangeDialog;
    }


    static NumberPicker getStartPicker() {
        return startPicker;
    }

    static NumberPicker getEndPicker() {
        return endPicker;
    }



}
