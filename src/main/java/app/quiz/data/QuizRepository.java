/*
 * Keeps one quiz's questions in a static JSONArray that parseResponse fills from a decrypted
 * server reply. count, loadQuestion and collectImageUrls all read that shared array, so a
 * successful parseResponse must come first. loadQuestion turns one item into a Domanda and can
 * shuffle the answers; when the item has no correct answer, it asks QuizDao. collectImageUrls
 * gathers image addresses into a static list that grows across calls. saveSections stands apart:
 * it refills the temporary subject table from a JSON array and returns the Materia objects it
 * built.
 */
package app.quiz.data;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.struct.Domanda;

import app.db.QuizDao;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Materia;

import quiz.AesCipher;

public class QuizRepository {

    /**
     * This list is static and nothing here clears it, so addresses from earlier loads stay and
     * collectImageUrls returns them again.
     */
    private static ArrayList imageUrls = new ArrayList();
    private static ArrayList DJC = new ArrayList();

    /**
     * Shared by all instances and null until parseResponse sets it.
     */
    private static JSONArray items;

    public QuizRepository() {
    }

    public int count() {
        return items.length();
    }

    /**
     * Builds question number from the loaded items with answerCount answers, optionally in
     * shuffled order. Returns null if a JSON field is missing.
     */
    public static Domanda loadQuestion(Context context, String idConcorso, int number, boolean random, int answerCount) {
        Domanda domanda = null;
        try {
            int i;
            JSONObject item;
            item = items.getJSONObject(number);
            // Marks the 0-based answer slots already placed; when shuffling, the code keeps
            // drawing random slots until it finds an unmarked one.
            int[] usedSlots = new int[answerCount];
            // C is the 0-based slot of the correct answer, matched against slot before slot is
            // turned into a 1-based key.
            int correct = item.getInt("C");
            int currentCorrect;
            // A C of -1 means the correct answer comes from the local database. If none is stored
            // there either, shuffling is turned off and correctPosition stays -1.
            if (correct == -1) {
                QuizDao quizDao = new QuizDao(context);
                currentCorrect = quizDao.getAnswer(idConcorso, item.getString("ID"));
                if (currentCorrect == -1) {
                    currentCorrect = correct;
                    random = false;
                }
            } else {
                currentCorrect = correct;
            }
            String[] risposte = new String[answerCount];
            int[] scelta = new int[answerCount];
            int[] corretta = new int[answerCount];
            int correctPosition = -1;
            // Display position i takes one answer slot; for example, with answerCount 4, drawn
            // slots 2,0,3,1 and C=0, risposte gets R3,R1,R4,R2 and correctPosition becomes 1.
            for (i = 0; i < answerCount; i++) {
                int slot;
                if (random) {
                    // pick an answer slot not used yet
                    do {
                        Random rand = new Random();
                        slot = rand.nextInt(answerCount);
                        if (usedSlots[slot] == 0) {
                            break;
                        }
                    }
                    while (true);
                } else
                    slot = i;
                usedSlots[slot] = 1;
                if (slot == currentCorrect)
                    correctPosition = i;
                // Item keys start at 1, so slot 0 reads R1 and C1.
                slot++;
                risposte[i] = item.getString("R" + slot);
                try {
                    // scelta follows the drawn slot while corretta follows display position i; a
                    // missing key is swallowed and leaves that entry, and any not yet set, at 0.
                    scelta[i] = item.getInt("C" + slot);
                    corretta[i] = item.getInt("C" + (i + 1));
                } catch (Exception e) {
                }
            }
            // ID needs at least three characters for substring; a shorter one throws
            // StringIndexOutOfBoundsException, which this catch does not handle.
            domanda = new Domanda(item.getString("ID"),
                    item.getString("Domanda"),
                    risposte,
                    correctPosition,
                    scelta,
                    corretta,
                    item.getString("immagine"),
                    item.getString("branoA"),
                    item.getString("materia"),
                    item.getString("ID").substring(0, 3)
            );
        } catch (JSONException e) {
            // A missing or mistyped field is logged together with the question number, and null is
            // returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("FILL", "" + number);
            e.printStackTrace();
        }
        return domanda;
    }

    /*
     * Decrypts the response and loads the items.
     * @return null on success, otherwise an error message
     */
    public String parseResponse(String result) {
        try {
            AesCipher aesCipher = new AesCipher();
            byte[] bytes = aesCipher.decryptBytes(result);
            result = new String(bytes, "UTF-8");
            // A decrypted body of exactly null becomes an empty array, so count returns 0.
            if (!result.equals("null"))
                items = new JSONArray(result);
            else
                items = new JSONArray();
            return null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Reached on any decrypt or parse failure, and items keeps its previous value; result
        // holds the decrypted text if decoding got that far, otherwise the raw response.
        FirebaseCrashlytics.getInstance().log("result " + (result != null && result.length() > 0 ? result : ""));
        return "Errore di connessione";
    }

    public static URL[] collectImageUrls() {
        // Items with an empty immagine are skipped, and an address already in the list is not
        // added twice.
        for (int i = 0; i < items.length(); i++) {
            try {
                if (!items.getJSONObject(i).getString("immagine").equals("")) {
                    if(!imageUrls.contains(items.getJSONObject(i).getString("immagine")))
                        imageUrls.add(items.getJSONObject(i).getString("immagine"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        URL[] retURL = new URL[imageUrls.size()];
        for (int i=0;i<imageUrls.size();i++) {
            try {

                // A malformed address leaves null at that index, so the returned array can hold
                // null entries.
                retURL[i] = new URL((String) imageUrls.get(i));

            } catch (MalformedURLException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return retURL;

    }

    public static ArrayList saveSections(Context context, JSONArray dataJArray) {
        Materia newMateria = null;
        ArrayList list = new ArrayList();

        try  {
            QuizDao quizDao = new QuizDao(context);
            // Clears the temporary subjects first; on a JSON error the loop stops, rows already
            // inserted stay, and the partial list is returned.
            quizDao.clearTmpMaterie();
            for (int i = 0; i < dataJArray.length(); i++) {
                JSONObject object = dataJArray.getJSONObject(i);
                // numcollegate is optional and counts as 0 when it is absent.
                if(object.has("numcollegate"))
                    newMateria = new Materia(object.getString("ID"),
                            object.getString("nome"),
                            object.getInt("numdomande"),
                            object.getInt("test"),
                            object.getInt("optional"),
                            object.getInt("numcollegate"),
                            object.getInt("sort"));
                else
                    newMateria = new Materia(object.getString("ID"),
                            object.getString("nome"),
                            object.getInt("numdomande"),
                            object.getInt("test"),
                            object.getInt("optional"), 0,
                            object.getInt("sort"));
                quizDao.insertTmpMateria(newMateria);
                list.add(newMateria);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return list;
    }
}
