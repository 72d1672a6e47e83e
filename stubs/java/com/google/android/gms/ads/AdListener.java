// Stand-in for the Google Mobile Ads library (not the real one): callbacks for ad events.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
