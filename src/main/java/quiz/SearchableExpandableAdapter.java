/*
 * Backs an expandable list of named groups, each with child labels and a parallel list of child
 * tags, and narrows it by a search string. The three live collections are the caller's own objects
 * and filter rewrites them in place. The copies taken at construction hold the full data every
 * search starts from, and the filtered collections are scratch space for building the result.
 * Child rows are tagged and wired to ContestListFragment's static click listeners, so handlers
 * find the contest from the tag and positions.
 */
package quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contest.ui.ContestListFragment;

public class SearchableExpandableAdapter extends BaseExpandableListAdapter  {

  /**
   * Live data read by every getter: group names in order, and for each group name a list of child
   * labels and a parallel list of child tags at the same indexes.
   */
  private List groups = new ArrayList();
  private HashMap children = new HashMap();
  private HashMap childIds = new HashMap();
  
  /**
   * Snapshot of the constructor input; filter always restores from here, so the full data survives
   * repeated searches.
   */
  private List groupsCopy = new ArrayList();
  private HashMap childrenCopy = new HashMap();
  private HashMap childIdsCopy = new HashMap();
  
  /**
   * Working space for a single filter pass, cleared at its start.
   */
  private List filteredGroups = new ArrayList();
  private HashMap filteredChildren = new HashMap();
  private HashMap filteredChildIds = new HashMap();
  
  private Context context;

  /**
   * The given collections are kept by reference and later cleared and refilled by filter, so the
   * caller sees them change. The copies are shallow and share the per-group lists.
   */
  public SearchableExpandableAdapter(Context context, List groups, HashMap children, HashMap childIds) {
    this.context = context;
    this.groups = groups;
    this.children = children;
    this.childIds = childIds;
    
    this.groupsCopy.addAll(groups);
    this.childrenCopy.putAll(children);
    this.childIdsCopy.putAll(childIds);
  }

  /**
   * Matching is a case-insensitive substring test. A group whose name matches keeps all its
   * children; otherwise only children whose label matches are kept. Searching "army" over group
   * "Navy" with children "Army cadet" and "Pilot" keeps only "Army cadet" under "Navy".
   */
  public void filter(String searchString) {
    filteredGroups.clear();
    filteredChildren.clear();
    filteredChildIds.clear();
    searchString = searchString.toLowerCase();
    groups.clear();
    children.clear();
    childIds.clear();
    
    // start again from the full, unfiltered data
    groups.addAll(groupsCopy);
    children.putAll(childrenCopy);
    childIds.putAll(childIdsCopy);
    
    // An empty search leaves the full restored data in place.
    if (!searchString.isEmpty()) {
      for (int i = 0; i < getGroupCount(); i++) {
        List items = new ArrayList();
        List itemTags = new ArrayList();
        for (int j = 0; j < getChildrenCount(i); j++) {
          String item = (String)getChild(i, j);
          String itemTag = (String)getChildTag(i, j);
          if (item.toLowerCase().contains(searchString) || 
              ((String)getGroup(i)).toLowerCase().contains(searchString)) {
            items.add(item);
            itemTags.add(itemTag);
          }
          
        }
        // Groups with no surviving children are left out of the result.
        if (items.size() > 0) {
          filteredGroups.add((String) groups.get(i));
          filteredChildren.put((String) groups.get(i), items);
          filteredChildIds.put((String) groups.get(i), itemTags);
        }
      }
      // The result goes back into the same live collections rather than new ones, so the caller's
      // references stay current.
      groups.clear();
      children.clear();
      childIds.clear();
      
      groups.addAll(filteredGroups);
      children.putAll(filteredChildren);
      childIds.putAll(filteredChildIds);
      
    }
    // Runs after both restoring and narrowing, so the list always redraws.
    notifyDataSetChanged();
  }
  
  public Object getChildTag(int groupPosition, int childPosition) {
    // The tag list is found by the group's name, so two groups with the same name share one entry
    // in children and childIds.
    return ((List) childIds.get(groups.get(groupPosition))).get(childPosition);
  }
  

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return ((List) children.get(groups.get(groupPosition))).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Ids are just positions and hasStableIds is false, so the list does not try to keep item
    // identity across filtering.
    return childPosition;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent) {
    final String childText = (String) getChild(groupPosition, childPosition);
    final String childTag = (String) getChildTag(groupPosition, childPosition);
    LayoutInflater inflater = (LayoutInflater) this.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new child row is inflated on every call and convertView is ignored, so child rows are
    // never recycled.
    convertView = inflater.inflate(R.layout.list_item, null);
    
    TextView txtListQuiz = (TextView) convertView.findViewById(R.id.lblListItem);
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    // Text colour follows the theme_color preference, which defaults to dark; any other value gets
    // the dark gray text.
    String theme = sharedPref.getString("theme_color", "dark");
    if(theme.equals("dark")) 
      txtListQuiz.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
    else
      txtListQuiz.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
    txtListQuiz.setTag(childTag);
    
    ToggleButton favoriteButton = (ToggleButton) convertView.findViewById(R.id.favorite);  
  
    favoriteButton.setTag(childTag);
    // Group and child positions are stored under resource-id keys next to the plain tag, so the
    // shared favorite listener can find the exact child; they are positions in the current
    // filtered view.
    favoriteButton.setTag(R.string.grouppos,groupPosition);
    favoriteButton.setTag(R.string.childpos,childPosition);
    favoriteButton.setOnClickListener(ContestListFragment.favoriteClickListener);
    // setChecked does not call the click listener, so restoring the state here changes no
    // favorite.
    favoriteButton.setChecked(FavoritesQuery.isFavorite(childTag));
    txtListQuiz.setOnClickListener(ContestListFragment.contestClickListener);

    txtListQuiz.setText(childText);
    txtListQuiz.setTag(childTag);
    return convertView;
  }
  
  

  @Override
  public int getChildrenCount(int groupPosition) {
    return ((List) children.get(groups.get(groupPosition))).size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
      ViewGroup parent) {
    String headerTitle = (String) getGroup(groupPosition);
    // Group headers reuse convertView, unlike child rows.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) this.context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_group, null);
    }
 
    TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
    lblListHeader.setTypeface(null, Typeface.BOLD);
    lblListHeader.setText(headerTitle);
 
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

}
