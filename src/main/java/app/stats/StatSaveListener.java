package app.stats;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import model.Materia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This rebuilds stat_mat "arr" as 1..numDomande minus every question with a stat_dom document.
 */
class StatSaveListener implements OnCompleteListener<QuerySnapshot> {

  private final StatLoadListener loadListener;

  StatSaveListener(StatLoadListener loadListener) {
    this.loadListener = loadListener;
  }

  @Override
  public void onComplete(Task<QuerySnapshot> task) {

    ArrayList<Integer> list = new ArrayList<>();

    // fill array with all question numbers
    for (int i = 1; i <= ((Materia) this.loadListener.subjects.get(this.loadListener.position)).numDomande; i++)
    {
      list.add(i);
    }

    if (task.isSuccessful()) {

      for (DocumentSnapshot document : task.getResult().getDocuments()) {
        // remove answered questions from the array
        list.remove(Integer.valueOf(Integer.parseInt(document.getString("id_dom").substring(3))));
      }

      Map<String, Object> stat = new HashMap<String, Object>();
      stat.put("arr", list);

      // save the unanswered questions on firestore
      FirebaseFirestore db = FirebaseFirestore.getInstance();
      DocumentReference docRef = db.collection("stat_mat").document(FirebaseAuth.getInstance().getCurrentUser().getUid() + "_" + StatDetailFragment2.getCompetitionId() + "_" + ((Materia) this.loadListener.subjects.get(this.loadListener.position)).id);
      // Merge keeps the document's other fields, such as "nor". A failed query writes nothing. A
      // non-empty list is then shown by loading the document again.
      Task<Void> saved = docRef.set(stat, SetOptions.merge());
      if (!list.isEmpty()) saved.continueWithTask(t -> docRef.get()).addOnCompleteListener(loadListener);
    }
  }
}
