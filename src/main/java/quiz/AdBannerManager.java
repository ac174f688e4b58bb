package quiz;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

public class AdBannerManager  {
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
    
    final BaseAdView bannerView = adView;
    bannerView.setVisibility(View.GONE);
    LinearLayout content = activity.findViewById(adViewId);
    content.removeAllViews();
    content.addView(bannerView);

    AdRequest adRequest = new AdRequest.Builder().build();

    bannerView.setAdListener(new BannerAdListener(context, bannerView));
    adView.loadAd(adRequest);
  }

  public void resume() {
    adView.resume();
  }

  public void destroy() {
    adView.destroy();
  }
}
