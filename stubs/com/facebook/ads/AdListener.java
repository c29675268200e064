/* Stand-in for the ad network's listener (not the real SDK). */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    /** The ad has loaded. */
    void onAdLoaded(Ad ad);

    /** The ad was clicked. */
    void onAdClicked(Ad ad);

    /** The ad was shown. */
    void onLoggingImpression(Ad ad);
}
