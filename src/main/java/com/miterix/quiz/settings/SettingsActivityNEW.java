/*
 * Settings screen built from preference headers, with three tabs: a general tab that shows the
 * chosen theme colour as its summary, a statistics tab that wipes all stored quiz statistics after
 * a confirmation dialog, and a backup tab that saves or restores the quiz database through Google
 * Drive. When the header list is shown, the activity adds a footer button that reports and empties
 * the image cache, using the static size and formatting helpers. The Drive tab chains asynchronous
 * task listeners: sign-in, then either export and upload, or download and import. Two static
 * flags, set just before sign-in, decide which of the two runs once the account is available. The
 * success and failure listeners dismiss the progress dialog and re-enable the disabled
 * preferences.
 */
package com.miterix.quiz.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.galnovia.quiz.R;

import app.db.QuizDao;

import drive.DriveFileInfo;
import drive.DriveServiceHelper;

import driveapi.DriveAccess;
import driveapi.DriveClient;

import com.google.gson.Gson;

import export.ExportListener;

import java.io.File;
import java.util.List;
import java.util.Locale;

import preference.AppCompatPreferenceActivity;

import androidx.appcompat.app.ActionBar;

public class SettingsActivityNEW extends AppCompatPreferenceActivity {

	
	/**
	 * Deletes the contents of dir, depth first; dir itself is kept.
	 */
	public static void deleteRecursively(File dir) {
		for (File child : dir.listFiles()) {
			if (child.isDirectory())
				deleteRecursively(child);
			// Runs after the recursive call, so a subdirectory has already been emptied;
			// File.delete does not remove a directory that still has entries.
			child.delete();
		}
	}

	/**
	 * Sums file lengths in bytes over the whole tree under parentDir. A missing path or a plain
	 * file makes listFiles return null and counts as 0, so an absent img cache reports 0 bytes.
	 */
	public static long getDirectorySize(File parentDir) {
		long size = 0;
		final File[] files = parentDir.listFiles();
		if(files == null)
			return 0;
		for (File file : files) {
			size += file.isDirectory() ? getDirectorySize(file) : file.length();
		}
		return size;
	}

	/**
	 * Formats a byte count with one decimal and a unit prefix, in powers of 1000 when B1000 is
	 * true and 1024 otherwise. Example: 1536 with false gives exp 1 and prefix K, so 1536/1024
	 * becomes "1.5 KB"; anything below the unit, such as 0, comes back as "0 B".
	 */
	public static String formatFileSize(long size,boolean B1000) {
		int unit = B1000 ? 1000 : 1024;
		if (size < unit) return size + " B";
		// The integer part of log base unit is the largest power of unit not above size, e.g.
		// log(1536)/log(1024) is about 1.06, which truncates to 1.
		int exp = (int) ( Math.log(size) / Math.log(unit) );
		// exp is at least 1 here because size reached unit, hence the exp-1 index. Even the
		// largest long gives exp 6, the last letter E.
		String pre = ( B1000 ? "kMGTPE" : "KMGTPE" ).charAt(exp-1)
				+ "";
		return String.format(Locale.getDefault(),"%.1f %sB", size / Math.pow(unit, exp), pre);
	}

	/**
	 * The enabled state relies on formatFileSize returning exactly "0 B" for an empty or missing
	 * cache.
	 */
	public void addClearImageCacheButton(){
		final Button clearButton = new Button(this);
		if(getImageCacheSizeText().equals("0 B"))
			clearButton.setEnabled(false);
		else
			clearButton.setEnabled(true);
		clearButton.setTextAppearance(this, android.R.style.TextAppearance_Small);
		clearButton.setText(String.format("Cancella cache immagini (%s)",getImageCacheSizeText()));
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Empties the img folder but keeps the folder, then recomputes the size so the
				// label and enabled state match what is left on disk.
				deleteRecursively(new File(getCacheDir()+"/img"));
				clearButton.setText(String.format("Cancella cache immagini (%s)",getImageCacheSizeText()));
				Toast.makeText(SettingsActivityNEW.this, "Cache immagini svuotata", Toast.LENGTH_SHORT).show();
				if(getImageCacheSizeText().equals("0 B"))
					clearButton.setEnabled(false);
				else
					clearButton.setEnabled(true);
			}
		});
		// Shows the button below the header list.
		setListFooter(clearButton);
		
	}
	
	/**
	 * Measures the img folder under the app cache directory and formats it in 1024-based units.
	 */
	public String getImageCacheSizeText(){
		long cacheSize = getDirectorySize(new File(getCacheDir()+"/img"));
		return formatFileSize(cacheSize,false);
	}
	
	/**
	 * Only the three tab fragments, or names the superclass accepts, may be opened from a header.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return Prefs1Fragment.class.getName().equals(fragmentName)
				|| Prefs2Fragment.class.getName().equals(fragmentName)
				|| Prefs3Fragment.class.getName().equals(fragmentName)
				|| super.isValidFragment(fragmentName);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onBuildHeaders(List target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * The footer is added only while headers are listed, not when the activity opens straight onto
	 * one tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 ActionBar actionBar = getSupportActionBar();
		    if (actionBar != null) {
		        actionBar.setDisplayHomeAsUpEnabled(true);
		    }
		super.onCreate(savedInstanceState);
		if(hasHeaders())
			addClearImageCacheButton();
	}

	/**
	 * Headers and tab content share one screen only on extra-large screens.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeScreen(this);
	}
	
	private static boolean isXLargeScreen(Context context) {
		// Masks out the size bits of screenLayout and compares them with the extra-large constant.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * General tab: keeps the theme colour summary in step with the stored value, on resume and on
	 * every change.
	 */
	public static class Prefs1Fragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		Context context = null;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context=getActivity();

			// Registered here and unregistered in onDestroy, so change callbacks reach this
			// fragment only while it exists.
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.registerOnSharedPreferenceChangeListener(this);

			// With false, defaults from the XML are written only the first time, so user choices
			// are not overwritten.
			PreferenceManager.setDefaultValues(getActivity(),
					R.xml.pref_general_tab, false);
			addPreferencesFromResource(R.xml.pref_general_tab);
			setHasOptionsMenu(true);
		}

		@Override
		public void onDestroy() {
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			ListPreference themePref = (ListPreference) findPreference("theme_color");
			// The fallback value is the key itself. If the stored value matches no entry,
			// findIndexOfValue returns -1 and the summary is left unchanged.
			int i = themePref.findIndexOfValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("theme_color", "theme_color"));
			if (i >= 0)
				themePref.setSummary("Colore attuale: "+(String) themePref.getEntries()[i]);
			
		}
		
		/**
		 * Ignores every key but theme_color, and returns early if that preference is not on this
		 * screen.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
				String key) {
			Preference pref;
			if (key.equals("theme_color")) {
				pref = findPreference(key);
				if (pref == null)
					return;
				int i = ((ListPreference) pref).findIndexOfValue(sharedPrefs
						.getString(key, key));
				if (i >= 0) {
					pref.setSummary("Colore attuale: "
							+ (String) ((ListPreference) pref).getEntries()[i]);
				}
			}
		}

	}

	/**
	 * Statistics tab: a single preference that clears all statistics through QuizDao after the
	 * user confirms.
	 */
	public static class Prefs2Fragment extends PreferenceFragment  {

		static void clearStatisticsFrom(Prefs2Fragment prefs2Fragment){
			prefs2Fragment.clearStatistics();
		}

		private void clearStatistics() {
			new QuizDao(getActivity()).clearStats();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_stat_tab);
			// The positive button clears and confirms with a toast. The negative button does
			// nothing, so the dialog just closes.
			findPreference("deleteAllStats").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle("Attenzione !!!");
							alert.setIcon(android.R.drawable.ic_dialog_alert);
							alert.setMessage("Attenzione questa operazione cancellerà tutte le statistiche per tutti i concorsi.");
							alert.setPositiveButton("Continua",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											clearStatisticsFrom(Prefs2Fragment.this);
											Toast.makeText(getActivity(),"Statistiche azzerate con successo.", Toast.LENGTH_SHORT).show();
										}
									});
							alert.setNegativeButton("Annulla",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {}
									});
							alert.show();
							return true;

						}
					});
		}
	}

	/**
	 * Backup tab: signs in with Google, then either exports the database and uploads it under a
	 * fixed name, or downloads that file and imports it.
	 */
	public static class Prefs3Fragment extends PreferenceFragment {

		/**
		 * Created anew by each signIn call.
		 */
		private GoogleSignInClient signInClient;
		/**
		 * Stays null until sign-in succeeds. uploadBackupFile returns without action while it is
		 * null.
		 */
		private DriveServiceHelper driveApi;
		/**
		 * The host activity, captured in onCreate; progress dialogs, QuizDao instances and toasts
		 * all use it.
		 */
		private Context context;

		private ProgressDialog progressDialog;
		private DriveClient driveService;
		/**
		 * Static, so they are shared by every instance of this fragment. The click handlers always
		 * set one true and the other false before sign-in, and the sign-in success listener reads
		 * them to choose backup or restore.
		 */
		private static boolean backupMode=false;
		private static boolean restoreMode=false;

		/**
		 * These static helpers forward to the members of the given fragment; the anonymous
		 * listeners below call them with Prefs3Fragment.this.
		 */
		static Context getFragmentContext(Prefs3Fragment prefs3Fragment) {
			return prefs3Fragment.context;
		}

		static DriveServiceHelper getDriveApi(Prefs3Fragment prefs3Fragment) {
			return prefs3Fragment.driveApi;
		}
		static void setDriveApi(Prefs3Fragment prefs3Fragment,DriveServiceHelper driveApi) {
			prefs3Fragment.driveApi=driveApi;
		}

		static void openLocalDatabase(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.openDatabase();
		}

		static void clearLocalStatistics(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.clearStatistics();
		}
		
		static void runBackup(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.backupToDrive();
		}

		static void dismissProgress(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.dismissProgressDialog();
		}

		static void runRestore(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.restoreFromDrive();
		}

		static void uploadFromPath(Prefs3Fragment prefs3Fragment,String path){
			prefs3Fragment.uploadBackupFile(path);
		}

		static void startSignIn(Prefs3Fragment prefs3Fragment){
			prefs3Fragment.signIn();
		}

		static boolean isBackupMode(){
			return backupMode;
		}

		static boolean isRestoreMode(){
			return restoreMode;
		}

		static void setBackupMode(boolean enabled){
			backupMode=enabled;
		}

		static void setRestoreMode(boolean enabled){
			restoreMode=enabled;
		}

		/**
		 * Asks for the Drive scope from DriveAccess plus the account email, on top of the default
		 * sign-in.
		 */
		private GoogleSignInClient getSignInClient() {
			GoogleSignInOptions signInOptions = new GoogleSignInOptions
					.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestScopes(DriveAccess.DRIVE_SCOPE)
					.requestEmail()
					.build();
			return GoogleSignIn.getClient(getActivity(), signInOptions);
		}

		private void openDatabase(){
			final QuizDao quizDao = new QuizDao(context);
			quizDao.open();
		}

		private void clearStatistics(){
			final QuizDao quizDao = new QuizDao(context);
			quizDao.clearStats();
		}

		/**
		 * Shows a progress dialog, then exports the database into the cache directory. On success
		 * the listener uploads the resulting database.db.json; on failure it shows an error and
		 * re-enables both Drive preferences.
		 */
		private void backupToDrive(){
			showProgress("Salvataggio backup...");
			final String folder = context.getCacheDir().getPath();
			final QuizDao quizDao = new QuizDao(context);
			quizDao.exportDatabase(new File(folder), new ExportListener() {
				@Override
				public void onExportFinished(boolean success) {
					if(success)
						uploadFromPath(Prefs3Fragment.this,folder+File.separator+"database.db.json");
					else{
						dismissProgress(Prefs3Fragment.this);
						Toast.makeText(getActivity(), "Si è verificato un errore durante la connessione a Google Drive", Toast.LENGTH_SHORT).show();
						findPreference("backupDrive").setEnabled(true);
						findPreference("restDrive").setEnabled(true);
					}
				}

				@Override
				public Context getContext() {
					return getFragmentContext(Prefs3Fragment.this);
				}
			});
		}

		/**
		 * Dismissal can throw if the window is already gone; the error is logged instead of
		 * propagated.
		 */
		private void dismissProgressDialog(){
			if(progressDialog!=null)
				try{
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				}
				catch (Throwable t){
					Log.w("SettingsDrive","Export callback not attachted anymore...",t);
				}
		}

		/**
		 * Finds the backup by its fixed name and text/plain type, downloads it into the cache
		 * directory, then clears the local statistics and imports the file.
		 */
		private void restoreFromDrive() {
			Log.i("SettingsDrive","BACKKKKKKKKKKKKKKKKKKKK");
			showProgress("Ripristino backup...");
			if(getDriveApi(this)==null)
				return;
			getDriveApi(this)
					.queryFiles("MilitariTest_Backup", "text/plain")
					.addOnSuccessListener(new OnSuccessListener<List<DriveFileInfo>>() {
						@Override
						public void onSuccess(List<DriveFileInfo> driveFiles) {
							Log.d("SettingsDrive", "onSuccess: "+new Gson().toJson(driveFiles));
							String fileId = null;
							// If several files match, the last one in the returned list is used.
							for(int i=0 ;i<driveFiles.size();i++){
								DriveFileInfo driveFile = driveFiles.get(i);
								if(driveFile.getName().equals("MilitariTest_Backup"))
									fileId=driveFile.getId();
							}
							// No matching file: the flow stops here with a message and restore is
							// enabled again.
							if(fileId==null){
								dismissProgress(Prefs3Fragment.this);
								Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Nessun backup trovato",Toast.LENGTH_SHORT).show();
								findPreference("restDrive").setEnabled(true);
								return;
							}

							// Downloads to the same name that export writes, so importDatabase can
							// read it from the cache directory.
							File backupFile = new File(getFragmentContext(Prefs3Fragment.this).getCacheDir(), "database.db.json");
							getDriveApi(Prefs3Fragment.this).downloadFile(backupFile, fileId)
							.addOnSuccessListener(new OnSuccessListener<Void>() {
								@Override
								public void onSuccess(Void aVoid) {
									ExportListener listener = new ExportListener() {
										@Override
										public void onExportFinished(boolean success) {
											dismissProgress(Prefs3Fragment.this);
											if(success)
												Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Ripristino completato",Toast.LENGTH_SHORT).show();
											findPreference("restDrive").setEnabled(true);
										}

										@Override
										public Context getContext() {
											return getFragmentContext(Prefs3Fragment.this);
										}
									};
									// Statistics are cleared and the database opened before
									// import, so the imported data replaces the local statistics.
									clearLocalStatistics(Prefs3Fragment.this);
									openLocalDatabase(Prefs3Fragment.this);
									new QuizDao(getFragmentContext(Prefs3Fragment.this)).importDatabase(getFragmentContext(Prefs3Fragment.this).getCacheDir(),listener);
								}
							}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											e.printStackTrace();
											dismissProgress(Prefs3Fragment.this);
											Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Si è verificato un errore.",Toast.LENGTH_SHORT).show();
											findPreference("restDrive").setEnabled(true);
										}
							});

						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("SettingsDrive", "onFailure: "+e.getMessage());
							Log.e("SettingsDrive", "Unable to create file", e);
							dismissProgress(Prefs3Fragment.this);
							Preference prefRestoreDrive = findPreference("restDrive");
							if(prefRestoreDrive!=null)
								prefRestoreDrive.setEnabled(true);
							Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Si è verificato un errore.",Toast.LENGTH_SHORT).show();
						}
					});
		}

		/**
		 * Removes every file already stored under the backup name, then uploads the freshly
		 * exported file in their place.
		 */
		private void uploadBackupFile(final String backupFilePath) {

			if(getDriveApi(this)==null)
				return;
			getDriveApi(this)
					.queryFiles("MilitariTest_Backup", "text/plain")
					.addOnSuccessListener(new OnSuccessListener<List<DriveFileInfo>>() {
						@Override
						public void onSuccess(List<DriveFileInfo> driveFiles) {
							Log.d("SettingsDrive", "onSuccess: "+new Gson().toJson(driveFiles));
							for(int i=0 ;i<driveFiles.size();i++)
								getDriveApi(Prefs3Fragment.this).deleteFile(driveFiles.get(i).getId());
							// The export is renamed to the fixed backup name, which is the name
							// restoreFromDrive searches for.
							File backupFile = new File(getFragmentContext(Prefs3Fragment.this).getCacheDir().getPath()+File.separator+"MilitariTest_Backup");
							new File(backupFilePath).renameTo(backupFile);
							getDriveApi(Prefs3Fragment.this)
									.uploadFile(
											backupFile,
											"text/plain",
											null
									)
									.addOnSuccessListener(new OnSuccessListener<DriveFileInfo>() {
										@Override
										public void onSuccess(DriveFileInfo driveFile) {
											dismissProgress(Prefs3Fragment.this);
											Preference prefBackupDrive = findPreference("backupDrive");
											if(prefBackupDrive!=null)
												prefBackupDrive.setEnabled(true);
											Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Backup completato con successo",Toast.LENGTH_SHORT).show();
										}
									})
									.addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											Log.e("SettingsDrive", "Unable to create file", e);
											dismissProgress(Prefs3Fragment.this);
											Preference prefBackupDrive = findPreference("backupDrive");
											if(prefBackupDrive!=null)
												prefBackupDrive.setEnabled(true);
											Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Si è verificato un errore",Toast.LENGTH_SHORT).show();
										}
									});
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("SettingsDrive", "onFailure: "+e.getMessage());
							Log.e("SettingsDrive", "Unable to create file", e);
							dismissProgress(Prefs3Fragment.this);
							Preference prefBackupDrive = findPreference("backupDrive");
							if(prefBackupDrive!=null)
								prefBackupDrive.setEnabled(true);
							Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Si è verificato un errore",Toast.LENGTH_SHORT).show();
						}
					});
		}

		/**
		 * Shows a non-cancellable indeterminate dialog that the callbacks close later. If the
		 * window cannot show it, the failure is only logged.
		 */
		private void showProgress(String msg) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			try {
				progressDialog.setMessage(msg);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} catch (Throwable t) {
				Log.i("SettingsDrive", "Where did our window go?" ,t);
			}
		}

		/**
		 * Request code 0 is what onActivityResult checks to recognise this sign-in.
		 */
		private void signIn() {
			Log.i("SettingsDrive","Start sign in");
			signInClient = getSignInClient();
			Intent intent = signInClient.getSignInIntent();
			startActivityForResult(intent, 0);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only RESULT_OK moves on. Any other result re-enables both preferences so the user
			// can try again.
			if(requestCode==0){
				Log.i("SettingsDrive","Sign in request code");
				if (resultCode == Activity.RESULT_OK) {
					// Use the last signed in account here
					Log.i("SettingsDrive","Signed in successfully.");
					driveService = DriveAccess.getClient(context, GoogleSignIn.getLastSignedInAccount(context));
					GoogleSignIn.getSignedInAccountFromIntent(data)
							.addOnSuccessListener(
									new OnSuccessListener<GoogleSignInAccount>() {
										@Override
										public void onSuccess(GoogleSignInAccount googleAccount) {
											Log.d(
													"SettingsDrive",
													"Signed in as " + googleAccount.getEmail());
											// Builds the Drive helper from the signed-in account,
											// then runs backup or restore according to the static
											// flags.
											setDriveApi(Prefs3Fragment.this,new DriveServiceHelper(
													DriveServiceHelper.buildDriveService(
															getFragmentContext(Prefs3Fragment.this),
															googleAccount,
															"appName")));
											if(isBackupMode())
												runBackup(Prefs3Fragment.this);
											if(isRestoreMode())
												runRestore(Prefs3Fragment.this);
											Log.d(
													"SettingsDrive", "handleSignInResult: "+getDriveApi(Prefs3Fragment.this));
										}
									}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											// A failed account lookup re-enables both Drive
											// preferences.
											Log.e("SettingsDrive", "Unable to sign in.", e);
											Toast.makeText(getFragmentContext(Prefs3Fragment.this),"Si è verificato un errore.",Toast.LENGTH_SHORT).show();
											findPreference("backupDrive").setEnabled(true);
											findPreference("restDrive").setEnabled(true);
										}
									});
				} else {
					findPreference("backupDrive").setEnabled(true);
					findPreference("restDrive").setEnabled(true);
				}
			}
		}

		/**
		 * Loads the backup tab and gives both Drive preferences a confirmation dialog before
		 * sign-in starts.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.context = getActivity();
			addPreferencesFromResource(R.xml.pref_backup_tab);

			final Preference prefBackupDrive = findPreference("backupDrive");
			final Preference prefRestoreDrive = findPreference("restDrive");

			prefBackupDrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Creazione backup");
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setMessage("Attenzione, i vecchi backup saranno sovrascritti.");
				alert.setPositiveButton("Continua",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Disabled until a success or failure path re-enables it, which
								// blocks a second run while one is in progress.
								prefBackupDrive.setEnabled(false);
								setBackupMode(true);
								setRestoreMode(false);
								startSignIn(Prefs3Fragment.this);
							}
						});
				alert.setNegativeButton("Annulla",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {}
						});
				alert.show();
				return true;

			}
		});
			
		prefRestoreDrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Ripristrino backup");
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage("Attenzione, le statistiche saranno sovrascritti.");
			alert.setPositiveButton("Continua",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Disabled until the restore flow re-enables it. The flags are set
							// before sign-in because onActivityResult reads them afterwards.
							prefRestoreDrive.setEnabled(false);
							setBackupMode(false);
							setRestoreMode(true);
							startSignIn(Prefs3Fragment.this);
						}
					});
			alert.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
			alert.show();
			return true;

		}
	});
	}
	}

}
