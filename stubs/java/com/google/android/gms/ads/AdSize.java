// Stand-in for the Google Mobile Ads library (not the real one): the size of a banner.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
