/*
 * Shows the information text of the contest whose id is in the host activity's "idConcorso" intent
 * extra. It opens a QuizDao, loads that Concorso and puts its info in the layout's text view. The
 * card background follows the "theme_color" preference, and "dark" is the default when the
 * preference was never set.
 */
package app.info;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.QuizDao;

import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

/**
 * The "Informazioni" tab: the contest's information text from the catalogue.
 */
public class InfoFragment extends Fragment {

	public static InfoFragment newInstance(int index) {
		return new InfoFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		QuizDao db = new QuizDao(getActivity());
		db.open();
		// The id is read from the activity's intent, not from fragment arguments, so this works
		// only inside an activity started with that extra.
		Concorso concorso = db.getConcorso(getActivity().getIntent().getStringExtra("idConcorso"));
		TextView txtInfo = (TextView) view.findViewById(R.id.txtInfoConcorso);
		txtInfo.setText(concorso.info);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (pref.getString("theme_color", "dark").equals("dark"))
			view.setBackgroundResource(R.drawable.background_card_dark);
		else view.setBackgroundResource(R.drawable.background_card);
		return view;
	}
}
