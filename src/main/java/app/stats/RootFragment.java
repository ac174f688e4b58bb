/*
 * Acts as a container whose view, once created, clears every entry from the parent fragment
 * manager's back stack. It then puts a StatFragment built with argument 1 into root_frame1.
 */
package app.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnovia.quiz.R;

public class RootFragment extends Fragment{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.root_fragment, container, false);
        // A null name with the inclusive flag drops the whole back stack before the list replaces
        // it.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(R.id.root_frame1, StatFragment.newInstance(1));
        ft.commit();
        return root;
    }
}
