/*
 * Inflates the simulate_root_fragment layout and, through the parent fragment manager, commits a
 * new SimulateFragment into simulate_root_frame1. SimulateFragment later swaps that same container
 * for the pro upgrade screen.
 */
package app.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galnovia.quiz.R;

public class SimulateRootFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.simulate_root_fragment,
				container, false);

		FragmentTransaction fragmentTransaction = getParentFragmentManager()
				.beginTransaction();
		Fragment newFragment = SimulateFragment.newInstance(0);
		fragmentTransaction.replace(
				com.galnovia.quiz.R.id.simulate_root_frame1,
				newFragment);
		// Allowing state loss lets the commit go through even after state has been saved, though
		// the change may then be lost when the state is restored.
		fragmentTransaction.commitAllowingStateLoss();

		return fragmentView;
	}
}
