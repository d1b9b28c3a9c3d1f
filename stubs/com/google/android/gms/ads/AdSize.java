/*
 * Stand-in for Google Mobile Ads, which is not served here: only the members this app calls.
 * No ad is ever shown, so the size is not kept.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** As wide as the ad's container. */
    public static final int FULL_WIDTH = -1;

    public AdSize(int width, int height) {
    }
}
