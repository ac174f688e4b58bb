/*
 * Shows one quiz question with a radio option for each displayed answer, an optional statistics
 * label under each option, and a menu for folder actions and error reports. newInstance packs the
 * question, contest, position and count, and onCreate reads them back and takes the hosting
 * activity as TestHost. onCreateView then opens QuizDao, builds the options, and paints them from
 * the host's answer index, selected index, status and mode for this position. Clicks and long
 * clicks on options write back through the host's setters, and folder actions and reports go
 * through QuizDao. The popup menu hands its item ids to MenuItemListener, which calls back into
 * showFolderDialog, removeFromFolders or sendErrorReport.
 */
package app.license;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.Feedbackform;
import com.miterix.quiz.Test_NEW;
import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.miterix.quiz.struct.Concorso;
import com.miterix.quiz.struct.Domanda;
import com.galnovia.quiz.R;
import quiz.AppUtils;
import app.db.QuizDao;
import model.Folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestFragment extends Fragment {

    RadioGroup answerGroup;
    TextView questionText;
    TextView folderText;
    /**
     * Holds the option RadioButtons in creation order, so a list index equals the option index in
     * each button's tag; dividers and statistics labels added to answerGroup are kept out of it,
     * which lets indexOf in markSelectedAnswer return an option index.
     */
    ArrayList optionButtons = new ArrayList();
    /**
     * Statistics labels, one per option, created only in mode 4.
     */
    ArrayList optionLabels = new ArrayList<>();
    private Concorso contest;
    private Domanda question;
    private int questionCount;
    /**
     * Index of this question in the host's test; every host getter and setter in this class is
     * keyed by it.
     */
    private int position;

    /**
     * Copied from the question after the options are built; if either is non-empty the image
     * button is shown.
     */
    private String imageUrl, explanation;

    /**
     * Set in onCreate only when the activity is a Test_NEW or a SingleTestActivity_NEW.
     */
    TestHost host;

    /**
     * Created and opened in onCreateView, so the folder, menu and report methods can only run once
     * the view exists.
     */
    private QuizDao testDb;

    /**
     * Lists the contest's folders as single-choice items, and picking one calls addToFolder with
     * the same list. With no folders only a message appears, and "Crea nuova" opens the creation
     * dialog either way.
     */
    void showFolderDialog() {
        List folderList = testDb.getFolders(contest);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Seleziona una cartella");
        if (folderList.size() > 0) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);
            Iterator iterator = folderList.iterator();
            while (iterator.hasNext()) {
                Folder item = (Folder) iterator.next();
                arrayAdapter.add(item.getName());
            }
            // The lambda captures folderList, so the adapter position "which" indexes the folders
            // in the same order the adapter was filled.
            builder.setAdapter(arrayAdapter, (dialog, which) -> TestFragment.this.addToFolder(folderList,dialog,which));
        } else {
            builder.setMessage("Nessuna cartella disponibile");
        }
        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Crea nuova", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TestFragment.this.showCreateFolderDialog();
            }
        });
        builder.show();
    }

    /**
     * Removes every option's highlight and the group's checked state, so a highlight painted right
     * after it is the only one left.
     */
    private void clearSelections() {
        for (int i = 0; i < optionButtons.size(); i++)
            ((RadioButton) optionButtons.get(i)).setBackground(null);
        answerGroup.clearCheck();
    }

    /**
     * Unhighlights and unchecks a single option; the long-click path uses it to drop the previous
     * blue choice before painting green and red.
     */
    private void clearSelection(View selectedOption) {
        selectedOption.setBackground(null);
        ((RadioButton) selectedOption).setChecked(false);
    }

    /**
     * Builds a dialog with a name field capped at 20 characters and an exclusion checkbox. On
     * confirm it inserts a folder for this contest and then adds the current question to it.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Crea cartella");
        final EditText input = new EditText(getContext());
        input.setHint("Nome cartella");
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setError(null);
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputText = input.getText().toString();
                if (!TextUtils.isEmpty(inputText) && inputText.length() < 1) {
                    input.setError("Inserire almeno un carattere");
                } else {
                    input.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(20);
        input.setFilters(filters);
        final CheckBox exclusionBox = new CheckBox(getContext());
        exclusionBox.setText("Escludi dalle simulazioni");
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(input);
        ll.addView(exclusionBox);
        builder.setView(ll);
        // The positive button gets no listener here; the real one is attached in onShow so that a
        // failed validation can keep the dialog open, which the default handler would not.
        builder.setPositiveButton("Crea", null);
        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog2 = builder.create();
        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached inside onShow.
                dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String folderName = input.getText().toString();
                        // Names that are only whitespace are rejected and show the error, but the
                        // untrimmed text is what gets stored.
                        if (!TextUtils.isEmpty(folderName.trim()) && folderName.trim().length() >= 1) {
                            Folder createdFolder = testDb.insertFolder(new Folder(contest.idConcorso, folderName, exclusionBox.isChecked()));
                            // If insertFolder returns null the dialog still closes and no question
                            // is added.
                            if (createdFolder != null) {
                                String topic = question.topic;
                                if (testDb.addQuestionToFolder(createdFolder.getId(), createdFolder.getConcorsoId(), question.questionId, questionText.getText().toString(), topic)) {
                                    Toast mytoast = Toast.makeText(TestFragment.this.getContext(), "Aggiunta alla cartella \"" + createdFolder.getName() + "\"", Toast.LENGTH_SHORT);
                                    // Places the toast near the top with offsets of 25 and 400
                                    // pixels.
                                    mytoast.setGravity(Gravity.TOP, 25, 400);
                                    mytoast.show();
                                    folderText.setText(createdFolder.getName());
                                    folderText.setVisibility(View.VISIBLE);
                                }
                            }
                            dialog2.dismiss();
                        } else {
                            input.setError("Inserire almeno un carattere");
                        }
                    }
                });
            }
        });
        dialog2.show();
    }


    /**
     * Builds a JSON report and opens Feedbackform with it as the "errorReport" extra. It holds the
     * contest and question ids, one {"r": text} object per displayed option, the correct index
     * "c", the position and the host config. For example, with four options "risp" has four
     * entries, but in mode 2 it has one.
     */
    void sendErrorReport() throws JSONException {
        String idConcorso = this.contest.idConcorso;
        String questionId = question.questionId;
        JSONArray jSONArray = new JSONArray();
        int[] userAnswers = this.testDb.getUserAnswers(this.contest.idConcorso, question.questionId, this.contest.alternative);

        // Wraps the int array as a JSON array of numbers.
        JSONArray cuser = new JSONArray(userAnswers);
        // The answer stored in the database for this question.
        int myc = this.testDb.getAnswer(this.contest.idConcorso, question.questionId);

        int c = this.question.correctIndex;

        // Iterates the displayed buttons rather than question.answers, so the report lists exactly
        // what the user saw.
        for (Object option : this.optionButtons) {
            RadioButton radioButton = (RadioButton) option;
            JSONObject put = new JSONObject();
            jSONArray.put(put.put("r", radioButton.getText()));
        }

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        boolean rispRandom = myPrefs.getBoolean("risposte_random", false);

        JSONObject config = this.host.getConfig();

        JSONObject putc = new JSONObject().put("idConcorso", idConcorso).put("idDomanda", questionId).put("risp", jSONArray).put("c", c);

        // The user's answer data (cuser, myc) is sent only when hasEsatte is 0.
        if (this.contest.hasEsatte == 0){
            putc.put("cuser", cuser);
            putc.put("myc", myc);
        }


        // put returns the same object, so put2 is putc with the position and config added.
        JSONObject put2 = putc.put("posizione", this.position).put("config",config);

        String errorReport = put2.toString();

        Context bContext = this.getContext();

        Intent intent = new Intent(bContext, Feedbackform.class);
        intent.putExtra("errorReport",errorReport);
        startActivity(intent);
    }


    /**
     * Uses "which" from showFolderDialog as an index into the same folder list. The toast and
     * folder label change only when the DAO reports that the question was added.
     */
    private void addToFolder(List folderList, DialogInterface dialog, int which) {
        Folder f = (Folder) folderList.get(which);
        String topic = question.topic;
        if (testDb.addQuestionToFolder(f.getId(), f.getConcorsoId(), question.questionId, questionText.getText().toString(), topic)) {
            Toast mytoast = Toast.makeText(TestFragment.this.getContext(), "Aggiunta alla cartella \"" + f.getName() + "\"", Toast.LENGTH_SHORT);
            mytoast.setGravity(Gravity.TOP, 25, 400);
            mytoast.show();
            folderText.setText(f.getName());
            folderText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers id 1 when the DAO finds no folder for this question and id 2 when it does, so these
     * two never appear together; id 3 is added every time. The ids must match those tested in
     * MenuItemListener.
     */
    private void showPopupMenu(View bt) {
        PopupMenu popup = new PopupMenu(getContext(), bt);
        Menu popupMenu = popup.getMenu();
        String questionId = question.questionId;
        if (testDb.getFolderForQuestion(questionId, contest.idConcorso) == null)
            popupMenu.add(0, 1, 0, "Aggiungi a una cartella");
        else
            popupMenu.add(0, 2, 1, "Rimuovi da cartella");
        popupMenu.add(0, 3, 2, "Segnala un errore");
        popup.setOnMenuItemClickListener(new MenuItemListener(this));
        popup.show();
    }

    private void onImageClick(View bt) {
        openImage();
    }

    /**
     * Stores the arguments under the keys "domanda", "concorso", "pos" and "num", which onCreate
     * reads back by the same names.
     */
    public static TestFragment newInstance(Domanda domanda, Concorso concorso, int position,
                                           int questionCount) {

        TestFragment f = new TestFragment();

        Bundle args = new Bundle();
        args.putParcelable("domanda", domanda);
        args.putParcelable("concorso", concorso);
        args.putInt("pos", position);
        args.putInt("num", questionCount);

        f.setArguments(args);

        return f;
    }

    /**
     * Clears and hides the folder label only if the DAO reports that the removal succeeded.
     */
    void removeFromFolders() {
        if (testDb.removeQuestionFromFolders(question.questionId, contest.idConcorso)) {
            folderText.setText("");
            folderText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the DAO, builds the option buttons, and then restores their highlights from the host
     * state according to the mode. Any exception while building is recorded to Crashlytics, and
     * the partly built view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        testDb = new QuizDao(getContext());
        testDb.open();
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String theme = myPrefs.getString("theme_color", "dark");

        // Inflate the layout container.


        View v = inflater.inflate(R.layout.fragment_test, container, false);
        CardView card1 = v.findViewById(R.id.card1);
        CardView card2 = v.findViewById(R.id.card2);
        // The preference defaults to "dark", so the cards are greyed unless another theme is
        // stored.
        if (theme.equals("dark")) {
            int color = Color.parseColor("#616161");
            card1.setCardBackgroundColor(color);
            card2.setCardBackgroundColor(color);
        }
        answerGroup = v.findViewById(R.id.radioGroup1);
        try {
            folderText = v.findViewById(R.id.txtCartella);

            TextView txtId = v.findViewById(R.id.txtID);
            questionText = v.findViewById(R.id.txtDomanda);
            TextView txtStat = v.findViewById(R.id.txtStat);

            // The folder label shows the folder the question already belongs to, or is hidden if
            // it belongs to none.
            Folder existingFolder = testDb.getFolderForQuestion(question.questionId, contest.idConcorso);
            if (existingFolder != null) {
                folderText.setVisibility(View.VISIBLE);
                folderText.setText(existingFolder.getName());
            } else {
                folderText.setVisibility(View.GONE);
                folderText.setText("");
            }

            // Drops the first three characters of the id and parses the rest as an int, so leading
            // zeros vanish (an id like "abc007" shows as 7); a tail that is not numeric throws
            // into the catch below.
            txtId.setText(question.topic + " " + Integer.parseInt(question.questionId.substring(3)));
            String s = question.text;
            // Html.fromHtml ignores plain newlines, so they become <br/> to keep the line breaks.
            questionText.setText(Html.fromHtml(s.replace("\n", "<br/>")));

            // position starts at zero, so the first of 20 questions shows "1/20".
            txtStat.setText((position + 1) + "/" + questionCount);

            int qty;

            // Get the options

            String[] opzioni = question.answers;
            // Counts for each option, read only by the mode 4 labels, so the array needs at least
            // as many entries as there are options shown.
            int[] tmpStats = testDb.getUserAnswers(contest.idConcorso, question.questionId, contest.alternative);

            // When the host has no selected index yet (-1), it is given the correct index through
            // initAnswer; mode 2 below uses the selected index to pick its single answer.
            if(host.getSelectedIndex(position)==-1) {
                host.initAnswer(position, question.correctIndex);
            }

            // Only one option is shown in mode 2
            if (host.getMode() == 2)
                qty = 1;
            else
                qty = contest.alternative;

            // Create options
            for (int i = 0; i < qty; i++) {
                // contest.alternative is the option count outside mode 2, and each index i must exist
                // in question.answers.
                RadioButton rad = (RadioButton) this.getLayoutInflater().inflate(R.layout.template_radiobutton, null);
                // Options fill the width, with 5 pixel margins above and below.
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(0, 5, 0, 5);
                rad.setLayoutParams(lp);
                // 20 dp of vertical padding, converted to pixels for the current screen.
                int padding = (int) AppUtils.dpToPx(getContext(), 20);
                rad.setPadding(
                        rad.getPaddingLeft(),
                        padding,
                        rad.getPaddingRight(),
                        padding
                );
                rad.setTextAppearance(getContext(), android.R.style.TextAppearance);
                // The option index is stored in the tag and read back as j by the long-click
                // listener.
                rad.setTag(i);


                // Haptics stay off by default, and the long-click handler switches them on for a
                // single tap only.
                rad.setHapticFeedbackEnabled(false);

                // Acts only when the status is 0 or the mode is 4 or higher, and never after the
                // test has finished; only modes -1, 0 and 4 or higher change the answer. By the
                // time onClick runs the group has already checked the tapped button, so the loop
                // finds it as the checked one.
                rad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TestFragment fragment = TestFragment.this;

                        if ((fragment.host.getStatus(fragment.position) == 0) || fragment.host.getMode() >= 4) {

                            if (fragment.host.isFinished())
                                return;

                            if (fragment.host.getMode() == -1 || fragment.host.getMode() == 0 || fragment.host.getMode() >= 4) {
                                // Toggle the states

                                for (int i = 0; i < optionButtons.size(); i++) {

                                    RadioButton myRadioButton = (RadioButton) optionButtons.get(i);
                                    if (myRadioButton.isChecked()) {
                                        // Example: with answer 2 stored, tapping option 2 again
                                        // stores -1 and clears all highlights, while tapping
                                        // option 1 stores 1 and paints option 1 blue.
                                        if (TestFragment.this.host.getAnswerIndex(TestFragment.this.position) == i) {
                                            TestFragment.this.host.setAnswerIndex(TestFragment.this.position, -1);
                                            TestFragment.this.clearSelections();
                                        } else {
                                            TestFragment.this.host.setAnswerIndex(TestFragment.this.position, i);
                                            TestFragment.this.clearSelections();
                                            ((RadioButton) optionButtons.get(i)).setChecked(true);
                                            ((RadioButton) optionButtons.get(i)).setBackgroundResource(R.drawable.rectangleblue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                // Long click is on unless the "longclick" preference is false.
                boolean longclickEnabled = myPrefs.getBoolean("longclick", true);
                if (longclickEnabled) {
                    // With a mode below 4 and an answer already known from the host's selected
                    // index or the database, a long press reveals the result, but only while not
                    // finished, with status 0 and in mode -1 or 0. In every other case it selects
                    // option j in blue and calls markAnswer.
                    rad.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View buttonView) {
                            int j = (int) buttonView.getTag();
                            int questionStatus = TestFragment.this.host.getSelectedIndex(TestFragment.this.position);
                            if (TestFragment.this.host.getMode() < 4 && (questionStatus != -1 || TestFragment.this.testDb.getAnswer(TestFragment.this.contest.idConcorso, TestFragment.this.question.questionId) != -1)) {
                                if (!TestFragment.this.host.isFinished()) {
                                    if (TestFragment.this.host.getStatus(TestFragment.this.position) == 0) {
                                        // The outer check already requires a mode below 4, so here
                                        // modes 1, 2 and 3 leave the long press without effect.
                                        if (TestFragment.this.host.getMode() != -1 && TestFragment.this.host.getMode() != 0 && TestFragment.this.host.getMode() < 4) {
                                            return true;
                                        }
                                        // Removes the previously chosen blue option so that only
                                        // the green and red feedback remains.
                                        int testIndex = TestFragment.this.host.getAnswerIndex(TestFragment.this.position);
                                        if (testIndex != -1) {
                                            clearSelection((View) optionButtons.get(testIndex));
                                        }
                                        // KEYBOARD_TAP with FLAG_IGNORE_GLOBAL_SETTING plays even
                                        // when system haptics are off, but the view setting still
                                        // applies, so it is enabled around the call.
                                        buttonView.setHapticFeedbackEnabled(true);
                                        buttonView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                        buttonView.setHapticFeedbackEnabled(false);
                                        ((RadioButton) optionButtons.get(question.correctIndex)).setBackgroundResource(R.drawable.rectanglegreen);
                                        // Example: with correct index 1, a long press on option 3
                                        // paints 1 green and 3 red, while a long press on 1 paints
                                        // only 1 green.
                                        if (question.correctIndex != j) {
                                            ((RadioButton) optionButtons.get(j)).setBackgroundResource(R.drawable.rectanglered);

                                        }
                                        // j becomes both the answer index and the selected index,
                                        // so later rebuilds show the revealed state.
                                        host.setAnswerIndex(position, j);
                                        host.setSelectedIndex(position,j);
                                    }
                                }
                            } else {
                                TestFragment.this.host.setAnswerIndex(TestFragment.this.position, j);
                                TestFragment.this.clearSelections();
                                ((RadioButton) optionButtons.get(j)).setChecked(true);
                                ((RadioButton) optionButtons.get(j)).setBackgroundResource(R.drawable.rectangleblue);
                                TestFragment.this.host.markAnswer(TestFragment.this.position, j);
                            }
                            return true;
                        }
                    });

                }

                // A new divider is inflated on each pass but added only between options, so four
                // options get three dividers.
                LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View lineView = (View) inflater2.inflate(R.layout.divider, null);

                // In mode 2 the single button shows the answer at the selected index, while its
                // tag and list index stay 0.
                if (host.getMode() == 2)
                    rad.setText(Html.fromHtml(opzioni[host.getSelectedIndex(position)]));
                else
                    rad.setText(Html.fromHtml(opzioni[i]));

                // Added to the list before the group so that the list index matches the loop index
                // i.
                optionButtons.add(rad);
                answerGroup.addView(rad);


                // Mode 4 puts a right-aligned label with the option's count under each option.
                if (host.getMode() == 4) {

                    TextView tv = new TextView(getContext());
                    LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            ));
                    tv.setLayoutParams(textViewLayoutParams);
                    tv.setPadding(5, 0, 20, 20);
                    tv.setGravity(Gravity.END | Gravity.RIGHT);
                    tv.setText(String.valueOf(tmpStats[i]));
                    answerGroup.addView(tv);
                    optionLabels.add(tv);

                }


                if (i < qty - 1)
                    answerGroup.addView(lineView);
            }
            // Copied only when option building completes, so after an exception both stay null and
            // the image button is hidden.
            imageUrl = question.imageUrl;
            explanation = question.explanation;


        } catch (Exception e) {
            // The error is recorded to Crashlytics and printed, and the method goes on with
            // whatever views were built.
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }

        // The button is shown when either an image URL or an explanation exists.
        if (TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(explanation))
            v.findViewById(R.id.btn_hasImg).setVisibility(View.GONE);
        else
            v.findViewById(R.id.btn_hasImg).setVisibility(View.VISIBLE);

        v.findViewById(R.id.btn_hasImg).setOnClickListener(v2 -> TestFragment.this.openImage());

        // Starts each question scrolled to the top.
        v.findViewById(R.id.ScrollView1).scrollTo(0, 0);

        // Mode -1: with status 0 the stored answer is shown checked and blue; otherwise the
        // correct option is green and a different stored answer red. The loop acts only where i
        // equals the answer index.
        if (host.getMode() == -1) {
            if (host.getAnswerIndex(position) != -1) {
                for (int i = 0; i < contest.alternative; i++) {
                    if (i == host.getAnswerIndex(position)) {
                        if (host.getStatus(position) == 0) {
                            ((RadioButton) optionButtons.get(i)).setChecked(true);
                            ((RadioButton) optionButtons.get(i)).setBackgroundResource(R.drawable.rectangleblue);
                        } else {
                            ((RadioButton) optionButtons.get(question.correctIndex)).setBackgroundResource(R.drawable.rectanglegreen);

                            if (question.correctIndex != host.getAnswerIndex(position)) {
                                ((RadioButton) optionButtons.get(host.getAnswerIndex(position))).setBackgroundResource(R.drawable.rectanglered);
                            }
                        }
                    }
                }
            }
            // After the test finishes, an answered question gets green and red marks, and an
            // unanswered one shows the correct option in blue.
            if (host.isFinished()) {
                if (host.getAnswerIndex(position) != -1) {
                    ((RadioButton) optionButtons.get(question.correctIndex)).setBackgroundResource(R.drawable.rectanglegreen);
                    if (question.correctIndex != host.getAnswerIndex(position))
                        ((RadioButton) optionButtons.get(host.getAnswerIndex(position))).setBackgroundResource(R.drawable.rectanglered);
                } else
                    ((RadioButton) optionButtons.get(question.correctIndex)).setBackgroundResource(R.drawable.rectangleblue);

            }
        } else if (host.getMode() == 1) {
            // Mode 1 paints only the selected index green.
            if (host.getSelectedIndex(position) != -1) {
                ((RadioButton) optionButtons.get(host.getSelectedIndex(position))).setBackgroundResource(R.drawable.rectanglegreen);
            }
        } else {
            // Modes 4 and up first load the stored answer from the database into the host, so the
            // highlight below reflects the saved answer.
            if (host.getMode() >= 4) {
                host.setAnswerIndex(position, testDb.getAnswer(contest.idConcorso, question.questionId));
            }
            if (host.getAnswerIndex(position) != -1) {
                for (int i = 0; i < contest.alternative; i++) {
                    if (i == host.getAnswerIndex(position)) {
                        if (host.getStatus(position) == 0) {
                            ((RadioButton) optionButtons.get(i)).setChecked(true);
                            ((RadioButton) optionButtons.get(i)).setBackgroundResource(R.drawable.rectangleblue);
                        } else if (host.getMode() >= 4) {
                            ((RadioButton) optionButtons.get(host.getAnswerIndex(position))).setBackgroundResource(R.drawable.rectangleblue);
                        } else {
                            ((RadioButton) optionButtons.get(host.getSelectedIndex(position))).setBackgroundResource(R.drawable.rectanglegreen);
                            // Example: selected index 0 and answer index 2 paint option 0 green
                            // and option 2 red.
                            if (host.getSelectedIndex(position) != host.getAnswerIndex(position)) {
                                ((RadioButton) optionButtons.get(host.getAnswerIndex(position))).setBackgroundResource(R.drawable.rectanglered);
                            }
                        }
                    }
                }
            }
        }

        // Opens the folder and report menu for this question.
        v.findViewById(R.id.btDomMenu).setOnClickListener(bt -> showPopupMenu(bt));

        // Replaces the listener set above; both end in openImage.
        v.findViewById(R.id.btn_hasImg).setOnClickListener(bt -> onImageClick(bt));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For modes 4 and up with a selected index, resuming clears all highlights and repaints
        // that option blue.
        if (host.getMode() >= 4) {
            if (host.getSelectedIndex(position) > -1) {
                clearSelections();
                ((RadioButton) optionButtons.get(host.getSelectedIndex(position))).setBackgroundResource(R.drawable.rectangleblue);
            }
        }
    }


    /**
     * Passes the explanation and image URL to the host to display.
     */
    public void openImage() {
        host.showImage(explanation, imageUrl);
    }

    /**
     * Stores the checked button's option index as the selected index. With nothing checked -1 is
     * stored.
     */
    public void markSelectedAnswer() {
        int id = this.answerGroup.getCheckedRadioButtonId();
        View radioButton = this.answerGroup.findViewById(id);
        // With nothing checked the group reports -1, findViewById finds no view, and indexOf
        // yields -1, which is then stored.
        int checkedIndex = this.optionButtons.indexOf(radioButton);
        host.setSelectedIndex(position, checkedIndex);

        int chosenIndex = host.getSelectedIndex(position);
        int answerIndex = host.getAnswerIndex(position);

        if(chosenIndex>=0)  // Mark the answer as correct/false
            ((RadioButton) optionButtons.get(chosenIndex)).setBackgroundResource(R.drawable.rectanglegreen);
        // Example: chosen index 0 and answer index 2 paint option 0 green and option 2 red; when
        // they match, only the green mark is painted.
        if(chosenIndex!=answerIndex)
            ((RadioButton) optionButtons.get(answerIndex)).setBackgroundResource(R.drawable.rectanglered);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only calls through to the superclass.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Takes the host from the activity and reads the newInstance arguments, then tags Crashlytics
     * with the mode, contest id, question id and position. host, contest and question must
     * therefore be set by the time those tags are written.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof Test_NEW)
            host = (TestHost) getActivity();
        if (getActivity() instanceof SingleTestActivity_NEW)
            host = (TestHost) getActivity();

        // Check if any data was passed to the Fragment
        if (getArguments() != null) {
            question = getArguments().getParcelable("domanda");
            contest = getArguments().getParcelable("concorso");
            position = getArguments().getInt("pos");
            questionCount = getArguments().getInt("num");
        }

        if (getActivity() != null) {
            // The launching intent's extras are recorded as a single string key.
            if (getActivity().getIntent().getExtras() != null)
                FirebaseCrashlytics.getInstance().setCustomKey("extras", getActivity().getIntent().getExtras().toString());


        }
        FirebaseCrashlytics.getInstance().setCustomKey("readingmode", host.getMode());
        FirebaseCrashlytics.getInstance().setCustomKey("idc", contest.idConcorso);
        FirebaseCrashlytics.getInstance().setCustomKey("idd", question.questionId);
        FirebaseCrashlytics.getInstance().setCustomKey("posizione", position);

    }

}
