/*
 * Makes the banner visible once an ad has loaded, so no empty space is shown before then.
 */
package quiz;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.BaseAdView;

/** Shows the banner, which AdBannerManager adds hidden, once an ad has loaded. */
public class BannerAdListener extends AdListener {

    private final BaseAdView bannerView;

    public BannerAdListener(Context context, BaseAdView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onAdLoaded() {
        // Only a successful load changes visibility; if loading fails the banner keeps whatever
        // state it had.
        bannerView.setVisibility(View.VISIBLE);
    }
}
