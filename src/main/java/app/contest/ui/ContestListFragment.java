/*
 * Shows contests grouped by category in an expandable list, fed by a POST request whose JSON reply
 * is parsed on a background thread into group titles, per-group child titles and ids, and QuizDao
 * rows, then handed to a SearchableExpandableAdapter on the UI thread. Call order matters:
 * onCreate stores the host activity and context in static fields that the static click listeners
 * and isNetworkAvailable read. onActivityCreated then wires the list and retry button and starts
 * the load only when a network is present. A Remote Config banner, fetched alongside the contests,
 * is added as a list header. Search text filters the adapter, and outside search expansion only
 * one group stays open at a time.
 */
package app.contest.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.db.QuizDao;
import app.license.LicenseManager;
import app.quiz.data.PostRequests;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.miterix.quiz.info.SingleActivity_NEW;
import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quiz.AppUtils;
import quiz.FavoritesQuery;
import quiz.SearchableExpandableAdapter;

/**
 * Acts as its own SearchView query and close listener, so the search field set up in
 * onCreateOptionsMenu drives filtering of the adapter directly.
 */
public class ContestListFragment extends Fragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Null until the first parse succeeds, so every search handler checks it before filtering.
     */
    private SearchableExpandableAdapter adapter;
    /**
     * Replaced on every successful parse; static, so it is shared by all instances of this
     * fragment.
     */
    private static JSONArray contestsJson;
    /**
     * Both statics are assigned in onCreate and read by the static listeners, so those listeners
     * work only after some instance has been created.
     */
    private static Context appContext;
    private static AppCompatActivity activity;
    /**
     * Opened once by the first parse and reused by every later load and by contestClickListener.
     */
    private static QuizDao database;
    static String selectedContestId;
    /**
     * Stored by onCreateOptionsMenu; toggleSearchView reads it, so the menu must exist before that
     * method is called.
     */
    static Menu optionsMenu;
    /**
     * Group titles in server order; childTitles and childIds use these titles as keys, so a
     * repeated group name makes the later group's lists replace the earlier one's in both maps.
     */
    private List groupTitles;
    private HashMap childTitles;
    private HashMap childIds;
    /**
     * Position of the single expanded group, or -1 for none; static, so onConfigurationChanged can
     * re-expand it after the views are rebuilt.
     */
    static int expandedGroup = -1;
    private ExpandableListView listView;
    /**
     * Null until a banner has been shown; kept so the next Remote Config result can remove it
     * before adding a new one.
     */
    ViewGroup bannerView = null;

    /**
     * Enforces one open group: with group 2 open, expanding group 5 collapses 2 and records 5.
     * expandAll detaches this listener so a search can open every group.
     */
    private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            if (expandedGroup != -1 && groupPosition != expandedGroup)
                getListView().collapseGroup(expandedGroup);
            expandedGroup = groupPosition;
        }
    };

    private ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            // Resets the marker only when the tracked group closes; collapsing any other group
            // leaves it as it is.
            if (groupPosition == expandedGroup)
                expandedGroup = -1;
        }
    };

    /**
     * Each contest row must carry its contest id string as the view tag, because the click reads
     * the contest back from the database by that id.
     */
    public static View.OnClickListener contestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedContestId = (String) v.getTag();

            Concorso concorso = getDb().getConcorso(selectedContestId);
            // Opening is allowed whenever a network is up; offline, it is allowed only when the
            // stored contest has maxAge 1 and the license check passes, so a maxAge of 0 offline
            // shows the toast instead.
            boolean canAccess = isNetworkAvailable() || (concorso.maxAge == 1 && LicenseManager.checkLicense(getAppContext(), false));

            if (!canAccess) {
                Toast.makeText(getAppContext(), "Connessione ad internet non attiva", Toast.LENGTH_SHORT).show();
            } else {
                // The detail screen receives the id under the extra key "idConcorso".
                Intent i = new Intent(getHostActivity(), SingleActivity_NEW.class);
                i.putExtra("idConcorso", concorso.idConcorso);
                getHostActivity().startActivity(i);
            }
        }
    };

    /**
     * Runs after the toggle has changed state, so isChecked tells whether the user just added or
     * removed the favorite; only a positive id from the query counts as a change and triggers the
     * toast and topic update.
     */
    public static View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View buttonView) {
            if (((ToggleButton) buttonView).isChecked()) {
                long id = FavoritesQuery.addFavorite((String) buttonView.getTag());
                if (id > 0) {
                    Toast.makeText(getHostActivity().getApplicationContext(), "Concorso aggiunto ai preferiti", Toast.LENGTH_SHORT).show();
                    AppUtils.subscribeTopic((String) buttonView.getTag());
                }
            } else {
                long id = FavoritesQuery.removeFavorite((String) buttonView.getTag());
                if (id > 0) {
                    Toast.makeText(getHostActivity().getApplicationContext(), "Preferito rimosso", Toast.LENGTH_SHORT).show();
                    AppUtils.unsubscribeTopicIfUnused(getAppContext(), (String) buttonView.getTag());
                }
            }
            // Both lists are refreshed even when the add or remove reported no change; the
            // downloads list is refreshed only for licensed users.
            FavoritesFragment.loadFavorites();
            if (LicenseManager.checkLicense(getAppContext(), false)) {
                DownloadFragment.loadDownloads();
            }
        }
    };

    /**
     * Offline, the error panel stays visible and the list hidden; online, the error panel is
     * hidden and a new load starts, and the list panel reappears only once parsing succeeds.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isNetworkAvailable()) {
                Toast.makeText(getHostActivity().getApplicationContext(), "Connessione ad internet non attiva", Toast.LENGTH_SHORT).show();
                getHostActivity().findViewById(R.id.rellay2).setVisibility(View.VISIBLE);
                getHostActivity().findViewById(R.id.rellay1).setVisibility(View.INVISIBLE);
            } else {
                getHostActivity().findViewById(R.id.rellay2).setVisibility(View.INVISIBLE);
                reloadContests();
            }
        }
    };

    /**
     * Loads the contest list from the server and shows it in the expandable list;
     * also fetches the banner settings from Remote Config.
     */
    private void loadContests() {
        // The spinner stays visible until hideLoading runs after parsing or the error listener
        // hides it.
        getHostActivity().findViewById(R.id.loading).setVisibility(View.VISIBLE);

        // Banner: fetch Firebase Remote Config
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43_200L) // 12 hours
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // The banner fetch and the contest request run independently, and either may finish first;
        // onRemoteConfigFetched adds its header to listView, which setupListeners has already
        // assigned.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this::onRemoteConfigFetched);

        // Both listeners run on the main thread, as Volley delivers responses there; the success
        // listener sends the heavy work to a background task.
        PostRequests.sendPost(appContext,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((String) response);
                    }

                    public void handleResponse(String response) {
                        Log.i("VOLLEY", String.valueOf(response));
                        // A null body is treated like a network error: toast, error panel shown,
                        // list panel hidden.
                        if (response != null) {
                            // Il parsing avviene in background; il risultato passa a handleParsed
                            bolts.Task.callInBackground(() -> parseContests(response))
                                    .continueWith(result -> handleParsed(result));
                        } else {
                            Toast.makeText(getAppContext(), "Errore di connessione", Toast.LENGTH_SHORT).show();
                            if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay2) != null) {
                                getHostActivity().findViewById(R.id.rellay2).setVisibility(View.VISIBLE);
                            }
                            if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay1) != null) {
                                getHostActivity().findViewById(R.id.rellay1).setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    /**
                     * Eseguito in background, senza toccare la UI.
                     * Popola db, groupTitles, childTitles, childIds; costruisce l'adapter.
                     */
                    private SearchableExpandableAdapter parseContests(String response) {
                        try {
                            // Fresh collections on each parse mean a reload replaces, rather than
                            // appends to, the previous groups and children.
                            setContestsJson(new JSONArray(response));
                            setGroupTitles(new ArrayList<String>());
                            setChildTitles(new HashMap<String, List<String>>());
                            setChildIds(new HashMap<String, List<String>>());

                            // The first load opens the QuizDao kept in the static field, and later
                            // loads reuse it. contestClickListener reads it, so contest clicks need a
                            // completed load.
                            if (getDb() == null) {
                                setDb(new QuizDao(getAppContext()));
                                getDb().open();
                            }

                            // Every top-level object needs "name", "list" and "name_short", and
                            // every list item needs all the keys read below; one missing key
                            // throws JSONException, which ends the whole parse with a null result.
                            for (int index = 0; index < getContestsJson().length(); index++) {
                                getGroupTitles().add(getContestsJson().getJSONObject(index).getString("name"));
                                // Parses the group's list again from its text, so the loop works
                                // on a separate copy of that array.
                                JSONArray contestArray = new JSONArray(getContestsJson().getJSONObject(index).getJSONArray("list").toString());
                                List<String> childSingle = new ArrayList<String>();
                                List<String> childSingleIds = new ArrayList<String>();

                                for (int innerIndex = 0; innerIndex < contestArray.length(); innerIndex++) {
                                    childSingle.add(contestArray.getJSONObject(innerIndex).getString("titolo"));
                                    childSingleIds.add(contestArray.getJSONObject(innerIndex).getString("id"));
                                    // The downloaded flag and the stored database version are read
                                    // for this id before the insert, so these values, taken from
                                    // the existing row, are written again on each reload, next to
                                    // the server's "dbversion".
                                    getDb().insertConcorso(
                                            contestArray.getJSONObject(innerIndex).getString("id"),
                                            contestArray.getJSONObject(innerIndex).getString("titolo"),
                                            contestArray.getJSONObject(innerIndex).getString("info"),
                                            contestArray.getJSONObject(innerIndex).getInt("num"),
                                            contestArray.getJSONObject(innerIndex).getInt("numopt"),
                                            contestArray.getJSONObject(innerIndex).getInt("tempo"),
                                            contestArray.getJSONObject(innerIndex).getDouble("puntiok"),
                                            contestArray.getJSONObject(innerIndex).getDouble("puntierr"),
                                            contestArray.getJSONObject(innerIndex).getDouble("puntino"),
                                            contestArray.getJSONObject(innerIndex).getInt("has_esatte"),
                                            contestArray.getJSONObject(innerIndex).getInt("versione"),
                                            contestArray.getJSONObject(innerIndex).getInt("alternative"),
                                            contestArray.getJSONObject(innerIndex).getString("parent"),
                                            getContestsJson().getJSONObject(index).getString("name_short"),
                                            contestArray.getJSONObject(innerIndex).getInt("sort"),
                                            getDb().isDownloaded(contestArray.getJSONObject(innerIndex).getString("id")) ? 1 : 0,
                                            getDb().getVersioneDB(contestArray.getJSONObject(innerIndex).getString("id")),
                                            contestArray.getJSONObject(innerIndex).getInt("dbversion")
                                    );
                                }

                                // The child lists are filed under the group title, which the
                                // adapter pairs with groupTitles to find each group's children.
                                getChildTitles().put(getGroupTitles().get(index), childSingle);
                                getChildIds().put(getGroupTitles().get(index), childSingleIds);
                            }

                            // The adapter is built here off the UI thread and also stored in the
                            // field, so the search handlers can filter it once it is shown.
                            setAdapter(new SearchableExpandableAdapter(getAppContext(), getGroupTitles(), getChildTitles(), getChildIds()));
                            return getAdapter();
                        } catch (JSONException e) {
                            // Returning null makes handleParsed show the connection error instead
                            // of the list.
                            e.printStackTrace();
                            return null;
                        }
                    }

                    /** Riporta sul thread UI: nasconde lo spinner e mostra l'adapter oppure l'errore. */
                    private Object handleParsed(bolts.Task result) {
                        getHostActivity().runOnUiThread(() -> hideLoading());
                        if (result.getResult() != null) {
                            getHostActivity().runOnUiThread(() -> showAdapter(result));
                        } else {
                            getHostActivity().runOnUiThread(() -> showConnectionError());
                        }
                        return null;
                    }

                    // Null checks let a late result pass quietly when the activity or spinner view
                    // is gone.
                    private static void hideLoading() {
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.loading) != null)
                            getHostActivity().findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    }

                    private void showAdapter(bolts.Task result) {
                        // The adapter produced in the background becomes the list's adapter, and
                        // the list panel is made visible.
                        getListView().setAdapter((ExpandableListAdapter) result.getResult());
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay1) != null)
                            getHostActivity().findViewById(R.id.rellay1).setVisibility(View.VISIBLE);
                    }

                    // The same toast and panel switch as the null-response branch, used here when
                    // parsing produced no adapter.
                    private static void showConnectionError() {
                        Toast.makeText(getAppContext(), "Errore di connessione", Toast.LENGTH_SHORT).show();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay2) != null)
                            getHostActivity().findViewById(R.id.rellay2).setVisibility(View.VISIBLE);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay1) != null)
                            getHostActivity().findViewById(R.id.rellay1).setVisibility(View.INVISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the null-body branch, this one also hides the spinner, since
                        // parsing never starts.
                        Log.e("VOLLEY", error.toString());
                        Toast.makeText(getAppContext(), "Errore di connessione", Toast.LENGTH_SHORT).show();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay2) != null)
                            getHostActivity().findViewById(R.id.rellay2).setVisibility(View.VISIBLE);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.rellay1) != null)
                            getHostActivity().findViewById(R.id.rellay1).setVisibility(View.INVISIBLE);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.loading) != null)
                            getHostActivity().findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                        error.printStackTrace();
                    }
                },
                "a",
                "e");
    }

    /**
     * Uses the window token of the view that holds focus, so the search field must be focused when
     * this runs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A network still connecting counts as available; this relies on the static activity set in
     * onCreate.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Opens the banner link with an ACTION_VIEW intent, which normally goes to a browser.
     */
    private void openLink(String link, View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }

    /**
     * On a successful fetch the old banner header is removed first, so repeated fetches never
     * stack headers and a disabled banner simply disappears; a failed fetch keeps the current
     * banner.
     */
    private void onRemoteConfigFetched(Task task) {
        if (task.isSuccessful()) {
            boolean updated = (boolean) task.getResult();
            if (bannerView != null) listView.removeHeaderView(bannerView);

            try {
                // The "banner" value must be a JSON object with enabled, title, text, image and
                // link; a missing key or bad JSON is caught, and the list is then left with no
                // banner.
                String jsonStr = FirebaseRemoteConfig.getInstance().getString("banner");
                JSONObject json = new JSONObject(jsonStr);
                if (!json.getBoolean("enabled")) return;

                bannerView = (ViewGroup) activity.getLayoutInflater()
                        .inflate(R.layout.banner_header, listView, false);

                String title = json.getString("title");
                String text = json.getString("text");
                String image = json.getString("image");
                String link = json.getString("link");

                TextView txtTitle = bannerView.findViewById(R.id.title);
                TextView txtText = bannerView.findViewById(R.id.text);
                ImageView imgView = bannerView.findViewById(R.id.image);

                // Each empty field hides its view, so a banner with only an image shows just the
                // image.
                if (title != null && !title.isEmpty()) {
                    txtTitle.setText(title);
                    txtTitle.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setVisibility(View.GONE);
                }

                if (text != null && !text.isEmpty()) {
                    txtText.setText(text);
                    txtText.setVisibility(View.VISIBLE);
                } else {
                    txtText.setVisibility(View.GONE);
                }

                if (image != null && !image.isEmpty()) {
                    // Glide is given the application context, so the image load is not tied to
                    // this fragment's lifecycle.
                    Glide.with(appContext.getApplicationContext()).load(image).into(imgView);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView.setVisibility(View.GONE);
                }

                // Without a link the banner is shown but has no click action.
                if (link != null && !link.isEmpty()) {
                    bannerView.setOnClickListener(view -> openLink(link, view));
                }

                listView.addHeaderView(bannerView);
                Log.e("BANNER", json.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a plain new fragment; the index argument is not used.
     */
    public static ContestListFragment
    newInstance(int index) {
        return new ContestListFragment();
    }

    /**
     * Each collapse passes through groupCollapseListener, so expandedGroup falls back to -1 once
     * its group is reached.
     */
    private void collapseAll() {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            listView.collapseGroup(i);
        }
    }

    /**
     * The expand listener is detached while every group opens, or each expansion would collapse
     * the one before it; expandedGroup keeps its earlier value.
     */
    private void expandAll() {
        int count = adapter.getGroupCount();
        listView.setOnGroupExpandListener(null);
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
        listView.setOnGroupExpandListener(groupExpandListener);
    }

    /**
     * Looks up views in the activity, not the fragment view, so the activity's layout must already
     * contain btnRetry and expandableListView1; it runs again after a configuration change to
     * rebind them.
     */
    private void setupListeners() {
        Button btnRetry = activity.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(retryClickListener);

        listView = (ExpandableListView) activity.findViewById(R.id.expandableListView1);
        listView.setOnGroupExpandListener(groupExpandListener);
        listView.setOnGroupCollapseListener(groupCollapseListener);
    }

    private void reloadContests() {
        loadContests();
    }

    /**
     * Closing the search action view clears the filter and collapses every group, restoring the
     * full list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

        MenuItemCompat.setOnActionExpandListener(
                menu.findItem(R.id.search),
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        if (adapter!=null) {
                            adapter.filter("");
                            collapseAllGroups();
                        }
                        return true;  // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;  // true, expandable
                    }
                });

        // Configure the search info and add any event listeners
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(activity.getComponentName()));
        // Not iconified by default, so the text field appears at once when the search item
        // expands.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        searchView.setQueryHint("Concorso da cercare");
        ContestListFragment.optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the content in a FrameLayout with an 8 dp margin on every side; for example, at a
        // density of 2.0 each margin becomes 16 px. The frame and the content share the same
        // params object, so both get these margins.
        View view = inflater.inflate(R.layout.activity_start_content, container, false);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(params);

        params.setMargins(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics())
        );
        view.setLayoutParams(params);
        view.setLayoutParams(params);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to "dark" when the preference is unset; any other stored value gives the light
        // card background.
        String theme = sharedPref.getString("theme_color", "dark");
        if (theme.equals("dark")) {
            view.setBackgroundResource(R.drawable.background_card_dark);
        } else {
            view.setBackgroundResource(R.drawable.background_card);
        }

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        frameLayout.addView(view);


        return frameLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static context and activity are set here, and the static listeners and
        // isNetworkAvailable depend on them. The host must be an AppCompatActivity, or the cast throws.
        appContext = getActivity();
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.stopMethodTracing();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears the filter and collapses every group; returning true means the listener has handled
     * the close, so SearchView skips its default clearing and iconifying.
     */
    @Override
    public boolean onClose() {
        if (adapter!=null) {
            adapter.filter("");
            collapseAll();
        }
        return true;
    }

    /**
     * The activity keeps running through the change, so the panel visibilities are saved, the list
     * and listeners are bound again, and the visibilities are put back; the count check skips
     * re-expanding when the list has no adapter or no rows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int listVisibility = activity.findViewById(R.id.rellay1).getVisibility();
        int errorVisibility = activity.findViewById(R.id.rellay2).getVisibility();

        setupListeners();

        listView.setAdapter(adapter);
        if (expandedGroup != -1 && listView.getCount() > 0)
            listView.expandGroup(expandedGroup);

        activity.findViewById(R.id.rellay1).setVisibility(listVisibility);
        activity.findViewById(R.id.rellay2).setVisibility(errorVisibility);
    }

    /**
     * A non-empty query expands every group so matches are visible, and an empty one collapses
     * them all; returning false leaves SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (adapter != null) {
            adapter.filter(query);
            if (query.isEmpty()) collapseAll();
            else expandAll();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (adapter != null) {
            adapter.filter(query);
            expandAll();
            hideKeyboard();
        }
        return false;
    }

    /**
     * Offline, no request is sent and the error panel is shown; the retry button starts the load
     * later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListeners();

        if (!isNetworkAvailable()) {
            Toast.makeText(activity, "Connessione ad internet non attiva", Toast.LENGTH_SHORT).show();
            activity.findViewById(R.id.rellay2).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.rellay1).setVisibility(View.INVISIBLE);
        } else {
            loadContests();
        }
    }

    /**
     * Expands the search item when collapsed and collapses it when expanded; it needs optionsMenu,
     * set when some instance built its options menu.
     */
    public void toggleSearchView() {
        MenuItem menuItem = optionsMenu.findItem(R.id.search);
        if (menuItem != null) {
            if (menuItem.isActionViewExpanded()) menuItem.collapseActionView();
            else menuItem.expandActionView();
        }
    }

    /**
     * Same as collapseAll; the search collapse listener calls this one.
     */
    private void collapseAllGroups() {
        collapseAll();
    }

    private ExpandableListView getListView() {
        return listView;
    }

    private SearchableExpandableAdapter getAdapter() {
        return adapter;
    }

    private HashMap getChildTitles() {
        return childTitles;
    }

    private HashMap getChildIds() {
        return childIds;
    }

    private List getGroupTitles() {
        return groupTitles;
    }

    private void setAdapter(SearchableExpandableAdapter adapter) {
        this.adapter = adapter;
    }

    private void setChildTitles(HashMap childTitles) {
        this.childTitles = childTitles;
    }

    private void setChildIds(HashMap childIds) {
        this.childIds = childIds;
    }

    private void setGroupTitles(List groupTitles) {
        this.groupTitles = groupTitles;
    }

    /**
     * These static accessors reach the same fields from every instance and from the static
     * listeners.
     */
    private static Context getAppContext() {
        return appContext;
    }

    private static JSONArray getContestsJson() {
        return contestsJson;
    }

    private static AppCompatActivity getHostActivity() {
        return activity;
    }

    private static QuizDao getDb() {
        return database;
    }

    /**
     * Set only from parseContests, so the database handle is created on a background thread.
     */
    private static void setDb(QuizDao database) {
        ContestListFragment.database = database;
    }

    private static void setContestsJson(JSONArray contestsJson) {
        ContestListFragment.contestsJson = contestsJson;
    }
}
