/*
 * Hosts the info section. It inflates the info_root_fragment layout and, through the child
 * fragment manager, puts an InfoFragment built by newInstance(0) into the info_root_frame1
 * container.
 */
package app.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galnovia.quiz.R;

public class InfoRootFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.info_root_fragment,
				container, false);

		// The child manager ties the nested InfoFragment's lifecycle to this fragment rather than
		// to the activity.
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		Fragment newFragment = InfoFragment.newInstance(0);
		fragmentTransaction.replace(
				com.galnovia.quiz.R.id.info_root_frame1, newFragment);
		fragmentTransaction.commit();

		return fragmentView;
	}
}
