/*
 * Routes popup menu item ids to the fragment. Id 1 opens the folder chooser, id 2 removes the
 * question from its folders, and id 3 sends an error report.
 */
package app.license;

import android.view.MenuItem;
import android.widget.PopupMenu;

import org.json.JSONException;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final TestFragment fragment;

    MenuItemListener(TestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == 1) {
            this.fragment.showFolderDialog();
        }
        if (menuItem.getItemId() == 2) {
            this.fragment.removeFromFolders();
        }
        if (menuItem.getItemId() == 3) {
            try {
                this.fragment.sendErrorReport();
            } catch (JSONException e) {
                // A JSON failure while building the report is only printed, and the click still
                // counts as handled.
                e.printStackTrace();
            }
        }
        return true;
    }
}
