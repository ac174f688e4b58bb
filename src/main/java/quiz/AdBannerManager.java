package quiz;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import j6.g_2;
import j6.h_2;
import j6.j_2;

public class AdBannerManager  {
  private static Activity activity;
  private AdView adView;

  public AdBannerManager(Activity parentActivity) {
    activity = parentActivity;
  }

  public void pause() {
    adView.a();
  }

  public final void setupBanner(Context context, int adViewId, h_2 adSize, String adUnitId) {
    adView = new AdView(activity);
    adView.setAdUnitId(adUnitId);
    adView.setAdSize(adSize);
    
    final j_2 bannerView = adView;
    bannerView.setVisibility(View.GONE);
    LinearLayout content = activity.findViewById(adViewId);
    content.removeAllViews();
    content.addView(bannerView);

    g_2 adRequest = new g_2.a_2().g();

    bannerView.setAdListener(new BannerAdListener(context, bannerView));
    adView.loadAd(adRequest);
  }

  public void resume() {
    adView.c();
  }

  public void destroy() {
    adView.d();
  }
}
