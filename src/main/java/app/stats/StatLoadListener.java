/*
 * Shows the stat_mat document's question list for bands 6 and above, each number in its "arr"
 * field becoming a grid item with a zero ratio; a missing document or failed read lists every
 * question of the subject instead. When "arr" is empty but StatFragment.unanswered reports
 * questions left for the stored "nor" count, it queries stat_dom for the user, competition and
 * subject, and StatSaveListener rewrites the list and, if it is not empty, runs this listener
 * again on the reloaded document. The grid and activity come from StatDetailFragment2's static
 * fields.
 */
package app.stats;

import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.galnovia.quiz.R;
import model.Materia;

import java.util.ArrayList;
import java.util.Collections;

class StatLoadListener implements OnCompleteListener<DocumentSnapshot> {

  /**
   * This is the subject list.
   */
  final ArrayList subjects;
  /**
   * Index into subjects; together they give the Materia whose id and numDomande are used here and
   * in StatSaveListener.
   */
  final int position;

  StatLoadListener(ArrayList subjects, int position) {
    this.subjects = subjects;
    this.position = position;
  }

  @Override
  public void onComplete(Task<DocumentSnapshot> task) {

    ArrayList<String> numbers = new ArrayList<>();
    ArrayList<Float> stats = new ArrayList<>();

    // parse "unknown" questions
    if (task.isSuccessful() && task.getResult().exists()) {

      // Firestore returns whole numbers as Long, so "arr" is read as Longs; a missing field gives
      // null and no items.
      ArrayList<Long> longs = (ArrayList<Long>) task.getResult().get("arr");

      if (longs != null) {

        for (Long number : longs) {
          numbers.add(number + "");
        }
      }

      // An empty "arr" despite unanswered questions is rebuilt asynchronously, then loaded again.
      if (longs != null && longs.size() == 0 && StatFragment.unanswered(task.getResult().getLong("nor"), ((Materia) this.subjects.get(this.position)).numDomande) > 0) {
        // the stored list is empty although answers exist: rebuild it from stat_dom
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("stat_dom")
            .whereEqualTo("user", FirebaseAuth.getInstance().getCurrentUser().getUid())
            .whereEqualTo("id_conc", StatDetailFragment2.getCompetitionId())
            .whereEqualTo("id_mat", ((Materia) this.subjects.get(this.position)).id)
            .get()
            .addOnCompleteListener(new StatSaveListener(this));
      }
    } else {
      // No document: questions 1 to numDomande, e.g. 1 to 50 for 50 questions.
      for (int i = 1; i <= ((Materia) this.subjects.get(this.position)).numDomande; i++)
      {
        numbers.add(i+"");
      }
    }

    // add zeroes to stats array
    stats.addAll(Collections.nCopies(numbers.size(), Float.valueOf(0)));

    // During a rebuild the list is empty, so the empty notice shows until StatSaveListener's
    // reload replaces it.
    StatAdapter statAdapter = new StatAdapter(StatDetailFragment2.getQuizActivity(), numbers, stats);

    try {
      //check if position array has data and display notice if it doesn't
      if (statAdapter.isEmpty()) {
        StatDetailFragment2.getQuizActivity().findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
        StatDetailFragment2.getQuizActivity().findViewById(R.id.stat_lay).setVisibility(View.VISIBLE);
        View txt = StatDetailFragment2.getQuizActivity().findViewById(R.id.txtstatempty);
        txt.setVisibility(View.VISIBLE);


      } else {
        StatDetailFragment2.getQuizActivity().findViewById(R.id.loadingStat1).setVisibility(View.INVISIBLE);
        StatDetailFragment2.getQuizActivity().findViewById(R.id.stat_lay).setVisibility(View.VISIBLE);
        // This path hides the empty notice, which an earlier empty result may have shown.
        StatDetailFragment2.getQuizActivity().findViewById(R.id.txtstatempty).setVisibility(View.GONE);

        StatDetailFragment2.gridView.setAdapter(statAdapter);

        StatDetailFragment2.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView parent, View view, int position, long id) {
            StatDetailFragment2.gridView.setItemChecked(position, true);
          }
        });
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }

  }
}
