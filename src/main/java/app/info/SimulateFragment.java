/*
 * Shows the simulation screen for one concorso: a button that starts a new test, plus either the
 * saved history or a pro upgrade panel, depending on the license. onCreate opens a QuizDao and
 * resolves the concorso from the launching intent. The new-simulation listener and onResume then
 * read that db and the static currentConcorso. onResume builds a fresh history adapter every time
 * the fragment resumes.
 */
package app.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.contest.ui.ProUpgradeFragment;
import app.db.QuizDao;
import app.license.LicenseManager;

import com.miterix.quiz.Test_NEW;
import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

import java.util.List;

public class SimulateFragment extends Fragment {
	private ListView lastSimList;
	private Context context;
	private ScrollView proPanel;
	private SimHistoryAdapter historyAdapter;
	private Activity activity;
	/**
	 * Static, so every instance shares the concorso resolved by the most recent onCreate.
	 */
	private static Concorso currentConcorso;
	private QuizDao db;

	public SimulateFragment() {
	}

	private View.OnClickListener newSimListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Concorso con = db.getConcorso(currentConcorso.idConcorso);

			// A test starts when a network is up. Offline, it starts only when the freshly read
			// concorso has maxAge 1 and the license check passes; otherwise a toast reports that
			// there is no internet connection.
			if (checkNetworkConnected()
					|| (con.maxAge == 1 && LicenseManager.checkLicense(context,
							false))) {
				Intent mIntent = new Intent(activity, Test_NEW.class);
				mIntent.putExtra("idConcorso", currentConcorso.idConcorso);
				activity.startActivity(mIntent);
			} else {
				Toast.makeText(activity.getApplicationContext(),
						"Connessione ad internet non attiva", Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	private boolean checkNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		// Having no active network counts as offline, and so does a network that is neither
		// connected nor connecting.
		if (ni == null || !ni.isConnectedOrConnecting()) {
			return false;
		}
		return true;
	}

	/**
	 * The index argument is ignored, and each call returns a new fragment.
	 */
	public static SimulateFragment newInstance(int index) {
		return new SimulateFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_simulate, container,
				false);

		Button btnNewSim = (Button) view.findViewById(R.id.btn_newSim);
		btnNewSim.setOnClickListener(newSimListener);

		lastSimList = (ListView) view.findViewById(R.id.lv_last_sim);
		proPanel = (ScrollView) view.findViewById(R.id.last_sim_pro);

		view.findViewById(R.id.btnPro2).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						// The upgrade screen replaces this fragment in simulate_root_frame1 of the
						// parent manager and goes on the back stack, so Back returns here. Its
						// message is passed under the "string" key.
						Fragment newFragment = new ProUpgradeFragment();
						Bundle mBundle = new Bundle();
						String strtext = "Acquista MiliteriTest Pro per iniziare a salvare lo storico delle tue simulazioni.";
						mBundle.putString("string", strtext);
						newFragment.setArguments(mBundle);

						FragmentTransaction ft = getParentFragmentManager()
								.beginTransaction();
						ft.replace(R.id.simulate_root_frame1, newFragment);
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();
					}
				});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Licensed users see the history list with the pro panel hidden; everyone else sees the
		// reverse. The score column is requested only when pointsCorrect is nonzero.
		if (LicenseManager.checkLicense(context, false)) {
			List simList = db.getSimulations(currentConcorso.idConcorso);
			if (simList != null) {

				historyAdapter = new SimHistoryAdapter(activity, simList,
						currentConcorso.pointsCorrect.doubleValue() != 0.0);

				if (lastSimList != null)
					lastSimList.setAdapter(historyAdapter);

			}

			lastSimList.setVisibility(View.VISIBLE);
			proPanel.setVisibility(View.GONE);
		} else {
			lastSimList.setVisibility(View.GONE);
			proPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		context = getActivity();

		db = new QuizDao(context);
		db.open();

		Intent mIntent = activity.getIntent();
		String action;
		String idConcorso = null;

		action = mIntent.getAction();

		// A VIEW intent with data carries the id as the URI path minus its leading slash, so the
		// path /abc gives abc. With no action or no data, the id comes from the idConcorso extra.
		// Any other action that has data leaves the id null.
		if (action != null && mIntent.getData() != null) {
			if (action.equals("android.intent.action.VIEW"))
				idConcorso = mIntent.getData().getPath().substring(1);
		} else
			idConcorso = mIntent.getStringExtra("idConcorso");

		currentConcorso = db.getConcorso(idConcorso);

	}
}
