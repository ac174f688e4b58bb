/*
 * A titled entry for the selection dialog; the id is null until setId is called.
 */
package item;

/**
 * An entry of a SpinnerDialogFragment: the title shown and the id of what it stands for.
 */
public class SpinnerItem {

    /**
     * Fixed at construction; it is the text shown next to the check box.
     */
    private final String title;
    private String id;

    public SpinnerItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
