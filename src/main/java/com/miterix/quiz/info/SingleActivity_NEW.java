/*
 * Shows one competition as a set of tabs. onCreate applies the theme saved in preferences, opens
 * the QuizDao and loads the competition by an id taken from the intent. If that competition is not
 * stored locally yet, it posts a request, saves the returned JSON sections and only then builds
 * the pager; otherwise it builds the pager at once. The inner SectionsPagerAdapter picks a four-
 * or five-tab layout from hasEsatte and caches live fragments by position, so the activity can
 * refresh the quiz tab after a stats reset. A static StatFragment listener, shared by all
 * instances, is notified on config changes and resets, and the ad banner follows the pause, resume
 * and destroy callbacks.
 */
package com.miterix.quiz.info;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdSize;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miterix.quiz.single.SingleTestActivity_NEW;
import com.miterix.quiz.struct.Concorso;
import com.galnovia.quiz.R;

import app.db.QuizDao;
import app.info.InfoRootFragment;
import app.info.SimulateRootFragment;
import app.license.LicenseManager;
import app.license.PlaceholderFragment;
import app.quiz.data.PostRequests;
import app.quiz.data.QuizRepository;
import app.stats.RootFragment;
import app.stats.StatFragment;
import quiz.AdBannerManager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main activity for managing a single competition, organized in tabs.
 */
public class SingleActivity_NEW extends AppCompatActivity implements SingleQuizFragment.SingleQuizListener, SingleQuizSetupFragment.ConfigChangeListener {
    /**
     * The {@link QuizDao} for accessing the database.
     */
    private QuizDao repository;

    /** Context of the activity. */
    private Context context;

    /**
     * The adapter of the tab pager.
     */
    public SectionsPagerAdapter pagerAdapter;
    /**
     * Set in onCreate and again in onRestoreInstanceState; nearly every method reads its id, title
     * or hasEsatte, so it must be loaded before the pager or menu are used.
     */
    private Concorso concorso; //informazioni sul concorso

    /**
     * Copied from concorso.cleanTitle in onCreate, loadAd and onRestoreInstanceState, and used
     * only for the action bar title.
     */
    private CharSequence title;
    private AdBannerManager adManager; //admob helper

    /**
     * Static, so one value is shared by every instance of this activity; it is assigned only
     * through setListener, and onConfigChanged does nothing while it is null.
     */
    private static StatFragment listener; //listener for statistics updates
    /**
     * Holds the last search text accepted by onSearchClick, which is always at least 4 characters
     * long.
     */
    private String searchWord = "";
    /**
     * Made visible by showConnectionError and hidden again at the start of every downloadData
     * call.
     */
    private RelativeLayout retryLayout;

    /**
     * Shows the retry layout and a connection error message.
     */
    private void showConnectionError(ProgressDialog dialog, VolleyError error) {
        // The loading dialog is not cancelable, so it has to be closed here or it would keep
        // covering the retry button.
        dialog.cancel();
        retryLayout.setVisibility(View.VISIBLE);
        Toast.makeText(context, "Errore di connessione", Toast.LENGTH_SHORT).show();
    }

    /**
     * Refreshes the quiz fragment if present.
     */
    private void refreshStatsTab() {
        // With hasEsatte below 1 the adapter adds the "Salva risposte" tab at position 1, which
        // moves the quiz fragment from position 1 to 2.
        int fragmentIndex = (concorso.hasEsatte < 1) ? 2 : 1;
        // The result is null if that page was never instantiated or was removed again by
        // destroyItem, and the check below covers both cases.
        SingleQuizFragment quizFragment = (SingleQuizFragment) pagerAdapter.getCachedFragment(fragmentIndex);
        if (quizFragment != null) {
            quizFragment.refreshAll();
        }
    }

    /**
     * Opens the test activity with configured parameters.
     */
    private void openTest(String filterText) {
        Intent testIntent = new Intent(getApplicationContext(), SingleTestActivity_NEW.class);
        testIntent.putExtra("idConcorso", concorso.idConcorso);
        testIntent.putExtra("searchWord", filterText);

        // Encodes the two checkboxes: 0 when reading is off, 1 when reading is on without hiding,
        // and 2 when both are checked. The hide box is ignored while reading is off.
        int readingMode = 0;
        if (((CheckBox) findViewById(R.id.chkReading)).isChecked()) {
            readingMode = (((CheckBox) findViewById(R.id.chkReadingHide)).isChecked()) ? 2 : 1;
        }
        testIntent.putExtra("readingMode", readingMode);

        // searchMode is 2 only when the data is stored locally and the license check passes; in
        // every other case it is 1.
        if (repository.isDownloaded(concorso.idConcorso)) {
            if (LicenseManager.checkLicense(context, false)) {
                testIntent.putExtra("searchMode", 2);
            } else {
                testIntent.putExtra("searchMode", 1);
            }
        } else {
            testIntent.putExtra("searchMode", 1);
        }
        startActivity(testIntent);
    }

    /**
     * Loads the AdMob banner footer if license is not active.
     */
    private void loadAd() {
        title = concorso.cleanTitle;
        // The banner is created only without a valid license, so adManager can stay null and every
        // lifecycle use checks for null first.
        if (!LicenseManager.checkLicense(context, false)) {
            adManager = new AdBannerManager(this);
            adManager.setupBanner(this.getApplicationContext(), R.id.adlayout,
                    AdSize.BANNER, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
    }

    /**
     * Assigns statistics fragment listener for data refresh.
     */
    public static void setListener(StatFragment stats) {
        listener = stats;
    }

    /**
     * Shows confirmation dialog for resetting all stats.
     */
    private void confirmClearStats() {
        AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
        clearDialog.setTitle("Azzerare le statistiche per tutte le materie?");
        // Both buttons forward to instance methods; only "Si" deletes anything.
        clearDialog.setPositiveButton("Si", (dialog, id) -> clearStats(dialog, id));
        clearDialog.setNegativeButton("Annulla", (dialog, id) -> ignoreClick(dialog, id));
        clearDialog.create().show();
    }

    /**
     * Setup the ViewPager and its adapter, attaching it to TabLayout.
     */
    private void setupPager() {
        TabLayout tabs = findViewById(R.id.tabs);
        ViewPager viewPager = findViewById(R.id.pager1);
        // Keeps up to three pages on each side of the current one. On page 0 of the five-tab
        // layout, pages 0 to 3 are kept and page 4 is not, so its cache slot can be empty.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), concorso.hasEsatte);
        viewPager.setAdapter(pagerAdapter);

        // Converts 4 dp to pixels with the screen density, then truncates the result. At a density
        // of 2.0 this gives 8 px.
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMarginPx);
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Creates a shortcut on the Home for the current competition.
     */
    private void createShortcut() {
        // On launchers that cannot pin shortcuts the menu action does nothing and shows no
        // message.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getBaseContext())) {
            // The intent has an extra but no data URI, so onCreate takes its else branch and reads
            // idConcorso from the extra. REORDER_TO_FRONT brings an existing instance forward
            // instead of stacking a new one.
            Intent shortcutIntent = new Intent(context, SingleActivity_NEW.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            shortcutIntent.putExtra("idConcorso", concorso.idConcorso);
            shortcutIntent.setAction("android.intent.action.CREATE_SHORTCUT");

            IconCompat shortcutIcon = IconCompat.createWithResource(context, R.drawable.ic_launcher_s);

            // A fresh random id is used on each request, so a repeated request asks for a new
            // shortcut rather than updating an earlier one.
            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(getBaseContext(), UUID.randomUUID().toString())
                    .setShortLabel(concorso.cleanTitle)
                    .setLongLabel(concorso.cleanTitle)
                    .setIcon(shortcutIcon)
                    .setIntent(shortcutIntent)
                    .build();

            // No callback is passed, so the activity is never told whether the user accepted the
            // pin.
            ShortcutManagerCompat.requestPinShortcut(getBaseContext(), shortcutInfo, null);
        }
    }

    /**
     * Shows search test dialog to filter topics.
     */
    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Testo da cercare");
        // Back and outside taps do not close the dialog; only "Annulla" and a successful search
        // do.
        builder.setCancelable(false);

        final EditText input = new EditText(this);
        input.setHint("Inserire il testo da cercare");
        // Tapping the field clears any error shown on it.
        input.setOnClickListener(view -> clearError(input, view));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows live validation: 1 to 3 characters show the error, while empty text or 4
                // or more characters clear it. For example, "abc" shows the error and "abcd"
                // clears it.
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text) && (text.length() < 4)) {
                    input.setError("Inserire almeno 4 caratteri");
                } else {
                    input.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // The listener is set to null here because an AlertDialog button listener would always
        // dismiss the dialog. The real handler is attached in setupSearchButton, so the dialog
        // stays open when the input is too short.
        builder.setPositiveButton("Cerca", null);

        builder.setNegativeButton("Annulla", (dialog, id) -> cancelDialog(dialog, id));
        final AlertDialog alertDialog = builder.create();
        // getButton returns a button only once the dialog is shown, so the positive button is
        // wired inside the show callback.
        alertDialog.setOnShowListener(dialog -> setupSearchButton(alertDialog, input, dialog));
        alertDialog.show();
    }

    /**
     * Must run before onCreate calls getConcorso, since every repository call needs the opened
     * DAO.
     */
    private void initRepository() {
        repository = new QuizDao(context);
        repository.open();
    }

    /**
     * Downloads the competition data from the server.
     */
    private void downloadData() {
        // Not cancelable, so the user cannot reach the screen until saveJsonData or
        // showConnectionError closes it.
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Caricamento...");
        loadingDialog.show();

        retryLayout.setVisibility(View.GONE);

        // On success the response is cast to String and saved; on failure the retry layout comes
        // back. Either path closes the loading dialog.
        PostRequests.sendPost(context, response -> saveJsonData(loadingDialog, (String) response), error -> showConnectionError(loadingDialog, error), "a", "m", "c", concorso.idConcorso);
    }

    /**
     * Clears the stats of the competition from the local DB and refreshes the views.
     */
    private void clearStats(DialogInterface dialog, int id) {
        // Deletes the stored stats first, then notifies the shared stats listener and refreshes
        // the quiz tab, so both read the emptied data.
        repository.deleteStatsForConcorso(concorso.idConcorso);
        onConfigChanged();
        refreshStatsTab();
        Toast toast = Toast.makeText(context, "Statistiche per '" + concorso.cleanTitle + "' azzerate.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Ignores user selection from a dialog.
     *
     * @param dialog Dialog interface.
     * @param id     Identifier of selected option.
     */
    private static void ignoreClick(DialogInterface dialog, int id) {
    }

    /**
     * Clears error from an EditText field.
     */
    private static void clearError(EditText input, View view) {
        input.setError(null);
    }

    /**
     * Used by the "Annulla" button of the search dialog.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Starts the test if the search text is long enough.
     */
    private void onSearchClick(EditText input, AlertDialog dialog, View view) {
        String text = input.getText().toString();
        // Uses the same 4-character minimum as the text watcher. Short or empty input keeps the
        // dialog open and shows the error.
        if (!TextUtils.isEmpty(text) && (text.length() >= 4)) {
            searchWord = input.getText().toString();
            openTest(searchWord);
            dialog.dismiss();
        } else {
            input.setError("Inserire almeno 4 caratteri");
        }
    }

    private void setupSearchButton(AlertDialog dialog, EditText input, DialogInterface d) {
        // Replaces the default click handling, which would otherwise dismiss the dialog before the
        // length check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> onSearchClick(input, dialog, v));
    }

    /**
     * Parses downloaded JSON topics, saves them and configures the interface.
     *
     * @param loading Progress dialog.
     * @param json    JSON string data.
     */
    private void saveJsonData(ProgressDialog loading, String json) {
        try {
            // The response must be a top-level JSON array; any other text throws JSONException and
            // goes to the catch below.
            JSONArray sections = new JSONArray(json);
            QuizRepository.saveSections(context, sections);
        } catch (JSONException e) {
            // A parse failure is recorded and shown as a connection error, with the retry layout
            // and no pager.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            showConnectionError(loading, null);
            return;
        }
        // The pager is built only after the sections are saved, so its tabs read stored data.
        loading.cancel();
        setupPager();
    }

    @Override
    public void onConfigChanged() {
        // Called by SingleQuizSetupFragment through ConfigChangeListener and by clearStats, and it
        // forwards the refresh to the shared stats listener.
        if (listener != null) listener.refreshStats();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only for configuration changes the activity handles itself. It also resets
        // title from concorso. The old banner is destroyed before loadAd replaces it.
        if (adManager != null) adManager.destroy();
        loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "dark" when the preference is unset; any other value picks the light theme.
        // setTheme must come before setContentView to take effect.
        String theme = sharedPreferences.getString("theme_color", "dark");

        if ((theme != null) && (theme.equals("dark"))) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeLight);
        }
        setContentView(R.layout.activity_single_new);
        retryLayout = findViewById(R.id.layoutRetry);
        View retryButton = findViewById(R.id.btnRetry);
        // Retry repeats the same download, which hides the retry layout again before sending.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadData();
            }
        });

        Toolbar toolbar = findViewById(R.id.singletb);
        setSupportActionBar(toolbar);
        initRepository();

        String id = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        // A deep link needs both an action and a data URI. For ACTION_VIEW the id is the URI path
        // without its leading slash, so "/123" gives "123". With data present and any other
        // action, id stays null. Without data, the id comes from the idConcorso extra.
        if (action != null && intent.getData() != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                id = intent.getData().getPath().substring(1);
            }
        } else {
            id = intent.getStringExtra("idConcorso");
        }
        concorso = repository.getConcorso(id);
        title = concorso.cleanTitle;

        getSupportActionBar().setTitle(title);

        // Download data only if not already present
        if (!repository.isDownloaded(concorso.idConcorso)) {
            downloadData();
        } else {
            setupPager();
        }
        // Runs whether the pager was built or a download is still pending, so the banner appears
        // during loading too.
        loadAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adManager != null) adManager.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // During a download or after a failed one pagerAdapter is null, so search, shortcut and
        // stats reset all fall through to the default handling.
        if (pagerAdapter == null || pagerAdapter.getCount() == 0)
            return super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.action_search: {
                showSearchDialog();
                return true;
            }
            case R.id.action_createshortcut: {
                createShortcut();
                return true;
            }
            case R.id.action_clearstat: {
                confirmClearStats();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adManager != null) adManager.pause();
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key "idconcorso" must match the one written in onSaveInstanceState.
        concorso = repository.getConcorso(savedInstanceState.getString("idconcorso"));
        title = concorso.cleanTitle;
        getSupportActionBar().setTitle(title);
        // The saved download mode is reapplied only while the license is valid; otherwise the mode
        // is forced to 0.
        if (LicenseManager.checkLicense(context, false)) {
            LicenseManager.setMode(savedInstanceState.getInt("download"));
        } else {
            LicenseManager.setMode(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) adManager.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id and the download mode are saved; onRestoreInstanceState reloads the competition
        // from the repository and restores the mode.
        outState.putString("idconcorso", concorso.idConcorso);
        outState.putInt("download", LicenseManager.getMode());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles of the tabs.
         */
        private final String[] infoTabTitles = new String[]{
                "Informazioni",
                "Esercitazione",
                "Simulazione esame",
                "Statistiche"
        };

        /**
         * Titles of the tabs including the save answers tab.
         */
        private final String[] infoTabTitlesWithSave = new String[]{
                "Informazioni",
                "Salva risposte",
                "Esercitazione",
                "Simulazione esame",
                "Statistiche"
        };

        /**
         * Fixed in the constructor; getCount, getPageTitle and getItem all branch on it, so tab
         * titles and fragments stay aligned.
         */
        private boolean hasSaveTab = false;
        /**
         * Raw SparseArray keyed by pager position. instantiateItem fills it, destroyItem empties
         * it, and getCachedFragment reads it.
         */
        SparseArray fragmentCache = new SparseArray();

        public SectionsPagerAdapter(FragmentManager fm, int hasEsatte) {
            super(fm);
            // Any hasEsatte below 1 selects the five-tab layout. getCount, getPageTitle and
            // getItem must all agree on this flag.
            hasSaveTab = hasEsatte < 1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Drop the cached reference of this position
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            if (hasSaveTab) {
                return infoTabTitlesWithSave.length;
            } else {
                return infoTabTitles.length;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (hasSaveTab) {
                // The pager asks only for positions below getCount, which always match the array
                // in use.
                return infoTabTitlesWithSave[position];
            } else {
                return infoTabTitles[position];
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager already holds, for example after
            // recreation, without calling getItem. Caching here stores that instance as well.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            fragmentCache.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (hasSaveTab) {
                switch (position) {
                    case 0:
                        return new InfoRootFragment();
                    case 1:
                        // Receives the pager position. In this layout the quiz fragment sits at 2
                        // rather than 1, which is why refreshStatsTab picks index 2.
                        return SingleQuizSetupFragment.newInstance(position);
                    case 2:
                        return SingleQuizFragment.newInstance(position);
                    case 3:
                        return new SimulateRootFragment();
                    case 4:
                        return new RootFragment();
                    default:
                        // Only reached for positions beyond the layout; getCount keeps the pager
                        // within range.
                        return PlaceholderFragment.newInstance(position);
                }
            } else {
                switch (position) {
                    case 0:
                        return new InfoRootFragment();
                    case 1:
                        return SingleQuizFragment.newInstance(position);
                    case 2:
                        return new SimulateRootFragment();
                    case 3:
                        return new RootFragment();
                    default:
                        return PlaceholderFragment.newInstance(position);
                }
            }
        }

        /**
         * Returns the cached fragment at the given position.
         */
        public Fragment getCachedFragment(int position) {
            // Returns null when that position is not currently instantiated.
            return (Fragment) fragmentCache.get(position);
        }
    }
}
