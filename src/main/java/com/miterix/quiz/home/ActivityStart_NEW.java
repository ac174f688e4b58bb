/*
 * Runs the app's home screen: a toolbar with a navigation drawer, a three-tab pager of contest
 * lists, a banner ad when no license is found, and the work done at start-up. onCreate applies the
 * saved theme, builds the layout, opens the database, attaches the pager to the tabs and calls
 * loadAds, which also builds the drawer. It then compares values stored in the "PREFERENCE" file
 * to decide whether to show the changelog, starts the consent flow and asks for notification
 * permission. onPostCreate opens the Online tab when there are no favorites and runs a one-time
 * background move of downloaded contest databases into internal storage. The settings and account
 * screens are started for a result with codes 123 and 9991, and a return from either recreates the
 * activity.
 */
package com.miterix.quiz.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.ads.AdSize;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.miterix.billing.DonationsActivity;
import com.miterix.quiz.Feedbackform;
import com.miterix.quiz.account.AccountActivity;
import com.miterix.quiz.settings.SettingsActivityNEW;
import com.galnovia.quiz.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.contest.ui.ContestListFragment;
import app.contest.ui.DownloadFragment;
import app.contest.ui.FavoritesFragment;
import app.contest.ui.ProUpgradeFragment;
import app.db.QuizDao;
import app.license.LicenseManager;
import app.license.PlaceholderFragment;
import quiz.AdBannerManager;
import quiz.AppUtils;
import quiz.FavoritesQuery;
import model.ConcorsoSummary;

public class ActivityStart_NEW extends AppCompatActivity {

	/**
	 * Set to this activity at the top of onCreate and used as the context for the database, the
	 * drawer footer, the changelog dialog and the license checks made by the pager adapter, so it
	 * must be assigned before any of them run.
	 */
	private static Context appContext;
	private Drawer navDrawer;

	/**
	 * True for two seconds after a first back press; a second press inside that window finishes
	 * the activity.
	 */
	private boolean exitPending;
	/**
	 * Request code for the notification permission; onRequestPermissionsResult matches against it.
	 */
	final int permissionRequestCode = 112;
	MenuItem accountItem = null;
	private QuizDao databaseHelper;
	private FavoritesQuery favoritesQuery;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private MainPagerAdapter pagerAdapter;
	/**
	 * Set when the search key toggled the search view. onKeyUp resets it on the next key that is
	 * not an unhandled menu key, so the first menu press after a search toggle does not open the
	 * drawer.
	 */
	private boolean menuKeyHandled = false;
	private ConsentInformation consentInfo;
	private AdBannerManager adManager;
	private Toolbar toolbar;
	static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

	private Drawer.OnDrawerItemClickListener navListener = new Drawer.OnDrawerItemClickListener() {

		@Override
		public boolean onItemClick(View view, int position, IDrawerItem item) {
	
			// Cases are item indices, matching the order of R.array.nav_names_pro entries
			// added in setupDrawer, not the source order of the cases. The drawer's own positions
			// also count the account header.
			switch (navDrawer.getDrawerItems().indexOf(item)) {

				case 0:
				openSettings();
				break;

				case 2:
				startActivity(new Intent(getApplicationContext(),DonationsActivity.class));
				break;

				case 1:
				final String appPackageName = getPackageName();
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + appPackageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, 0);
				} else {
                	Toast.makeText(getApplicationContext(),"Impossibile avviare Play Store",Toast.LENGTH_SHORT).show();
                }
				break;

				case 3:
				Intent feedbackIntent = new Intent(getApplicationContext(),Feedbackform.class);
				startActivity(feedbackIntent);
				break;
					
				case 4:
				showChangelog();
				break;
				
				case 5:
				Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
				privacyIntent.setData(Uri.parse("https://www.studyquiz.example/privacy.html"));
				startActivity(privacyIntent);
				break;
				
				}

		// Clears the highlight left by the click, keeping the drawer in the no-selection state it
		// was built with (withSelectedItem(-1)).
		navDrawer.setSelection(-1, false);
		// Not consumed, so the drawer closes.
		return false;
	}
	};

	/**
	 * Copies a file to a specific destination
	 * @param src the file
	 * @param dst the final destination
	 * @throws IOException
	 */
	private static void copyFile(File src, File dst) throws IOException {
		System.out.println("COPY FILE: "+src.getAbsolutePath()+" TO: "+dst.getAbsolutePath());

		// The channels below are opened after this, so a missing destination is created first; its
		// parent folder must already exist.
		if (!dst.exists()){dst.createNewFile();}
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try{
			inChannel = new FileInputStream(src).getChannel();
		outChannel = new FileOutputStream(dst).getChannel();
		// Copies from position 0 for the source's full size in a single transferTo call.
		inChannel.transferTo(0, inChannel.size(), outChannel);
		}finally {
		// Both channels are closed in finally, so they are released on a failed copy too; an
		// exception from the first close skips the second.
		if (inChannel != null){inChannel.close();}
		if (outChannel != null){outChannel.close();}	
		}
	}
	
	/**
	 * Copies the children of sourceLocation into targetLocation, recreating each subfolder with
	 * mkdirs before recursing into it. An empty folder, or a null listing, copies nothing;
	 * existing files of the same name are overwritten by copyFile.
	 */
	private static void copyDirectory(File sourceLocation , File targetLocation) throws IOException
	{
		
		File[] files = sourceLocation.listFiles();
		if (files != null && files.length > 0) {
			for(File source : files)
			{
				if (source.isDirectory()) {
					File dest = new File(targetLocation,source.getName());
					System.out.println("CREATED DIR: "+dest.getAbsolutePath());
					dest.mkdirs();
					copyDirectory(source, dest);

				}
				else
				{
					File dest = new File(targetLocation,source.getName());
					copyFile(source, dest);
				}
		
			}

		}

	}

	/**
	 * Setup navigation drawer list and buttons
	 */
	private void setupDrawer()
	{
		// Drawer header with a background image; the version label is laid over it below.
		AccountHeader header = new AccountHeaderBuilder().withActivity(ActivityStart_NEW.this).withHeaderBackground(R.drawable.header1).build();

        // The header's root is a ConstraintLayout: a full-size FrameLayout over it lets the gravity
        // in FrameLayout.LayoutParams take effect for the version label.
        ViewGroup headerRoot = new FrameLayout(ActivityStart_NEW.this);
        // A 0x0 size with all four edges pinned to the parent means match-constraints, so the
        // overlay fills the whole header.
        ConstraintLayout.LayoutParams overlay = new ConstraintLayout.LayoutParams(0, 0);
        overlay.topToTop = overlay.bottomToBottom = overlay.startToStart = overlay.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        ((ViewGroup) header.getView()).addView(headerRoot, overlay);

        TextView tvVersion = new TextView(ActivityStart_NEW.this);
        tvVersion.setText(AppUtils.getAppVersion(ActivityStart_NEW.this));

        // Places the version label at the bottom-right corner, 10dp from the right edge and 5dp
        // from the bottom.
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT
        );
        params.setMargins(0, 0, (int) AppUtils.dpToPx(ActivityStart_NEW.this,10), (int) AppUtils.dpToPx(ActivityStart_NEW.this, 5));
        tvVersion.setLayoutParams(params);
        tvVersion.setTextAppearance(ActivityStart_NEW.this, android.R.style.TextAppearance_Material_Small);
        tvVersion.setTextSize(12);
        tvVersion.setTextColor(getResources().getColor(R.color.light_gray));
        tvVersion.setShadowLayer(0.6f,1f,1f, getResources().getColor(R.color.dark_gray));
        headerRoot.addView(tvVersion);

        // The sticky footer holds a plain "Privacy Policy" label; no click listener is attached to
        // it here.
        TextView tvPrivacy = new TextView(appContext);
        tvPrivacy.setText("Privacy Policy");

        ViewGroup footerRoot = new FrameLayout(appContext);
        ViewGroup.MarginLayoutParams paramsPrivacy = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM
        );
        paramsPrivacy.setMargins((int) AppUtils.dpToPx(ActivityStart_NEW.this,10), (int) AppUtils.dpToPx(ActivityStart_NEW.this,10), (int) AppUtils.dpToPx(ActivityStart_NEW.this,10), (int) AppUtils.dpToPx(ActivityStart_NEW.this, 5));

        tvPrivacy.setLayoutParams(paramsPrivacy);
		footerRoot.addView(tvPrivacy);

		// Built with the toolbar and a drawer toggle, so the toolbar shows the animated menu icon.
		// Each call replaces navDrawer with a new drawer, which happens whenever loadAds runs.
		navDrawer = new DrawerBuilder()
                .withActivity(ActivityStart_NEW.this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withSelectedItem(-1)
                .withHeaderDivider(false)
                .withAccountHeader(header)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withStickyFooter(footerRoot)
                .withStickyFooterDivider(true)
                .withOnDrawerItemClickListener(navListener)
                .build();


		// Items are added in array order after the build, and navListener's cases depend on
		// exactly this order.
		String[] entries = getResources().getStringArray(R.array.nav_names_pro);
		for (String entry : entries) {
			navDrawer.addItem(new PrimaryDrawerItem().withName(entry));
		}
	}

	
	private void initDatabase()
	{
		// The helper is kept open in a field for the activity's lifetime; onPostCreate opens a
		// second instance for the migration.
		databaseHelper = new QuizDao(appContext);
		databaseHelper.open();
	}

	private static void logConsentError(FormError consentError) {
		// A null error means the form either closed normally or was not needed, so nothing is
		// logged.
		if (consentError != null) {
			Log.w("TAG", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
		}
	}

	private void loadConsentForm() {
			// Shows the consent form only when the consent state says it is required; it is called
			// only after requestConsentInfoUpdate succeeds.
			UserMessagingPlatform.loadAndShowConsentFormIfRequired(
					this,
					// Called when an error has occurred, otherwise null.
					consentError -> {
                        logConsentError(consentError);
                    });


	}



	/**
	 * Failure callback of the consent info update; it logs the error code and message.
	 */
	private static void logConsentFailure(FormError formError) {
		Log.w("TAG", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
	}

	/**
	 * Moves a contest database and its "img" folder from the app-specific external Downloads
	 * folder into internal storage. Each source is deleted only after its copy succeeded; a failed
	 * copy is thrown on, with its source kept.
	 */
	private void copyDownloadedFile(String dbName) throws IOException {
		// Sources live under the app's external files Downloads folder. For a dbName of "q.db"
		// this gives .../files/Download/q.db and the image folder .../files/Download/q.dbimg,
		// copied to filesDir/q.db and filesDir/q.dbimg.
		File src = new File(Environment.getExternalStorageDirectory(), "Android/data/"+ getPackageName() + "/files/" + Environment.DIRECTORY_DOWNLOADS +"/"+ dbName);
		File srcImg = new File(Environment.getExternalStorageDirectory(), "Android/data/"+ getPackageName() + "/files/" + Environment.DIRECTORY_DOWNLOADS +"/"+ dbName+"img");

		File destination = new File(this.getFilesDir().getPath()+File.separator+dbName);

		File destinationImgDir = new File(this.getFilesDir().getPath()+File.separator+dbName+"img");

		// A missing source is skipped, so a rerun after a partly finished migration moves only
		// what is left.
		if (src.exists())
		{
			try {
				copyFile(src, destination);
				src.delete();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		}

		if (srcImg.exists())
		{
			try {
				copyDirectory(srcImg, destinationImgDir);
				// deleteRecursively empties the folder but leaves the folder itself, so the next
				// line removes the now empty folder.
				deleteRecursively(srcImg);
				srcImg.delete();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

		}

	}

	/**
	 * Rebuilds the drawer first, then, when no license is found, replaces any previous banner
	 * manager with a new one placed in R.id.adlayout at standard banner size. It is called from
	 * onCreate and onConfigurationChanged.
	 */
	private void loadAds(){

		setupDrawer();

		if (!LicenseManager.checkLicense(appContext,false))
		{
			// ADS
			if (adManager!=null)
			adManager.destroy();
			adManager = new AdBannerManager(this);
			adManager.setupBanner(getApplicationContext(), R.id.adlayout, AdSize.BANNER,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		}
	}

	/**
	 * Depth-first delete: each subfolder is emptied before it is removed, while the folder passed
	 * in is kept, so callers delete it themselves.
	 */
	public void deleteRecursively(File file){
		for (File child : file.listFiles()) {

			if (child.isDirectory())
				deleteRecursively(child);

			child.delete();
		}

	}


	/**
	 * Shows the welcome and changelog dialog with the version name from the package info. The
	 * licensed text differs from the free text only in its first lines and the donation request.
	 * Opened from drawer item 4 and by onCreate.
	 */
	private void showChangelog()
	{
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}

		AlertDialog dialog = new AlertDialog.Builder(appContext)
				.setNeutralButton(R.string.close, null).create();
		dialog.setTitle(R.string.app_name);
		if (LicenseManager.checkLicense(appContext,false))
		{
			// Html.fromHtml(...).toString() keeps only the text and drops all styling; the
			// paragraph tags become line breaks.
			dialog.setMessage(Html.fromHtml("<html><body><p>  Grazie per aver acquistato StudyQuiz.</p>" +
					"" + "" +
					"" + "" +
					"" + "" +
					"" + "" +
					"<p>  Novità versione "+pinfo.versionName+" Pro :</p>" +
					"--" +
					"<p>Se ti piace questa app, ricorda di votarla su Play Store.</p>" +
					"<p>Per inviare un commento, " +
					"richiedere nuove funzioni o segnalare errori e malfunzionamenti, " +
					"contatta lo sviluppatore a info@studyquiz.example o usando la funzione di invio commenti all'interno dell'app.</p>" +
					"<p>Per maggiori info: www.studyquiz.example<br/>oppure facebook.com/StudyQuizApp</p>" +
					"<p>Buono studio.</p></body></html>").toString());}
		else {
			dialog.setMessage(Html.fromHtml("<html><body><p>  Grazie per aver scaricato StudyQuiz.</p>" +
					"" + "" +
					"" + "" +
					"" + "" +
					"" + "" +
					"<p>  Novità versione "+pinfo.versionName+":</p>" +
					"--" +
					"<p>Se ti piace questa app, ricorda di votarla su Play Store e considera la possibilità di sostenere lo sviluppatore con una piccola donazione.</p>" +
					"<p>Per inviare un commento, " +
					"richiedere nuove funzioni o segnalare errori e malfunzionamenti, " +
					"contatta lo sviluppatore a info@studyquiz.example o usando la funzione di invio commenti all'interno dell'app.</p>" +
					"<p>Per maggiori info: www.studyquiz.example<br/>oppure facebook.com/StudyQuizApp</p>" +
					"<p>Buono studio.</p></body></html>").toString());}
		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.show();
		// The dialog's message view exists only once show() has built it, so the text size is set
		// after showing.
		TextView messageText = dialog.findViewById(android.R.id.message);
		messageText.setTextSize(13);

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
		// Settings
		if (requestCode==123)
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			String stringTheme = sharedPref.getString("theme_color", "dark");

			if (stringTheme.equals("dark"))
				setTheme(R.style.AppTheme);
			else
				setTheme(R.style.AppThemeLight);
			recreate();
		}
		// Account
		if (requestCode==9991)
		{
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(null);
			viewPager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
			recreate();

		}
    }

    @Override
	public void onBackPressed() {

        // Order matters: an open drawer is closed first; only when it is closed do back presses
        // count towards exiting.
        if (navDrawer != null && navDrawer.isDrawerOpen()) {
            navDrawer.closeDrawer();
        } else if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.touchtoexit, Toast.LENGTH_SHORT).show();

            // The handler belongs to the main thread, where back presses arrive, and it clears the
            // flag after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);

        }
	}

	/**
	 * Rebuilds the drawer and the banner for the new configuration through loadAds.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Load ads again
		loadAds();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because initDatabase, setupDrawer and the license checks below all use
		// appContext.
		appContext = this;

		// When an instance ID is obtained, the app subscribes to all its messaging topics; on
		// failure it only logs, and no subscription is made in this run.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Task task){
				if (!task.isSuccessful()) {
					Log.w("FCM", "getInstanceId failed", task.getException());
					return;
				}
				// Get new Instance ID token
				InstanceIdResult token = (InstanceIdResult)task.getResult();
				Log.d("FCM", "Instance ID token received");
				AppUtils.subscribeAllTopics(appContext);
			}
		});

		// Remove previous download
		SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// commit() writes synchronously, so the old download markers are gone before any fragment
		// reads them.
		prefs.edit().remove("isDownloading").commit();
		prefs.edit().remove("imgDownloadReference").commit();

		//set the current theme
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme must be set before setContentView so the layout is inflated with it; "dark" is
		// the default when no choice has been saved.
		String stringTheme = sharedPref.getString("theme_color", "dark");
		if (stringTheme.equals("dark"))
			setTheme(R.style.AppTheme);
		else
			setTheme(R.style.AppThemeLight);

		setContentView(R.layout.activity_start_new);
		toolbar = findViewById(R.id.hometb);

        Window window = getWindow();
        // Translucent status bar
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // With a translucent status bar the content draws under it, so the toolbar is padded at
        // the top by the status bar height to keep its contents below.
        toolbar.setPadding(0, AppUtils.getStatusBarHeight(ActivityStart_NEW.this), 0, 0);
		
		setSupportActionBar(toolbar);

		//Open database
		initDatabase();
		// Favorites queries
		favoritesQuery = new FavoritesQuery(this);

		tabLayout = findViewById(R.id.tabs);

		viewPager = findViewById(R.id.pager1);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// 4dp converted to pixels for the gap between pages; at a density of 2.0 this is 8px.
		int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(space);
		tabLayout.setupWithViewPager(viewPager);

		
		 // Load ADS
        loadAds();

		SharedPreferences prefs1 = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		// "firstrun" is missing on a first install and reads as true; the license check gets true
		// as its second argument only on a first start with a network available.
		boolean firstStart = prefs1.getBoolean("firstrun", true);
		FirebaseCrashlytics.getInstance().setCustomKey("isPro", LicenseManager.checkLicense(appContext,firstStart && isNetworkAvailable()));


        // License state stored by the previous start, compared below with the current check to
        // spot a new purchase.
        boolean pro = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("pro", false);

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
		String lastSavedVersion = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getString("versionname", null);
		// On a first run the stored name is null, so the version counts as changed; stored "1.4"
		// against an installed "1.5" also counts as changed.
		boolean isVersionChanged = !packageInfo.versionName.equals(lastSavedVersion);

		// SAVE THE LATEST VERSIONNAME
		getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("versionname", packageInfo.versionName).commit();

        // SHOW CHANGELOG IF IS PRO AND WASNT PRO BEFORE
		boolean buyFlag=false;
		// True only when the license is valid now but the stored state says it was not at the last
		// start.
		if (LicenseManager.checkLicense(appContext,false) && !pro )
			buyFlag=true;

		// These values are written only after they were read above, so the next start compares
		// against this run.
		getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
		// STORE PRO STATUS
        getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("pro", LicenseManager.checkLicense(appContext,false)).commit();

		// IF FIRST RUN THAN SHOW CHANGELOG
		if (firstStart || isVersionChanged || buyFlag)
			showChangelog();


        // UMP consent
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);

        // Refreshes the consent state; on success the form is loaded and shown if required, and on
        // failure the error is only logged.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                // on Success
                () -> {
                    loadConsentForm();
                },
                // on Failure
                (formError) -> logConsentFailure(formError)
        );


		// On API 33 and later, the permission is requested whenever no rationale is due, which
		// includes the first time; no rationale UI is shown here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (!shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
				// You can directly ask for the permission.
				requestNotificationPermission();
			}

		}

	}

	public void requestNotificationPermission()
	{
		// Any exception from the request is caught and ignored, so start-up continues either way.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ActivityCompat.requestPermissions(ActivityStart_NEW.this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// The first grant result is read but leads to no action.
			case permissionRequestCode: {
				// The result is not acted upon
				if (grantResults.length > 0) {
					int grantResult = grantResults[0];
				}
				return;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start, menu);
		// The account item opens AccountActivity with code 9991, matched in onActivityResult;
		// returning false leaves the click unconsumed.
		accountItem = menu.findItem(R.id.account);
		accountItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivityForResult(new Intent(appContext,AccountActivity.class),9991);
				return false;
			}
		});

		return true;
	}

    @Override
    protected void onDestroy() {
		// The banner manager is destroyed before super.onDestroy, while the activity is still
		// valid.
		if (adManager!=null)
        adManager.destroy();
        super.onDestroy();
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// An unhandled menu key toggles the drawer; any other key, or a menu key right after a
    	// search toggle, clears menuKeyHandled and falls through.
    	if (keyCode == KeyEvent.KEYCODE_MENU && !menuKeyHandled) {
    		if (navDrawer!=null && !navDrawer.isDrawerOpen())
    			navDrawer.openDrawer();
    		else
    			navDrawer.closeDrawer();
    		return true;
    	} else  {
    		menuKeyHandled = false;	
    	}
    	
    	// The search key on the Online tab toggles the search view of its fragment; when that page
    	// is not instantiated the cache returns null and the key goes to super.
    	if(keyCode==KeyEvent.KEYCODE_SEARCH && viewPager.getCurrentItem() == 1)
    	{
			ContestListFragment fragment = (ContestListFragment)pagerAdapter.getCachedFragment(1);
			if (fragment != null)
			{
				fragment.toggleSearchView();
				menuKeyHandled = true;
				return true;
			}

    	}

    	return super.onKeyUp(keyCode, event);
    }

	@Override
	protected void onPause() {
    	if (adManager!=null)
		adManager.pause();

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate, so the pager already has its adapter; with no favorites it moves to
		// the Online tab (index 1) with animation.
		if (FavoritesQuery.getFavorites().size() == 0)
		{
			viewPager.setCurrentItem(1, true);

		}

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The "DBMIGRATION" flag in default preferences gates the one-time move; with no downloads
		// it stays unset and the check repeats on every start.
		if (!defaultSharedPreferences.getBoolean("DBMIGRATION",false))
		{
			QuizDao dbHelper = new QuizDao(this);
			dbHelper.open();
			final ArrayList<ConcorsoSummary> downloads = (ArrayList<ConcorsoSummary>) dbHelper.getDownloadedConcorsi();

			if (downloads.size()>0)
			{

				// Shown as indeterminate with a maximum equal to the number of downloads; the
				// first finished copy makes it determinate, so 3 downloads move the bar 1/3, 2/3,
				// 3/3. The null percent format hides the percentage, and the dialog cannot be
				// cancelled.
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage("Aggiornamento banche dati...");
				progress.setProgressPercentFormat(null);
				progress.setIndeterminate(true);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setMax(downloads.size());
				progress.setCancelable(false);
				progress.show();

				// The copy loop runs on a background thread; the progress updates and the
				// continuations below run on the UI thread.
				Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Void>() {
					@Override
					public Void call() throws IOException {

						for (ConcorsoSummary summary : downloads) {
							copyDownloadedFile(summary.getDbName());
							// call() runs on a pool thread, so each progress step is posted to the
							// UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.setIndeterminate(false);
									progress.incrementProgressBy(1);
								}
							});
						}
						return null;
					}
				})
						// A failed copy stops the loop: the flag stays unset, so the next start
						// tries again with the sources that are left.
						.addOnFailureListener(e -> progress.dismiss())
						.onSuccessTask(new SuccessContinuation<Void, Void>() {
							@Override
							public Task<Void> then(Void input) {

								// The migration flag is set only after the loop returns without
								// throwing, that is after every copy succeeded.
								defaultSharedPreferences.edit().putBoolean("DBMIGRATION",true).apply();
								progress.dismiss();

								return null;

							}
						});

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();


		if (adManager!=null)
		adManager.resume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Check if network is available
	public boolean isNetworkAvailable() {
	    // Returns true when the active network is connected or connecting; with no active network
	    // getActiveNetworkInfo gives null and the result is false.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public void openSettings()
	{
		// Code 123 is matched in onActivityResult to reapply the chosen theme.
		startActivityForResult(new Intent(this, SettingsActivityNEW.class), 123);
	}

	/**
	 * Serves the three tabs. cachedFragments maps positions to their live fragments: it is filled
	 * in instantiateItem and cleared in destroyItem, so getCachedFragment returns null for a page
	 * the state adapter has torn down.
	 */
	public class MainPagerAdapter extends FragmentStatePagerAdapter {

		private final String tabTitles[] = new String[] {"Preferiti", "Online", "Scaricati" };
		SparseArray<Fragment> cachedFragments =  new SparseArray<Fragment>();

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			cachedFragments.remove(position);

			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either a fragment restored from saved state or a new one from getItem,
			// so caching here covers restored fragments that getItem never created.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			cachedFragments.put(position, f);
			return f;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = FavoritesFragment.newInstance(position);
					break;
				case 1:
					fragment = ContestListFragment.newInstance(position);
					break;
				case 2:


					// The license is checked when the fragment is created, so a change in license
					// shows up only after the adapter or activity is rebuilt, as onActivityResult
					// does.
					if (LicenseManager.checkLicense(appContext,false))
						fragment = DownloadFragment.newInstance(position);
					else
						fragment = ProUpgradeFragment.newInstance(position);
					break;
				// Not reached in practice, since getCount limits positions to 0 through 2.
				default:
					fragment = PlaceholderFragment.newInstance(position);
					break;
			}

			return fragment;
		}

		public Fragment getCachedFragment(int position) {
			return cachedFragments.get(position);
		}
	}

}
