/*
 * Lists the contests returned by FavoritesQuery.getFavorites, or an empty-state text, and wires
 * each row to two static listeners. A tap opens SingleActivity_NEW for that contest. The toggle
 * removes the favorite, then refreshes this list, the expanded contest group and, when the license
 * check passes, the downloads list. onCreate stores the activity and application context in static
 * fields; onCreateView reads the context for the theme, and onActivityCreated then calls
 * loadFavorites, which needs the stored activity.
 */
package app.contest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.db.QuizDao;
import app.license.LicenseManager;

import com.miterix.quiz.info.SingleActivity_NEW;
import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

import java.util.ArrayList;

import quiz.AppUtils;
import quiz.FavoriteListAdapter;
import quiz.FavoritesQuery;

public class FavoritesFragment extends Fragment
{
    /**
     * Static state shared with the static listeners: onCreate sets activity and appContext, replacing
     * any earlier instance's values.
     */
    private static Activity activity;
    private static Context appContext;
    /**
     * Separate from DownloadFragment's field, so this class opens its own QuizDao on the first row
     * tap.
     */
    private static QuizDao database;

    public static View.OnClickListener onConcorsoClick = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Unlike the download list, no network or license check gates opening the contest.
            String idConcorso = (String) v.getTag();
            // The first click opens the QuizDao kept in the shared database field; later clicks reuse it.
            if( getDatabase() == null )
            {
                setDatabase( new QuizDao( getAppContext() ) );
                getDatabase().open();
            }
            Concorso concorso = getDatabase().getConcorso( idConcorso );
            Intent intent = new Intent( getHostActivity(), SingleActivity_NEW.class );
            intent.putExtra( "idConcorso", concorso.idConcorso );
            getHostActivity().startActivity( intent );
        }
    };

    public static View.OnClickListener onFavoriteToggle = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // This toggle only removes; the toast, topic unsubscribe and contest-list refresh run
            // only when removeFavorite reports a changed row.
            if( FavoritesQuery.removeFavorite( (String) v.getTag()) > 0 )
            {
                Toast.makeText( getHostActivity().getApplicationContext(), "Preferito rimosso", Toast.LENGTH_SHORT ).show();
                AppUtils.unsubscribeTopicIfUnused( getAppContext(), (String) v.getTag() );
                // Skipped when expandedGroup is -1; collapsing and re-expanding the group makes
                // the list rebuild its child rows.
                if( ContestListFragment.expandedGroup != -1 )
                {
                    // I reload this contest inside the expandable list view
                    ExpandableListView exp = (ExpandableListView) getHostActivity().findViewById( R.id.expandableListView1 );
                    int group = ContestListFragment.expandedGroup;
                    if( exp.getChildCount() > 0 )
                    {
                        exp.collapseGroup( group );
                        exp.expandGroup( group );
                    }
                }

            }
            // Runs whether or not a row was removed, so the list is rebuilt from FavoritesQuery
            // after every toggle.
            loadFavorites();

            // DownloadFragment.loadDownloads returns early by itself if that fragment has not
            // stored an activity yet.
            if( LicenseManager.checkLicense( FavoritesFragment.getAppContext(), false ) )
                DownloadFragment.loadDownloads();
        }
    };

    static Activity getHostActivity()
    {
        return activity;
    }

    static QuizDao getDatabase()
    {
        return database;
    }

    static Context getAppContext()
    {
        return appContext;
    }

    static void setDatabase( QuizDao d )
    {
        database = d;
    }

    /**
     * Queries the favorites before looking up views, then returns without changes if the activity
     * has no listFavoriti view.
     */
    static void loadFavorites()
    {
        // The cast requires getFavorites to return an ArrayList; another List type throws
        // ClassCastException.
        ArrayList<Concorso> favorites = (ArrayList<Concorso>) FavoritesQuery.getFavorites();
        // Requires activity to have been set by onCreate.
        ListView lstFavorites = (ListView) activity.findViewById( R.id.listFavoriti );
        TextView txtnofav = (TextView) activity.findViewById( R.id.txtnofav );
        if (lstFavorites == null)
            return;
        // INVISIBLE keeps the hidden view's layout space; each non-empty load installs a new
        // adapter wired to both static listeners.
        if( favorites.size() > 0 )
        {
            lstFavorites.setVisibility( View.VISIBLE );
            txtnofav.setVisibility( View.INVISIBLE );
            FavoriteListAdapter listAdapter = new FavoriteListAdapter( FavoritesFragment.activity, favorites, onConcorsoClick, onFavoriteToggle );
            lstFavorites.setAdapter( listAdapter );
        }
        else
        {
            lstFavorites.setVisibility( View.INVISIBLE );
            txtnofav.setVisibility( View.VISIBLE );
        }
    }

    public static FavoritesFragment newInstance(int position) {
        return new FavoritesFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate( R.layout.fragment_activity_preferiti, container, false );

        // Add a margin
        FrameLayout.LayoutParams attr = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        FrameLayout fl = new FrameLayout( getActivity() );
        fl.setLayoutParams( attr );
        // 8 dp in pixels for the current density, truncated by the cast; at density 1.5 this is 12
        // px.
        int margin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics() );
        attr.setMargins( margin, margin, margin, margin );
        view.setLayoutParams( attr );
        view.setLayoutParams( attr );
        // appContext is assigned only in onCreate; any theme other than the default "dark" gets the
        // light card.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( appContext );
        String theme = sharedPref.getString( "theme_color", "dark" );
        if( theme.equals( "dark" ) )
            view.setBackgroundResource( R.drawable.background_card_dark );
        else
            view.setBackgroundResource( R.drawable.background_card );
        // The frame, with the themed view as its only child, becomes the fragment's root view.
        fl.addView( view );
        return fl;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // Called once the host activity's views exist, since loadFavorites finds its views through
        // the stored activity.
        loadFavorites();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        FavoritesFragment.appContext = getActivity().getApplicationContext();
        FavoritesFragment.activity = getActivity();
    }
}
