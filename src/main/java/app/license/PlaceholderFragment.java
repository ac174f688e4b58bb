/*
 * Shows a bare TextView reading "Sezione" plus the section number a pager passed in. The number
 * travels in the fragment's arguments, so it is still there when the system recreates the
 * fragment.
 */
package app.license;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * An empty page for a pager position that has no tab of its own.
 */
public class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // Expects an instance made through newInstance, which is what sets the arguments read
        // here.
        text.setText("Sezione " + getArguments().getInt(ARG_SECTION_NUMBER));
        return text;
    }
}
