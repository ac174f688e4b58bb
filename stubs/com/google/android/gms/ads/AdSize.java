// Stand-in for AdMob's AdSize: a banner size, holding no dimensions (no ad is shown).
package com.google.android.gms.ads;

public final class AdSize {

    /** The 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
