/*
 * Lists the contests that QuizDao reports as downloaded, or shows an empty-state text, and handles
 * taps on those rows through two static listeners. A row tap opens SingleActivity_NEW for the
 * tapped contest when a network is up, or offline for a contest whose maxAge is 1 if
 * LicenseManager.checkLicense passes. The favorite toggle updates FavoritesQuery, the topic
 * subscription and both lists. onCreate stores the activity and application context, onCreateView
 * reads the context for the theme, and onActivityCreated then calls loadDownloads, which does
 * nothing until an activity has been stored.
 */
package app.contest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.ToggleButton;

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

public class DownloadFragment extends Fragment
{
    /**
     * Static fields shared by every instance and the static listeners: onCreate sets activity and
     * appContext, and the last instance to run it wins.
     */
    private static Activity activity;
    private static Context appContext;
    /**
     * Null until loadDownloads or setDatabase assigns it; this field is separate from the one in
     * FavoritesFragment, so each class keeps its own QuizDao.
     */
    private static QuizDao database;

    public static View.OnClickListener onConcorsoClick = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The clicked view's tag must hold the contest id as a String; a tag of another type
            // fails the cast.
            String idConcorso = (String) v.getTag();
            // Rows come only from loadDownloads, which has opened the QuizDao of the shared database field.
            Concorso concorso = getDatabase().getConcorso( idConcorso );
            // Short-circuit evaluation means the license is checked only when offline and maxAge
            // is 1; offline with maxAge 2, for example, goes straight to the toast.
            if( isNetworkAvailable() || ( concorso.maxAge == 1 && LicenseManager.checkLicense( DownloadFragment.getAppContext(), false ) ) )
            {
                Intent intent = new Intent( getHostActivity(), SingleActivity_NEW.class );
                // The extra carries the id read back from the stored contest rather than the raw
                // tag.
                intent.putExtra( "idConcorso", concorso.idConcorso );
                getHostActivity().startActivity( intent );
            }
            else
            {
                Toast.makeText( getAppContext(), "Connessione ad internet non attiva", Toast.LENGTH_SHORT ).show();
            }
        }
    };

    /**
     * The tag holds the contest id; the handler first removes that favorite whatever the toggle
     * state, then acts on isChecked, and finally rebuilds the favorites list.
     */
    public static View.OnClickListener onFavoriteToggle = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // here it calls when you press the toggle button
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
            // A checked toggle adds the favorite and subscribes to its topic only when addFavorite
            // reports a changed row; unchecked removes it and unsubscribes when the topic is
            // unused.
            if( ((ToggleButton) v).isChecked() )
            {
                if( FavoritesQuery.addFavorite( (String) v.getTag()) > 0 )
                {
                    Toast.makeText( getHostActivity().getApplicationContext(), "Concorso aggiunto ai preferiti", Toast.LENGTH_SHORT ).show();
                    AppUtils.subscribeTopic( (String) v.getTag() );
                }
            }
            else
            {
                if( FavoritesQuery.removeFavorite( (String) v.getTag()) > 0 )
                {
                    Toast.makeText( getHostActivity().getApplicationContext(), "Preferito rimosso", Toast.LENGTH_SHORT ).show();
                    AppUtils.unsubscribeTopicIfUnused( getAppContext(), (String) v.getTag() );
                }
            }
            // Keeps the favorites tab in step with this change; it relies on FavoritesFragment
            // having stored its activity.
            FavoritesFragment.loadFavorites();
        }
    };

    /**
     * Package-private accessors over the static fields; each returns null until onCreate or
     * setDatabase has assigned the value.
     */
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
     * Rebuilds the adapter from the database on every call, so the list reflects changes made
     * elsewhere.
     */
    public static void loadDownloads()
    {
        // Returns quietly before any onCreate has stored an activity, for example when
        // FavoritesFragment calls this first.
        if (DownloadFragment.activity == null)
            return;

        // The QuizDao of the shared database field is opened once and reused by every load.
        if (getDatabase() == null)
        {
            setDatabase(new QuizDao(getAppContext()));
            getDatabase().open();
        }
        QuizDao db = getDatabase();
        // The cast requires getDownloadedConcorsi to return an ArrayList; another List type throws
        // ClassCastException.
        ArrayList<Concorso> downloaded = (ArrayList<Concorso>) db.getDownloadedConcorsi();
        ListView lstDownload = (ListView)DownloadFragment.activity.findViewById(R.id.listDownload);
        TextView txtnodown = (TextView)DownloadFragment.activity.findViewById(R.id.txtnodown);
        // INVISIBLE, unlike GONE, keeps the hidden view's space in the layout; each non-empty load
        // installs a new FavoriteListAdapter wired to both static listeners.
        if(downloaded.size() > 0)
        {
            lstDownload.setVisibility(View.VISIBLE);
            txtnodown.setVisibility(View.INVISIBLE);
            FavoriteListAdapter listAdapter= new FavoriteListAdapter(DownloadFragment.activity, downloaded, onConcorsoClick, onFavoriteToggle);
            lstDownload.setAdapter(listAdapter);
        }
        else
        {
            lstDownload.setVisibility(View.INVISIBLE);
            txtnodown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the activity stored by onCreate; no active network gives false, and a network still
     * connecting counts as available.
     */
    public static boolean isNetworkAvailable() {

        // Because activity comes from onCreate, calling this before any onCreate throws
        // NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public static DownloadFragment newInstance(int position) {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activity_download, container, false);

        // Add a margin
        FrameLayout.LayoutParams attr = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(attr);
        // 8 dp converted to pixels for the screen density and truncated by the cast; at density
        // 2.0 this gives 16 px on each side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        attr.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(attr);
        view.setLayoutParams(attr);
        // appContext is assigned only in onCreate, which must have run before this.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing preference falls back to "dark", so only a stored value other than "dark"
        // selects the light card.
        String theme = sharedPref.getString("theme_color", "dark");
        if( theme.equals( "dark" ) )
            view.setBackgroundResource(R.drawable.background_card_dark);
        else
            view.setBackgroundResource(R.drawable.background_card);
        // The inflated view becomes the frame's only child, and the frame is the root the fragment
        // returns.
        fl.addView(view);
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
        // Runs after the host activity's views exist, which loadDownloads needs because it finds
        // listDownload and txtnodown through the activity.
        loadDownloads();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        DownloadFragment.appContext = getActivity().getApplicationContext();
        DownloadFragment.activity = getActivity();
    }
}
