/* Stand-in for the ad network's banner sizes (not the real SDK). */
package com.facebook.ads;

/**
 * Holds no width or height, unlike the SDK's AdSize.
 */
public class AdSize {
    /** The 50dp banner. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
