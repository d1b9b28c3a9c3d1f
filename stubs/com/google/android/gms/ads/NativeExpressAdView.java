/*
 * Stand-in for Google Mobile Ads, which is not served here: only the members this app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
