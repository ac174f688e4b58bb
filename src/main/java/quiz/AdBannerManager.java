/*
 * Builds a banner ad view inside a LinearLayout of the held activity, adds it hidden, and loads an
 * ad with a BannerAdListener attached. setupBanner must run before pause, resume or destroy,
 * because those three forward to adView.
 */
package quiz;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerManager  {
  /**
   * Static, so every instance shares the activity passed to the most recent constructor call.
   */
  private static Activity activity;
  private AdView adView;

  public AdBannerManager(Activity parentActivity) {
    activity = parentActivity;
  }

  public void pause() {
    adView.pause();
  }

  public final void setupBanner(Context context, int adViewId, AdSize adSize, String adUnitId) {
    adView = new AdView(activity);
    adView.setAdUnitId(adUnitId);
    adView.setAdSize(adSize);
    
    adView.setVisibility(View.GONE);
    LinearLayout content = activity.findViewById(adViewId);
    // Clearing the container first means a repeated setupBanner replaces the earlier banner
    // instead of adding a second one.
    content.removeAllViews();
    content.addView(adView);

    AdRequest adRequest = new AdRequest.Builder().build();

    adView.setAdListener(new BannerAdListener(context, adView));
    adView.loadAd(adRequest);
  }

  public void resume() {
    adView.resume();
  }

  public void destroy() {
    adView.destroy();
  }
}
