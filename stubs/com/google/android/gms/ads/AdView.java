/*
 * Stand-in for Google Mobile Ads, which is not served here: only the members this app calls.
 * There is no ad network, so every load fails and the view shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** The error code the real library gives when the network can't be reached. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
        }
    }
}
