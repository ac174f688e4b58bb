/*
 * Shows the questions of one folder as cards in a ListView and lets the user pick several of them
 * through a contextual action mode. The picked questions then start a test in
 * SingleTestActivity_NEW. Most state is static and shared by all instances. onCreate makes the
 * multi-choice listener, onCreateView captures the ListView, and onActivityCreated sets up the
 * selection and reads the folder and contest arguments before the first refreshList. refreshList
 * loads the questions from QuizDao and binds a CardAdapter whose callbacks toggle a row or delete
 * its question. The action-mode menu selects all rows, or launches the test in reading mode 0 or
 * 1.
 */
package app.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.db.QuizDao;
import model.Question;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.tabs.TabLayout;
import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.miterix.quiz.util.CustomViewPager;
import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.List;

public class StatDetailFragment extends Fragment{
	/**
	 * Assigned in onCreateView and used by the static refreshList, so refreshList must not run
	 * before a view exists.
	 */
	static ListView gridView;
	private static int folder;
	private static String contest;
	private static QuizDao database;
	/**
	 * Holds the questions from the last refreshList; row positions index into it in
	 * onItemCheckedStateChanged, so it must match the adapter's data.
	 */
	private static List cards;
	private static Context appContext;
	private static AppCompatActivity hostActivity;
	/**
	 * Quoted ids of the checked questions, created anew in onActivityCreated and sent to the test
	 * as the lista extra.
	 */
	static List selectedItems;
	static ActionMode actionMode;
	static MultiChoiceCallback multiChoiceListener;
	private MenuItem.OnMenuItemClickListener selectAllListener = new MenuItem.OnMenuItemClickListener() {

        // Checks at most the first 100 rows. With 250 rows a toast warns and rows 0 to 99 are
        // checked. Rows already checked are skipped because each setItemChecked call reaches
        // onItemCheckedStateChanged, which toggles the id and would drop it.
        public boolean onMenuItemClick(MenuItem item) {
            int count = gridView.getCount();
            if(count > 100){
                Toast.makeText(StatDetailFragment.getAppContext(), "Ci sono troppe domande\nSaranno selezionate solo le prime 100.", Toast.LENGTH_SHORT).show();
                count = 100;
            }

        	for (int i = 0; i < count; i++) {
				if(gridView.isItemChecked(i) == false)
					gridView.setItemChecked(i,true);
			}

            return true;
        }
    };

    /**
     * Launches with readingMode 0; readListener differs only by passing 1.
     */
    private MenuItem.OnMenuItemClickListener runListener = new MenuItem.OnMenuItemClickListener(){
        public boolean onMenuItemClick(MenuItem item) {
            startReading(StatDetailFragment.this, 0);
            return true;
        }
    };

    private MenuItem.OnMenuItemClickListener readListener = new MenuItem.OnMenuItemClickListener(){
        public boolean onMenuItemClick(MenuItem item) {
            startReading(StatDetailFragment.this, 1);
            return true;
        }
    };
	/**
	 * These accessors give MultiChoiceCallback the instance's listeners when it fills the action
	 * menu.
	 */
	static MenuItem.OnMenuItemClickListener getReadListener(StatDetailFragment fragment){
		return fragment.readListener;
	}
	static MenuItem.OnMenuItemClickListener getSelectAllListener(StatDetailFragment fragment){
		return fragment.selectAllListener;
	}
	static MenuItem.OnMenuItemClickListener getRunListener(StatDetailFragment fragment){
		return fragment.runListener;
	}
	static AppCompatActivity getHostActivity(){
		return hostActivity;
	}
	static List getCards(){
		return cards;
	}
	static Context getAppContext(){
		return appContext;
	}
	/**
	 * The type argument becomes the readingMode extra of the launched test.
	 */
	static void startReading(StatDetailFragment parentFragment, int type){
		parentFragment.launchSingleTest(type);
	}
	static void removeQuestion(String id) {
		removeFromFolders(id);
	}
	/**
	 * Removes the question from its folders for the current contest.
	 */
	private static void removeFromFolders(String id) {
		database.removeQuestionFromFolders(id, contest);
	}

    /**
     * Builds the DAO on the cached host activity, so hostActivity must be set first, as
     * onCreateView does.
     */
    private void initDatabase(){
        database = new QuizDao(hostActivity);
    }
	
	/**
	 * Switching the choice mode to none and back clears any modal selection before the reload. An
	 * empty folder shows txtstatempty and removes the adapter; otherwise a new CardAdapter is
	 * bound.
	 */
	public static void refreshList(){
        gridView.clearChoices();
        gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		cards = database.getFolderQuestions(folder);
		if(cards.size() > 0){
        	hostActivity.findViewById(R.id.txtstatempty).setVisibility(View.GONE);
			CardAdapter gridAdapter = new CardAdapter(hostActivity,
		    		cards, 
					new ItemToggleCallback() {

						@Override
						public void onItemToggle(View child, int position) {
                            // Flips the row's checked state, which reaches
                            // onItemCheckedStateChanged and so updates selectedItems.
                            gridView.setItemChecked(position, !gridView.isItemChecked(position));
						}
					},
					new View.OnClickListener() {
		                // The clicked view's tag carries the question id; the reload removes the
		                // card and resets the choices.
		                public void onClick(View v) {
		                    removeQuestion(v.getTag().toString());
		                    refreshList();
		                }
		            });
			gridView.setAdapter(gridAdapter);
        }else{
        	hostActivity.findViewById(R.id.txtstatempty).setVisibility(View.VISIBLE);
        	gridView.setAdapter(null);
        }
	}
    /**
     * Does nothing when no rows are picked. The range extras are zero and random carries the
     * count, so with three picked ids random is 3 and lista holds those three quoted ids.
     */
    private void launchSingleTest(int type){
        if(StatDetailFragment.selectedItems.size() > 0){
            final Intent nextScreen = new Intent(hostActivity, SingleTestActivity_NEW.class);
            nextScreen.putExtra("idConcorso", contest);
            nextScreen.putExtra("readingMode", type);
            nextScreen.putExtra("searchMode",0);
            nextScreen.putExtra("inizio", 0);
            nextScreen.putExtra("fine", 0);
            nextScreen.putExtra("randIntervallo", 0);
            nextScreen.putExtra("random", StatDetailFragment.selectedItems.size());
            nextScreen.putStringArrayListExtra("lista", (ArrayList)StatDetailFragment.selectedItems);
            hostActivity.startActivity(nextScreen);
            selectedItems.clear();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Replaces the application context stored in onCreate with the fragment's own context.
		appContext = getContext();
		hostActivity = (AppCompatActivity)getActivity();
		this.initDatabase();
		
		View cardView = inflater.inflate(R.layout.stat_cartelle_fragment, container, false);
		android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		cardView.findViewById(R.id.btnBackStat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentFragmentManager().popBackStack();
			}
		});
		// The card is wrapped in a new FrameLayout so that its FrameLayout margin params apply.
		FrameLayout fl = new FrameLayout(hostActivity);
		// Converts 8dp to pixels by display density; at density 2.0 this gives 16 pixels of margin
		// on each side.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		params.setMargins(pixels, pixels, pixels, pixels);
		cardView.setLayoutParams(params);
		cardView.setLayoutParams(params);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing theme_color key counts as dark; any other stored value selects the light card
        // background.
        String theme = prefs.getString("theme_color", "dark");
        if(theme.equals("dark")){
            cardView.setBackgroundResource(R.drawable.background_card_dark);
        }else{
            cardView.setBackgroundResource(R.drawable.background_card);
        }

		gridView = (ListView)cardView.findViewById(R.id.gridView1);

		fl.addView(cardView);
		return fl;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the subtitle, resets choices and selection, and ends an open action mode, whose
        // onDestroyActionMode shows the tabs and re-enables paging.
        if(hostActivity != null)
            hostActivity.getSupportActionBar().setSubtitle(null);
        gridView.clearChoices();
        gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        selectedItems.clear();
        if(actionMode != null){
	        actionMode.finish();
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, so the cards follow the database contents.
		this.refreshList();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so gridView exists. The selection list, modal mode and listener
		// are set before refreshList binds the adapter. The folder comes from the cartella
		// argument and the contest from concorso.
		super.onActivityCreated(savedInstanceState);
		selectedItems = new ArrayList();
        gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(multiChoiceListener);
		folder = getArguments().getInt("cartella");
		contest = getArguments().getString("concorso");
		this.refreshList();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One listener per creation, bound to this instance, is stored in the shared static field.
		multiChoiceListener = new MultiChoiceCallback();
		appContext =  getActivity().getApplicationContext();
		hostActivity = (AppCompatActivity)getActivity();
	}

    /**
     * While the action mode is open the tabs are hidden and pager swiping is off; closing the mode
     * restores both and clears the stored mode.
     */
    public class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	TabLayout tabs = (TabLayout)getHostActivity().findViewById(R.id.tabs);
            CustomViewPager pager = (CustomViewPager)
            		getHostActivity().findViewById(R.id.pager1);

            tabs.setVisibility(View.VISIBLE);
            pager.setPagingEnabled(true);
        	StatDetailFragment.actionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Each new mode starts from an empty selection, and its title starts at 1 for the row
            // that opened it.
            selectedItems.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.statdetail, menu);
            menu.findItem(R.id.mnu_selall).setOnMenuItemClickListener(getSelectAllListener(StatDetailFragment.this));
            menu.findItem(R.id.mnu_read).setOnMenuItemClickListener(getReadListener(StatDetailFragment.this));
            menu.findItem(R.id.mnu_run).setOnMenuItemClickListener(getRunListener(StatDetailFragment.this));
            mode.setTitle("1");
        	StatDetailFragment.actionMode = mode;
        	TabLayout tabs = (TabLayout)getHostActivity().findViewById(R.id.tabs);
            CustomViewPager pager = (CustomViewPager)getHostActivity().findViewById(R.id.pager1);

            tabs.setVisibility(View.GONE);
            pager.setPagingEnabled(false);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {

            // Ids are kept wrapped in double quotes, so id 42 is stored as "42". An existing entry
            // is removed instead of reading checked, and the title shows the count.
            String item = "\"" + ((Question) getCards().get(position)).getId() + "\"";
            if (selectedItems.contains(item))
                selectedItems.remove(item);
            else
                selectedItems.add(item);
            mode.setTitle(selectedItems.size() + "");
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

    }

    /**
     * Passed to CardAdapter so a card can toggle its row's checked state by position.
     */
    protected static abstract class ItemToggleCallback {
		public abstract void onItemToggle(View child, int position);
	}
}
