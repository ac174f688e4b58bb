/*
 * Callback for the selection dialog; the list overload is for several items and the other for a
 * single item.
 */
package listener;

import java.util.List;

import item.SpinnerItem;

/**
 * Receives the choice made in a SpinnerDialogFragment, with the number given to newInstance.
 */
public interface SelectionListener {

    void onSelected(List<SpinnerItem> data, int requestCode);

    void onSelected(SpinnerItem data, int requestCode);
}
