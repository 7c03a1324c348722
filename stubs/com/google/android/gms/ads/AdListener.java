// Ad service stand-in (no ad server here): the listener that InterstitialAd would call.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdLoaded is here. The real AdListener also has onAdClosed, onAdFailedToLoad and
     * onAdOpened.
     */
    public void onAdLoaded() {
    }
}
