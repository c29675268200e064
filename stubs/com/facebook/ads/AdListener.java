/* Stand-in for the ad network's listener (not the real SDK). */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    /** The ad has loaded. */
    void a(Ad ad);

    /** The ad was clicked. */
    void b(Ad ad);

    /** The ad was shown. */
    void c(Ad ad);
}
