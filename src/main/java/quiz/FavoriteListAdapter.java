/*
 * Feeds a list of contest summaries to a ListView, showing each one's name and parent name next to
 * a favorite toggle. Each row and toggle is tagged with the item's topic and wired to the two
 * click listeners given to the constructor, so the handlers read the tag to know which contest was
 * clicked. The toggle state is read from FavoritesQuery every time a row is bound.
 */
package quiz;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galnovia.quiz.R;

import java.util.ArrayList;

import model.ConcorsoSummary;

public class FavoriteListAdapter extends BaseAdapter  {

  
  /**
   * Raw list whose elements getView casts to ConcorsoSummary, so any other element type throws
   * ClassCastException there.
   */
  private ArrayList items;
  /**
   * Static, so each new adapter replaces the inflater that all instances use.
   */
  private static LayoutInflater inflater = null;
  private Activity activity;
  private OnClickListener onItemClick;
  private OnClickListener onFavoriteClick;

  
  public FavoriteListAdapter(Activity activity, ArrayList items, OnClickListener onItemClick, OnClickListener onFavoriteClick) {
    this.activity = activity;
    this.items= items;
    inflater = (LayoutInflater)activity.
        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.onItemClick = onItemClick;
    this.onFavoriteClick = onFavoriteClick;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself rather than the element, so callers needing the summary must
    // index the list themselves.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    // Recycled rows are reused as they are; every text, tag, listener and checked state below is
    // set again on each bind, so nothing from the row's previous item carries over.
    if(convertView == null)
      vi = inflater.inflate(R.layout.list_item_fav, null);
    TextView item = (TextView)vi.findViewById(R.id.lblListItem); // nome concorso

    TextView parentName = (TextView)vi.findViewById(R.id.lblListParent);
    
    parentName.setText(((ConcorsoSummary) items.get(position)).getParentName());
    final String text = ((ConcorsoSummary) items.get(position)).getName();
    final String tag = ((ConcorsoSummary) items.get(position)).getTopic();
    // The clickable row is the name label's parent view, cast to LinearLayout.
    LinearLayout row = (LinearLayout) item.getParent();
    row.setOnClickListener(onItemClick);
    item.setText(text);
    row.setTag(tag);

    ToggleButton favoriteButton = (ToggleButton) vi.findViewById(R.id.favorite);  
  
    favoriteButton.setTag(tag);
    favoriteButton.setOnClickListener(onFavoriteClick);
    // setChecked does not fire the click listener, so restoring the state here never triggers
    // onFavoriteClick.
    favoriteButton.setChecked(FavoritesQuery.isFavorite(tag));
    return vi;
  }

  
}
