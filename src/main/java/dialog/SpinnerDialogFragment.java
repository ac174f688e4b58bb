/*
 * Shows a dialog with one check box per item and, when OK is pressed, hands the checked items to a
 * listener as one list, together with the request code. newInstance fills the fields,
 * onCreateDialog builds one check box per item in the same order as the list, and the OK handler
 * matches each box back to its item by position. The fragment must be made through newInstance,
 * because onCreateDialog reads items, title and listener from fields that nothing else sets.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.List;

import item.SpinnerItem;
import listener.SelectionListener;
import mode.SelectionMode;

/**
 * Lists the items with a check box each; OK hands the checked ones to the listener as one list,
 * with the number given to newInstance.
 */
public class SpinnerDialogFragment extends DialogFragment {

    /**
     * These fields are set only in newInstance and are read again each time onCreateDialog runs.
     */
    private String title;
    private List<SpinnerItem> items;
    private SelectionListener listener;
    private int requestCode;

    /**
     * The caller must pass a non-null list and listener, because onCreateDialog walks the list and
     * the OK handler calls the listener without any check.
     */
    public static SpinnerDialogFragment newInstance(SelectionMode mode, String title, List<SpinnerItem> items,
                                                    SelectionListener listener, int requestCode) {
        SpinnerDialogFragment fragment = new SpinnerDialogFragment();
        fragment.title = title;
        fragment.items = items;
        fragment.listener = listener;
        fragment.requestCode = requestCode;
        // the items and the listener live in fields: keep them when the activity is recreated
        fragment.setRetainInstance(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent, because the AlertDialog adds it to its own window
        // through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spinner, null);
        LinearLayout list = view.findViewById(R.id.spinner_items);
        // boxes.get(i) stands for items.get(i); the OK handler relies on this, so the two lists
        // must keep the same order.
        final List<CheckBox> boxes = new ArrayList<>();
        for (SpinnerItem item : items) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(item.getTitle());
            list.addView(box);
            boxes.add(box);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton("OK", (dialog, which) -> {
                    // With no box checked the listener still gets a call, with an empty list.
                    List<SpinnerItem> chosen = new ArrayList<>();
                    for (int i = 0; i < boxes.size(); i++) {
                        if (boxes.get(i).isChecked()) chosen.add(items.get(i));
                    }
                    // Always the list overload, even when only one box is checked.
                    listener.onSelected(chosen, requestCode);
                })
                .create();
    }
}
