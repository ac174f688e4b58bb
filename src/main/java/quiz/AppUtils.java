/*
 * Static helpers for version labels, pixel sizes and Firebase Cloud Messaging topic subscriptions.
 * The topic methods read favorites and downloaded contests through QuizDao and keep subscriptions
 * in line with them: subscribeAllTopics subscribes to every stored topic, and
 * unsubscribeTopicIfUnused drops a topic only when no stored entry still uses it. topicFilter does
 * the matching for those counts.
 */
package quiz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.TypedValue;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import app.db.QuizDao;
import app.license.LicenseManager;
import model.ConcorsoSummary;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/** 
 * Gestione appUtils
 * */
public abstract class AppUtils {

  /**
   * Always returns the labelled form, which gets the Pro suffix when the license check passes.
   */
  public static String getAppVersion(Context context) {
    return getVersionName(context, false);
  }

  public static String getVersionName(Context context, boolean nopro) {
    String version_name = null;
    PackageInfo pInfo = null;
    try {
      pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (NameNotFoundException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }
    
    // The license check runs only when nopro is false, so asking for the bare version never calls
    // LicenseManager.
    if(nopro)
      version_name = pInfo.versionName;
    else if(LicenseManager.checkLicense(context, false))
      version_name = "MilitariTest v." + pInfo.versionName + " Pro";
    else
      version_name = "MilitariTest v." + pInfo.versionName;
    return version_name;
  }
  
  /**
   * Converts using the device's display density; for example, 16 dp at density 2.0 gives 32 px.
   */
  public static float dpToPx(final Context context, final float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
  
  public static int getStatusBarHeight(Context context) {
    int result = 0;
    // Looks up the framework's status_bar_height dimension by name; getIdentifier reports 0 when
    // it is missing, and the method then returns 0.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }
  
  static Predicate<ConcorsoSummary> topicFilter(final String topic) {
    return new Predicate<ConcorsoSummary>() {
      public boolean matchesTopic(ConcorsoSummary item) {
        // Exact, case-sensitive comparison of the item's topic with the given one.
        return item.getTopic().equals(topic);
      }

      @Override
      public boolean apply(ConcorsoSummary item) {
        return matchesTopic(item);
      }
    };
  }
  
  public static void subscribeAllTopics(Context context) {
    // A topic found in both lists is simply subscribed twice; each subscribeToTopic call runs
    // asynchronously and is not awaited.
    ArrayList<ConcorsoSummary> favorites = (ArrayList<ConcorsoSummary>) new QuizDao(context).getPreferiti();
    for(int a = 0; a < favorites.size(); a++)
      FirebaseMessaging.getInstance().subscribeToTopic(favorites.get(a).getTopic());
    ArrayList<ConcorsoSummary> downloads = (ArrayList<ConcorsoSummary>) new QuizDao(context).getDownloadedConcorsi();
    for(int a = 0; a < downloads.size(); a++)
      FirebaseMessaging.getInstance().subscribeToTopic(downloads.get(a).getTopic());
  }
  
  public static void subscribeTopic(String topic) {
    FirebaseMessaging.getInstance().subscribeToTopic(topic);
  }
  
  // drops the topic only when neither a favorite nor a download still uses it
  public static void unsubscribeTopicIfUnused(Context context, String topic) {
    QuizDao dao = new QuizDao(context);
    List<ConcorsoSummary> favorites = dao.getPreferiti();
    ArrayList<ConcorsoSummary> downloads = (ArrayList<ConcorsoSummary>) dao.getDownloadedConcorsi();
    // Counts matches in each list; a topic held only as a download gives 0 + 1 = 1 and stays
    // subscribed.
    int favcount = Collections2.filter(favorites, topicFilter(topic)).size();
    int downcount = Collections2.filter(downloads, topicFilter(topic)).size();
    if(favcount + downcount == 0)
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
  }
}
