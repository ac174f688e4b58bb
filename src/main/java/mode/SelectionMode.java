/*
 * The selection mode passed to the dialog; multiple selection is the only value.
 */
package mode;

/**
 * How many items a SpinnerDialogFragment lets the user choose.
 */
public enum SelectionMode {
    MULTI_SELECTION
}
