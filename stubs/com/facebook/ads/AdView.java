/*
 * Stand-in for the ad network's banner view (not the real SDK): it serves no ad, so every load
 * answers through AdListener.onError, posted to the main thread as the network's answer would be.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener listener;

    /**
     * Ignores the placement id and size, which the SDK's AdView uses to request and size its
     * banner.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onError(AdView.this, new AdError("No fill: no ad network here"));
            }
        });
    }

    /** Destroys the view. */
    public void destroy() {
        listener = null;
    }
}
