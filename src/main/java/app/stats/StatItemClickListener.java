/*
 * Checks the tapped item in the fragment's static grid, opening or extending multi-select mode.
 */
package app.stats;

import android.view.View;
import android.widget.AdapterView;

class StatItemClickListener implements AdapterView.OnItemClickListener {
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    StatDetailFragment2.gridView.setItemChecked(position, true);

  }
}
