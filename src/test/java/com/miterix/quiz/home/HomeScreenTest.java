/*
 * Exercises the home screen ActivityStart_NEW under Robolectric: launch from the launcher intent,
 * tabs, theme, changelog, banner and ad, the catalogue fetched from the ServerRule server, search
 * filtering, favourites and their messaging topics, downloads, drawer navigation, back-key exit
 * timing, and the one-time move of downloaded databases into internal storage. Most tests go
 * through launch, which builds the activity and polls with waitFor until the catalogue request has
 * shown either the list or the error panel. State that outlives a test is reset around it: setUp
 * empties FirebaseMessaging's topic set, read by reflection, and tearDown clears Remote Config
 * defaults. Helpers reach the catalogue adapter, rows it builds and the texts inside drawer rows.
 */
package com.miterix.quiz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.contest.ui.DownloadFragment;
import app.contest.ui.ProUpgradeFragment;
import app.db.QuizDao;

import com.galnovia.quiz.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.miterix.billing.DonationsActivity;
import com.miterix.quiz.Feedbackform;
import com.miterix.quiz.account.AccountActivity;
import com.miterix.quiz.info.SingleActivity_NEW;
import com.miterix.quiz.settings.SettingsActivityNEW;

import contentserver.ServerRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import quiz.FavoritesQuery;
import quiz.SearchableExpandableAdapter;

/**
 * The shadows entry swaps DeviceDebug in for android.os.Debug in every test of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.DeviceDebug.class)
public class HomeScreenTest {

    /** ContestListFragment.onDestroy stops a method trace that was never started: a device only logs it. */
    @Implements(Debug.class)
    public static class DeviceDebug {
        /**
         * Empty body, so the call does nothing and tearing the fragment down cannot fail a test.
         */
        @Implementation
        protected static void stopMethodTracing() {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Runs the content server the catalogue is fetched from; tests stop it through get() and start
     * it again with start().
     */
    @Rule
    public final ServerRule server = new ServerRule();

    @Before
    public void setUp() throws Exception {
        // The topic set lives on the FirebaseMessaging singleton, so it is emptied before each
        // test; otherwise an earlier test's subscriptions would satisfy later contains checks.
        topics().clear();
    }

    @After
    public void tearDown() {
        // Remote Config defaults outlive a test as well; the banner test sets some, and an empty
        // map keeps later launches free of that header.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.emptyMap());
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so background
     * work gets about five seconds; on timeout it returns quietly and the caller's assertions
     * fail. The final idle runs whatever was posted just as the condition became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does and waits for the catalogue request to end. */
    private ActivityStart_NEW launch() throws Exception {
        // Checks that the manifest's launcher entry is ActivityStart_NEW, so tests start the same
        // activity a user would.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(ActivityStart_NEW.class.getName(), intent.getComponent().getClassName());
        ActivityStart_NEW activity = Robolectric.buildActivity(ActivityStart_NEW.class, intent).setup().get();
        // the catalogue's reply hides the loading view and shows the list or the error panel in two posts
        waitFor(() -> {
            View loading = activity.findViewById(R.id.loading), list = activity.findViewById(R.id.rellay1);
            // Done once the loading view is absent or not visible and either the list rellay1 or
            // the error panel rellay2 is visible; a missing list also counts as done.
            return (loading == null || loading.getVisibility() != View.VISIBLE) && (list == null
                    || list.getVisibility() == View.VISIBLE || activity.findViewById(R.id.rellay2).getVisibility() == View.VISIBLE);
        });
        return activity;
    }

    private static ExpandableListView contests(Activity activity) {
        return activity.findViewById(R.id.expandableListView1);
    }

    private static SearchableExpandableAdapter catalogue(Activity activity) {
        return (SearchableExpandableAdapter) contests(activity).getExpandableListAdapter();
    }

    /** The row of child (group, child) as the catalogue adapter builds it for the list. */
    private static View contestRow(Activity activity, int group, int child) {
        // A null convertView makes the adapter build a row of its own, with the listeners it sets,
        // so clicks on it take the same paths as rows in the list.
        return catalogue(activity).getChildView(group, child, false, null, contests(activity));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        // The private field is read by reflection and the set itself is returned, so clear() and
        // contains() act on the singleton's own state.
        Field f = FirebaseMessaging.class.getDeclaredField("topics");
        f.setAccessible(true);
        return (Set<String>) f.get(FirebaseMessaging.getInstance());
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTabsChangelogBannerAndOpensOnOnline() throws Exception {
        ActivityStart_NEW activity = launch();

        assertTrue(activity.getSupportActionBar() != null);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        // isLightTheme resolves to 0 under the dark theme, expected when theme_color has never
        // been set.
        assertEquals("theme_color dark by default", 0, light.data);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Preferiti", tabs.getTabAt(0).getText().toString());
        assertEquals("Online", tabs.getTabAt(1).getText().toString());
        assertEquals("Scaricati", tabs.getTabAt(2).getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager1);
        // Without the pro licence the third page is the upgrade fragment, not the downloads list.
        assertTrue("unlicensed", ((ActivityStart_NEW.MainPagerAdapter) pager.getAdapter()).getItem(2) instanceof ProUpgradeFragment);
        // With no favourites stored the pager opens on index 1, the Online tab.
        assertEquals("no favourites: Online", 1, pager.getCurrentItem());

        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        assertTrue(((TextView) changelog.findViewById(android.R.id.message)).getText().toString().contains("Grazie per aver scaricato"));
        ViewGroup ads = activity.findViewById(R.id.adlayout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first start asks for the notification permission with request code 112.
        assertEquals(112, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // First-run flags are written at start; reading firstrun and pro with default true makes
        // the checks pass only if false was stored.
        assertFalse(prefs(activity).getBoolean("firstrun", true));
        assertEquals("1.0", prefs(activity).getString("versionname", null));
        assertFalse(prefs(activity).getBoolean("pro", true));

        // second start, same version, one favourite, light theme
        FavoritesQuery.addFavorite("AGE2024");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme_color", "light").commit();
        // Dismissed so the later latest-dialog check sees only what the second launch shows.
        changelog.dismiss();
        ActivityStart_NEW again = launch();
        // With one favourite stored the pager opens on index 0, the Preferiti tab.
        assertEquals(0, ((ViewPager) again.findViewById(R.id.pager1)).getCurrentItem());
        assertTrue("favourites' topics subscribed at start", topics().contains("AGE2024"));
        // versionname already matches, so the second start shows no new changelog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        again.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertTrue("light theme", light.data != 0);
    }

    @Test
    public void onlineListsCatalogueOpensContestsAndStars() throws Exception {
        // a stored row downloaded at local version 2: the catalogue's re-insert keeps both
        new QuizDao(context).open().insertConcorso("VFP2024", "Vecchio", "", 5, 0, 6, 1, -0.25, 0, 1, 1, 3, "fap", "FAP", 1, 1, 2, 1);
        // The catalogue reply updates VFP2024's title and parent, while the download flag and
        // local version 2 from the stored row survive the re-insert.
        ActivityStart_NEW activity = launch();
        ExpandableListView list = contests(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        assertEquals(2, catalogue(activity).getGroupCount());
        assertEquals("Enti Locali", catalogue(activity).getGroup(1));
        QuizDao dao = new QuizDao(context).open();
        assertEquals("Volontari in Ferma Prefissata 2024", dao.getConcorso("VFP2024").cleanTitle);
        assertEquals("FAP", dao.getConcorso("VFP2024").parent);
        assertTrue(dao.isDownloaded("VFP2024"));
        assertEquals(2, dao.getVersioneDB("VFP2024"));

        list.expandGroup(0);
        list.expandGroup(1);
        // Expanding group 1 collapsed group 0.
        assertFalse("one group open at a time", list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        // Group 0, child 1 is VFP2024 in the served catalogue.
        View row = contestRow(activity, 0, 1);
        // Clicking the title label opens SingleActivity_NEW with the contest id in idConcorso.
        row.findViewById(R.id.lblListItem).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleActivity_NEW.class.getName(), opened.getComponent().getClassName());
        assertEquals("VFP2024", opened.getStringExtra("idConcorso"));

        ToggleButton star = row.findViewById(R.id.favorite);
        assertFalse(star.isChecked());
        // Starring adds the favourite, subscribes a topic named after the contest id, toasts and
        // refreshes the favourites list to one row; the second click reverses it and shows the
        // empty-favourites text.
        star.performClick();
        assertTrue(FavoritesQuery.isFavorite("VFP2024"));
        assertEquals("Concorso aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
        assertTrue(topics().contains("VFP2024"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listFavoriti)).getAdapter().getCount());
        star.performClick();
        assertFalse(FavoritesQuery.isFavorite("VFP2024"));
        assertEquals("Preferito rimosso", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtnofav).getVisibility());
    }

    @Test
    public void retryPanelOnServerErrorAndOffline() throws Exception {
        // With the server stopped the request fails: rellay2 shows, rellay1 becomes INVISIBLE and
        // a connection-error toast appears.
        server.get().stop();
        ActivityStart_NEW activity = launch();
        waitFor(() -> activity.findViewById(R.id.rellay2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        assertEquals("Errore di connessione", ShadowToast.getTextOfLatestToast());

        // Restarting the server and pressing retry loads the catalogue into the same activity.
        server.start();
        ((Button) activity.findViewById(R.id.btnRetry)).performClick();
        waitFor(() -> activity.findViewById(R.id.rellay1).getVisibility() == View.VISIBLE);
        assertEquals(2, catalogue(activity).getGroupCount());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launch shows the offline toast and rellay2, and no adapter is
        // ever set on the list.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityStart_NEW offline = launch();
        assertEquals("Connessione ad internet non attiva", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.rellay2).getVisibility());
        assertNull(contests(offline).getExpandableListAdapter());
    }

    @Test
    public void searchFiltersCatalogueAndBannerHeaderOpensLink() throws Exception {
        // The banner is supplied as a Remote Config default; its image URL points at the test
        // server so Glide's load can succeed.
        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put("banner", "{\"enabled\":true,\"title\":\"Nuovo bando\",\"text\":\"Iscriviti\",\"image\":\"" + server.get().getUrl()
                + "bando.png\",\"link\":\"https://bandi.example/\"}");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        ActivityStart_NEW activity = launch();
        ExpandableListView list = contests(activity);
        // An enabled banner is the list's only header view, at adapter position 0.
        assertEquals(1, list.getHeaderViewsCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Nuovo bando", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("loaded with Glide", View.VISIBLE, header.findViewById(R.id.image).getVisibility());
        // Clicking the header starts an ACTION_VIEW intent for the banner's link.
        header.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://bandi.example/", link.getDataString());

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.hometb)).getMenu().findItem(R.id.search).getActionView();
        // Matching ignores case: one group with one contest remains and it is expanded to show the
        // match; clearing the query brings both groups back collapsed.
        search.setQuery("VOLONTARI", false);
        assertEquals(1, catalogue(activity).getGroupCount());
        assertEquals(1, catalogue(activity).getChildrenCount(0));
        assertTrue("matches shown", list.isGroupExpanded(0));
        search.setQuery("", false);
        assertEquals(2, catalogue(activity).getGroupCount());
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void favouritesAndDownloadsListOpenAndUnstar() throws Exception {
        ActivityStart_NEW activity = launch();
        // Group 0, child 0 is AGE2024.
        contestRow(activity, 0, 0).findViewById(R.id.favorite).performClick(); // AGE2024 starred
        ListView favourites = activity.findViewById(R.id.listFavoriti);
        View fav = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("Allievi Agenti 2024", ((TextView) fav.findViewById(R.id.lblListItem)).getText().toString());
        assertEquals("FAP", ((TextView) fav.findViewById(R.id.lblListParent)).getText().toString());
        ((View) fav.findViewById(R.id.lblListItem).getParent()).performClick();
        assertEquals("AGE2024", shadowOf(activity).getNextStartedActivity().getStringExtra("idConcorso"));
        fav.findViewById(R.id.favorite).performClick();
        assertFalse(FavoritesQuery.isFavorite("AGE2024"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtnofav).getVisibility());

        // Scaricati is the Pro tab: its fragment is shown here directly
        new QuizDao(context).open().updateConcorsoDownload("COM2024", 1, 1);
        // The third tab is the upgrade fragment here, so DownloadFragment is added over the
        // content view; commitNow makes its list exist at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, DownloadFragment.newInstance(2)).commitNow();
        ListView downloads = activity.findViewById(R.id.listDownload);
        assertEquals(1, downloads.getAdapter().getCount());
        View down = downloads.getAdapter().getView(0, null, downloads);
        ((View) down.findViewById(R.id.lblListItem).getParent()).performClick();
        assertEquals("COM2024", shadowOf(activity).getNextStartedActivity().getStringExtra("idConcorso"));
        // A row built after addFavorite shows the star checked, so rows read the favourite state
        // when built.
        FavoritesQuery.addFavorite("COM2024");
        ToggleButton star = downloads.getAdapter().getView(0, null, downloads).findViewById(R.id.favorite);
        assertTrue(star.isChecked());
        star.performClick();
        assertFalse(FavoritesQuery.isFavorite("COM2024"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void drawerItemsInOrder() throws Exception {
        ActivityStart_NEW activity = launch();
        // The first-run changelog is dismissed so the later latest-dialog check sees only the
        // dialog opened from the drawer.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        DrawerLayout drawer = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView items = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Row 0 is the header with the app name and version; rows 1 onward must match
        // nav_names_pro in order.
        assertTrue(texts(items.getChildAt(0)).contains("MilitariTest v.1.0"));
        List<String> names = new ArrayList<>();
        for (int i = 1; i < items.getChildCount(); i++)
            names.add(texts(items.getChildAt(i)).get(0));
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.nav_names_pro)), names);

        // Row 1 starts settings for result with request code 123; that result is delivered at the
        // end.
        clickItem(items, 1);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivityNEW.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(123, settings.requestCode);
        clickItem(items, 2);
        // Row 2 tries to open the store app, and the test expects its failure toast.
        assertEquals("Impossibile avviare Play Store", ShadowToast.getTextOfLatestToast());
        clickItem(items, 3);
        assertEquals(DonationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickItem(items, 4);
        assertEquals(Feedbackform.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Row 5 opens a dialog; row 6 opens the privacy page.
        clickItem(items, 5);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickItem(items, 6);
        assertEquals("https://www.studyquiz.example/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme_color", "light").commit();
        // After theme_color changes, a RESULT_OK from settings makes the activity apply the theme
        // again, so isLightTheme turns non-zero.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true);
        assertTrue("theme re-applied", light.data != 0);
    }

    /** Clicks the drawer's n-th row once the list has caught up with the last click. */
    private static void clickItem(RecyclerView items, int n) {
        // Idling 100 ms first lets delayed work posted by the previous click run before the next
        // row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        items.getChildAt(n).performClick();
    }

    /** Runs the frames of the drawer's slide, which advances as it draws. */
    private static void slide(DrawerLayout drawer) {
        // 40 steps of 20 ms cover 800 ms; computeScroll is called by hand because nothing draws
        // the drawer here.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    private static List<String> texts(View view) {
        // Depth-first in child order, keeping only non-empty texts, so index 0 is a row's first
        // label.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void accountResultRebuildsPager() throws Exception {
        ActivityStart_NEW activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager1);
        Object before = pager.getAdapter();
        ((Toolbar) activity.findViewById(R.id.hometb)).getMenu().performIdentifierAction(R.id.account, 0);
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals(9991, account.requestCode);
        shadowOf(activity).receiveResult(account.intent, Activity.RESULT_OK, null);
        // RESULT_OK from the account screen gives the pager a new adapter, so the tabs are
        // rebuilt.
        assertNotSame(before, pager.getAdapter());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsMenuAndSearchKeys() throws Exception {
        ActivityStart_NEW activity = launch();
        DrawerLayout drawer = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        slide(drawer);
        assertTrue("MENU opens the drawer", drawer.isDrawerOpen(GravityCompat.START));
        // Back first closes the open drawer without starting the exit window.
        activity.onBackPressed();
        slide(drawer);
        assertFalse("back closes the drawer first", drawer.isDrawerOpen(GravityCompat.START));

        // The first back with the drawer closed toasts touchtoexit and opens a two-second window.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.touchtoexit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2.1 s the window has lapsed, so this back only opens a new one and the activity
        // keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("window over", activity.isFinishing());
        // 1.5 s later is inside the new window, so this back finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ActivityStart_NEW other = launch();
        // SEARCH is consumed and expands the toolbar's search action view.
        assertTrue(other.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
        assertTrue(((Toolbar) other.findViewById(R.id.hometb)).getMenu().findItem(R.id.search).isActionViewExpanded());
    }

    /** AGE2024 downloaded before the move: its database and the image at imgPath, in the old Downloads folder, which is returned. */
    private File downloadedBeforeTheMove(String imgPath) throws Exception {
        // Stores AGE2024's row, then writes its database and image into the app's old external
        // Downloads folder with the markers db and png, so their content can be checked after the
        // move.
        new QuizDao(context).open().insertConcorso("AGE2024", "Allievi Agenti 2024", "", 8, 2, 10, 1, -0.25, 0, 1, 1, 4, "fap", "FAP", 1, 1, 1, 1);
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files/" + Environment.DIRECTORY_DOWNLOADS);
        // mkdirs creates the folders imgPath may nest.
        new File(old, imgPath).getParentFile().mkdirs();
        Files.write(new File(old, "AGE2024").toPath(), "db".getBytes());
        Files.write(new File(old, imgPath).toPath(), "png".getBytes());
        return old;
    }

    @Test
    public void downloadedDatabasesMoveIntoInternalStorageOnce() throws Exception {
        // A nested image path checks that subfolders move as well.
        File old = downloadedBeforeTheMove("AGE2024img/sub/a.png");

        ActivityStart_NEW activity = launch();
        // The move ends after launch returns, so the test waits for DBMIGRATION to turn true.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DBMIGRATION", false));
        assertEquals("db", new String(Files.readAllBytes(new File(activity.getFilesDir(), "AGE2024").toPath())));
        assertTrue(new File(activity.getFilesDir(), "AGE2024img/sub/a.png").exists());
        // After a good copy both the source database and the whole image folder are gone.
        assertFalse(new File(old, "AGE2024").exists());
        assertFalse(new File(old, "AGE2024img").exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DBMIGRATION", false));
    }

    @Test
    public void failedMoveKeepsItsSourceAndIsTriedAgainAtTheNextStart() throws Exception {
        File old = downloadedBeforeTheMove("AGE2024img/a.png");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // a folder in the copy's place makes the copy fail
        File dbBlocked = new File(context.getFilesDir(), "AGE2024"), imgBlocked = new File(context.getFilesDir(), "AGE2024img/a.png");
        // A directory named like the database sits at the copy's target, so the database copy
        // fails.
        dbBlocked.mkdirs();
        launch();
        // Waits for the progress dialog to close, not for the flag, which must stay false.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("progress closed", ShadowDialog.getLatestDialog().isShowing());
        // A failed copy keeps its source and leaves DBMIGRATION false, so the move is tried again
        // at the next start.
        assertTrue(new File(old, "AGE2024").exists());
        assertFalse(settings.getBoolean("DBMIGRATION", false));

        // Second start: the database now copies, but a directory at the image's target blocks it,
        // so the image stays in the old folder and the flag stays false.
        dbBlocked.delete();
        imgBlocked.mkdirs();
        launch();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("db", new String(Files.readAllBytes(dbBlocked.toPath())));
        assertTrue("image kept", new File(old, "AGE2024img/a.png").exists());
        assertFalse(settings.getBoolean("DBMIGRATION", false));

        // Third start has nothing blocking, finishes the image and sets the flag.
        imgBlocked.delete();
        launch();
        waitFor(() -> settings.getBoolean("DBMIGRATION", false));
        assertEquals("png", new String(Files.readAllBytes(imgBlocked.toPath())));
        assertFalse(new File(old, "AGE2024img").exists());
        assertTrue(settings.getBoolean("DBMIGRATION", false));
    }

    @Test
    public void topicDroppedOnlyWhenNoFavouriteOrDownloadUsesIt() throws Exception {
        ActivityStart_NEW activity = launch();
        // Group 1, child 0 is COM2024.
        View star = contestRow(activity, 1, 0).findViewById(R.id.favorite); // COM2024
        star.performClick();
        assertTrue(topics().contains("COM2024"));
        // Marked downloaded while starred, so unstarring removes the favourite but keeps the
        // topic, which the download still uses.
        new QuizDao(context).open().updateConcorsoDownload("COM2024", 1, 1);
        star.performClick();
        assertFalse(FavoritesQuery.isFavorite("COM2024"));
        assertTrue("still downloaded", topics().contains("COM2024"));
        // With the download cleared, toggling the star on and off drops the topic, since neither a
        // favourite nor a download refers to it.
        new QuizDao(context).open().updateConcorsoDownload("COM2024", 0, 1);
        star.performClick();
        star.performClick();
        assertFalse(topics().contains("COM2024"));
    }

    @Test
    public void catalogueFilterMatchesTitleOrGroupIgnoringCase() {
        List<String> groups = new ArrayList<>(Arrays.asList("Forze Armate", "Enti Locali"));
        HashMap<String, List<String>> titles = new HashMap<>();
        titles.put("Forze Armate", Arrays.asList("Allievi Agenti", "Volontari VFP"));
        titles.put("Enti Locali", Arrays.asList("Istruttore", "Agente di Polizia Locale"));
        HashMap<String, List<String>> ids = new HashMap<>();
        ids.put("Forze Armate", Arrays.asList("AGE", "VFP"));
        ids.put("Enti Locali", Arrays.asList("COM", "PL"));
        // The adapter gets the groups list itself, and filtering edits it in place, as the check
        // on groups after filter("locali") shows.
        SearchableExpandableAdapter adapter = new SearchableExpandableAdapter(context, groups, titles, ids);

        // "AGENT" matches titles ignoring case in both groups; in group 1 only "Agente di Polizia
        // Locale" remains, still paired with its id PL.
        adapter.filter("AGENT");
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Agente di Polizia Locale", adapter.getChild(1, 0));
        assertEquals("PL", adapter.getChildTag(1, 0));
        // "locali" matches the group title alone, so that group is kept with both its children and
        // the other group is dropped.
        adapter.filter("locali");
        assertEquals(Collections.singletonList("Enti Locali"), groups);
        assertEquals("whole group by its title", 2, adapter.getChildrenCount(0));
        adapter.filter("nessuno");
        assertEquals(0, adapter.getGroupCount());
        // An empty query restores every group in its first order, with ids paired again: group 0,
        // child 1 is VFP.
        adapter.filter("");
        assertEquals(2, adapter.getGroupCount());
        assertEquals("VFP", adapter.getChildTag(0, 1));
    }
}
