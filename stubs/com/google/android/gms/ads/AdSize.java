// Stand-in for the ad SDK's banner size: it keeps the width in dp that the app asks for.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * Ignores the context and sets no height, unlike the SDK, which works the height out from the
     * device.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
