/* Stand-in for the ad network's ad handle (not the real SDK). */
package com.facebook.ads;

/**
 * Declares nothing in this stub, unlike the SDK's Ad, which declares loadAd and destroy.
 */
public interface Ad {
}
