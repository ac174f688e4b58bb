/*
 * Sets up a single-subject quiz. The user picks a subject, then either a block of question numbers
 * (from a dialog with two number pickers and a random checkbox) or a random count (from a seek
 * bar), and Start opens SingleTestActivity_NEW with those choices as intent extras. All working
 * state sits in static fields shared across instances: the DAO, context, subject list, radio
 * buttons, pickers and dialog. The lifecycle order matters: onAttach takes the listener, onCreate
 * sets the context, onCreateView opens the DAO, onActivityCreated resolves the contest and builds
 * one radio per subject, and onResume refreshes the counts and controls for the checked subject.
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

import androidx.fragment.app.Fragment;

import app.db.QuizDao;
import app.db.QuizDao2;
import app.license.LicenseManager;

import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.galnovia.quiz.R;

import model.Materia;

import java.util.ArrayList;

public class SingleQuizSetupFragment extends Fragment {
	/**
	 * These controls and intervalDialog are replaced on every createIntervalDialog call, which
	 * refreshSelection makes, so they always belong to the newest dialog.
	 */
	private static CheckBox randomCheckBox;

	private static NumberPicker minPicker, maxPicker;
	private static AlertDialog intervalDialog;
	private static QuizDao database;
	private static Context appContext;
	private static Activity activity;
	/**
	 * Index i here matches index i in subjects, because loadSubjects fills both lists in the same
	 * loop; onResume and the Start listener rely on that pairing.
	 */
	private static ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private static ArrayList<Materia> subjects = null;
	private static String contestId = null;
	// The interval shown when the dialog opens; Cancel puts it back.
	private static int shownMin, shownMax;
	private static boolean shownRandom;
	
	// Log
	private String logTag = "taglog_single";

	public interface ConfigChangeListener {
		void onConfigChanged();
	}

	/**
	 * Assigned in onAttach and called once the subjects have loaded.
	 */
	static ConfigChangeListener configListener;

	private static void notifyConfigListener() {
		configListener.onConfigChanged();
	}

	/**
	 * The index is ignored and the fragment gets no arguments.
	 */
	public static SingleQuizSetupFragment newInstance(int index) {
		return new SingleQuizSetupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initDatabase reads appContext, which onCreate has already set, since onCreate runs
		// before onCreateView.
		initDatabase();
		View v = inflater.inflate(R.layout.single_quiz_edit, container, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout frame = new FrameLayout(appContext);
		frame.setLayoutParams(params);
		// Converts 8 dp to pixels for the current screen density; for example, a density of 2.0
		// gives 16 px margins on every side of the card.
		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				8,
				getResources().getDisplayMetrics());
		params.setMargins(px,
				px,
				px,
				px);
		v.setLayoutParams(params);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		// When the key is absent the default is "dark"; any stored value other than "dark" picks
		// the light card background.
		String color= pref.getString("theme_color",
				"dark");
		if (color.equals("dark"))
			v.setBackgroundResource(R.drawable.background_card_dark);
		else v.setBackgroundResource(R.drawable.background_card);
		frame.addView(v);
		return frame;
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext = getActivity().getApplicationContext();
		activity = getActivity();
		// Every resume puts the mode back to block, whatever mode was chosen before.
		RadioButton radioBlocco = getView().findViewById(R.id.radioSingleBlocco);
		radioBlocco.setChecked(true);
		updateVisibility(radioBlocco);
		for (int i = 0; i < radioButtons.size(); i++) {
			Materia mat = subjects.get(i);
			// Answer counts are read again on each resume, giving labels like "Storia (3/40) - a
			// scelta" when optional is 1.
			int answered = database.countAnswers(contestId,mat.id);
			radioButtons.get(i).setText(mat.name + " " + "(" + answered + "/" + mat.numDomande + ")" +
					(mat.optional==1?" - a scelta": ""));
			// Only the checked subject gets its interval and seek bar rebuilt, which also resets
			// any interval the user picked earlier.
			if (radioButtons.get(i).isChecked()) {
				refreshSelection(i);
				setupRandomSeekBar(i);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Keys "idconcorso" and "download" must match those read back in onActivityCreated. The
		// launching intent uses "idConcorso" instead.
		outstate.putString("idconcorso", contestId);
		outstate.putInt("download", 
				LicenseManager.getMode());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state takes priority over the launching intent and also restores the license mode;
		// subjects then come from the per-contest database only when the contest is downloaded and
		// the license check passes.
		if (savedInstanceState != null) {
			contestId = savedInstanceState.getString("idconcorso");
			LicenseManager.setMode(savedInstanceState.getInt("download"));
		} else contestId = getActivity().getIntent()
				.getStringExtra("idConcorso");
		// Carico le materie
		loadSubjects(database.isDownloaded(contestId) && LicenseManager.checkLicense(appContext, false));
		getView().findViewById(R.id.laySelDom).setOnClickListener(intervalClickListener);
		getView().findViewById(R.id.btnStartSingle).setOnClickListener(
				startClickListener);
		RadioButton radioBlocco = getView().findViewById(
				R.id.radioSingleBlocco),
		radioRandom = getView().findViewById(
				R.id.radioSingleRandom);
		radioBlocco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateVisibility(v);
			}
		});
		// Block mode starts selected; updateVisibility unchecks the random radio by hand.
		radioBlocco.setChecked(true);
		updateVisibility(radioBlocco);
		radioRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateVisibility(v);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement ConfigChangeListener fails here with a
			// ClassCastException naming the host.
			configListener = (ConfigChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getActivity().getApplicationContext();
		activity = getActivity();
	}

	// Mostra la sezione della modalità scelta (blocco o casuale)
	public void updateVisibility(View v) {
		// Any view other than radioSingleBlocco selects random mode; each branch unchecks the
		// other radio and shows only its own section.
		if (v.getId() == R.id.radioSingleBlocco) {
			getView().findViewById(R.id.laySingleRandom)
			.setVisibility(View.GONE);
			((RadioButton) getView().findViewById(R.id.radioSingleRandom))
			.setChecked(false);
			getView().findViewById(R.id.laySelDom).setVisibility(
					View.VISIBLE);
		} else {
			getView().findViewById(R.id.laySelDom).setVisibility(
					View.GONE);
			((RadioButton) getView().findViewById(R.id.radioSingleBlocco))
			.setChecked(false);
			getView().findViewById(R.id.laySingleRandom)
			.setVisibility(View.VISIBLE);
		}
	}

	// Listener intervallo domande
	private View.OnClickListener intervalClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The snapshot is taken before the dialog opens, so the Cancel handler can undo any
			// picker or checkbox changes made inside it.
			shownMin = getMinPicker().getValue();
			shownMax = getMaxPicker().getValue();
			shownRandom = getRandomCheckBox().isChecked();
			getIntervalDialog().show();
		}
	};

	// Listener pulsante start
	private View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getAppContext(),
					SingleTestActivity_NEW.class);
			CheckBox showWebCheckBox = getView().findViewById(
					R.id.chkShowWeb);
			intent.putExtra("idConcorso", getContestId());
			// readingMode is 4 when the web checkbox is ticked and 5 otherwise.
			intent.putExtra("readingMode", showWebCheckBox.isChecked() ? 4 : 5);
			intent.putExtra("searchMode", 0);
			// The scan stops at the first checked radio; loadSubjects checks index 0, so one is
			// checked from the start.
			int selectedIndex = 0;
			while (!getRadioButtons().get(selectedIndex).isChecked())
				selectedIndex++;
			intent.putExtra("matID",
					getSubjects().get(selectedIndex).id);
			NumberPicker minPicker = getMinPicker(), maxPicker = getMaxPicker();
			// inizio and fine are the smaller and larger picker values, so a reversed pick still
			// gives an ordered interval; for example, min 30 and max 12 send inizio 12 and fine
			// 30.
			intent.putExtra(
					"inizio",
					(minPicker.getValue() < maxPicker.getValue()) ? minPicker
							.getValue() : maxPicker.getValue());
			intent.putExtra(
					"fine",
					(minPicker.getValue() > maxPicker.getValue()) ? minPicker
							.getValue() : maxPicker.getValue());
			intent.putExtra("randIntervallo",
					(getRandomCheckBox().isChecked() ? 1 : 0));
			// Block mode sends random 0; random mode sends the seek bar progress as the count and
			// its max, which is the subject's question total.
			if (((RadioButton) getView().findViewById(
					R.id.radioSingleBlocco)).isChecked())
				intent.putExtra("random",
						0);
			else {
				intent.putExtra("random",
						((SeekBar) getView().findViewById(
								R.id.seekSingleRandom)).getProgress());
				intent.putExtra(
						"numDomandeMat",
						((SeekBar) getView().findViewById(
								R.id.seekSingleRandom)).getMax());
			}
			startActivity(intent);
		}
	};

	static CheckBox getRandomCheckBox() {
		return randomCheckBox;
	}

	static String getContestId() {
		return contestId;
	}

	static ArrayList<RadioButton> getRadioButtons() {
		return radioButtons;
	}

	static Context getAppContext() {
		return appContext;
	}

	static ArrayList<Materia> getSubjects() {
		return subjects;
	}

	// Restituisce la finestra di dialogo con le domande
	static AlertDialog getIntervalDialog() {
		return intervalDialog;
	}

	static NumberPicker getMinPicker() {
		return minPicker;
	}

	static NumberPicker getMaxPicker() {
		return maxPicker;
	}

	// Aggiorna la vista con il numero di domande selezionato
	private void refreshSelection(int subjectIndex) {
		// Modifica i parametri (per evitare contraddizioni)
		int questions = subjects.get(subjectIndex).numDomande;
		// This must come first: it swaps in new pickers and a new checkbox, and the lines below
		// then set the ranges and values on those new objects.
		intervalDialog = createIntervalDialog(); //Determina i parametri degli scrollers prima di visualizzare!!
		minPicker.setMinValue(1);
		minPicker.setMaxValue(questions);
		maxPicker.setMinValue(1);
		maxPicker.setMaxValue(questions);
		int answered = database.countAnswers(contestId, subjects.get(subjectIndex).id);
		// Default interval examples with 40 questions: 0 answered gives 1–15, 20 answered gives
		// 20–34, 30 answered gives 30–40, and 50 answered (more than the total) falls back to
		// 1–15; with only 10 questions and none answered it gives 1–10.
		minPicker.setValue((answered==0) || (answered > questions) ? 1 : answered);
		maxPicker.setValue((answered==0) || (answered > questions) ?
				(questions > 15 ? 15 : questions) : (
						answered + 14 < questions ? answered + 14 : questions));
		String txtSelezione = String.format("Domande selezionate da %d a %d%s",
				minPicker.getValue(), maxPicker.getValue(), randomCheckBox.isChecked() ? " (casuale)" : "");
		// Ottieni l'elemento e modifica il testo
		((TextView) getView().findViewById(R.id.txtSelezione))
		.setText(txtSelezione);
	}

	private void loadSubjects(boolean stored) {
		// Se il concorso è stato scaricato si ottengono le materie dal database,
		// altrimenti da contenuti in memoria
		if (stored) {
			// A downloaded contest reads its subjects from a QuizDao2 opened for that contest id;
			// otherwise the temporary subjects from QuizDao are used, in both cases sorted by
			// name.
			QuizDao2 contestDatabase = new QuizDao2(appContext, contestId);
			subjects = contestDatabase.getMaterie(null, "nome ASC");
		}
		else subjects = database.getTmpMaterie(null, "nome ASC");
		LinearLayout topLayout = getView()
				.findViewById(R.id.radioSingle);
		// Both the layout and the list are cleared so that a reload does not add duplicate radios
		// and the indexes stay aligned.
		topLayout.removeAllViews();
		radioButtons.clear();
		RadioButton rad;
		for (Materia mat : subjects) {
			rad = (RadioButton) activity.getLayoutInflater().inflate(
					R.layout.template_radiobutton, null);
			rad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Scopre la scelta
					onRadioClick(v);
				}
			});
			int answered = database.countAnswers(contestId,mat.id);
			rad.setText(mat.name + " ("+ answered + "/" + mat.numDomande + ")" + (mat.optional==1?" - a scelta" : ""));
			topLayout.addView(rad);
			radioButtons.add(rad);
		}
		// The first subject starts checked; the dialog and seek bar are then set up for it, and
		// the host is notified.
		radioButtons.get(0).setChecked(true);
		refreshSelection(0);
		setupRandomSeekBar(0);
		notifyConfigListener();
	}

	// Costruisce la finestra di dialogo col selezionatore di domande
	private AlertDialog createIntervalDialog() {
		// The layout we want to show: inflate the xml file
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The dialog's own view holds the pickers, and the static fields are pointed at them.
		View numberPickerView = inflater.inflate(
				R.layout.number_picker_dialog_layout, null);
		// Ora conserva
		minPicker = numberPickerView
				.findViewById(R.id.numberPicker1);
		maxPicker = numberPickerView
				.findViewById(R.id.numberPicker2);
		randomCheckBox = numberPickerView
				.findViewById(R.id.chkRandomInterv);

		return new AlertDialog.Builder(getActivity())
		.setTitle("Intervallo domande").setView(numberPickerView)
		// Setta la risposta positiva (OK)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// OK writes the chosen interval into the summary text; the picker values stay set
				// for the Start listener to read.
				TextView txtSelezione = getView()
						.findViewById(R.id.txtSelezione);
				NumberPicker numberPicker = getMinPicker();
				numberPicker.clearFocus();
				numberPicker = getMaxPicker();
				numberPicker.clearFocus();
				txtSelezione
				.setText(String
						.format("Domande selezionate da %s a %d%s",
								getMinPicker().getValue(),
								getMaxPicker().getValue(),
								getRandomCheckBox().isChecked() ? " (casuale)"
										: ""));
			}
		})
		// Setta la risposta negativa (Cancel)
		.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				/* User clicked cancel: the interval shown before comes back */
				getMinPicker().setValue(shownMin);
				getMaxPicker().setValue(shownMax);
				getRandomCheckBox().setChecked(shownRandom);
			}
		}).create();
	}

	// Inizializzatore del database
	private void initDatabase() {
		database = new QuizDao(appContext);
	}

	private void setupRandomSeekBar(int subjectIndex) {
		final SeekBar seekBar = getView().findViewById(
				R.id.seekSingleRandom);
		// SeekBar caps the starting progress of 20 at max, so a subject with 12 questions starts
		// at 12.
		seekBar.setMax(subjects.get(subjectIndex).numDomande);
		seekBar.setProgress(20);
		final TextView label = getView().findViewById(
				R.id.txtSingleRandom);
		label.setText("Numero domande: " + seekBar.getProgress());
		// Procedura di ascolto per trascinamento seek bar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Se il cursore è a metà si tiene conto dei multipli di 10,
				// altrimenti si usano approssimazioni alle estremità
				if (progress < 10)
					seekBar.setProgress(10);
				else if (progress < seekBar.getMax() - 1) {
					progress = (progress / 10) * 10;
					seekBar.setProgress(progress);
					label.setText("Numero domande: " + progress);
				} else {
					seekBar.setProgress(seekBar.getMax());
					label.setText("Numero domande: " + seekBar.getProgress());
				}
			}
		});
	}

	public void onRadioClick(View v) {
		// Itera nell'ArrayList per sapere quale RadioButton è cliccato
		for (int i = 0; i < radioButtons.size(); i++)
			if (radioButtons.get(i).isChecked()) {
				refreshSelection(i);
				setupRandomSeekBar(i);
			}
	}

}
