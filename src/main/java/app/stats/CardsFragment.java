/*
 * Lists the folders of one contest, read through QuizDao with the contest id from the "concorso"
 * argument. Each row shows the folder name and its question count; a folder "Diritto" with 12
 * questions shows "Diritto (12 domande)". A tap replaces this fragment with a StatDetailFragment
 * in root_frame1 of the parent fragment manager. It passes the folder id as "cartella" and the
 * contest id again. The transaction goes on the back stack, so Back returns to this list.
 */
package app.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galnovia.quiz.R;

import app.db.QuizDao;
import model.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders of the contest in the "concorso" argument, each with its number of questions. A tap
 * opens the folder's questions in StatDetailFragment.
 */
public class CardsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String contest = getArguments().getString("concorso");
        QuizDao database = new QuizDao(getContext()).open();
        final List folders = database.getFoldersByConcorso(contest);
        List<String> rows = new ArrayList<>();
        for (Object o : folders) {
            Folder folder = (Folder) o;
            // The count comes from loading each folder's full question list, one query per folder.
            rows.add(folder.getName() + " (" + database.getFolderQuestions(folder.getId()).size() + " domande)");
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment detailFragment = new StatDetailFragment();
                Bundle arguments = new Bundle();
                // rows was built in the same order as folders, so the list position picks the
                // matching Folder.
                arguments.putInt("cartella", ((Folder) folders.get(position)).getId());
                arguments.putString("concorso", contest);
                detailFragment.setArguments(arguments);
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.root_frame1, detailFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return list;
    }
}
