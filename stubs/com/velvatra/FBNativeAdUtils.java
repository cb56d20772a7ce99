/*
 * Stand-in for the helper that loaded a Facebook Audience Network native ad: no ad network is used,
 * the call only logs the placement.
 */
package com.velvatra;

import android.content.Context;
import android.util.Log;

public class FBNativeAdUtils {

    public static void loadFBNativeAd(Context context, String placementId) {
        Log.d("FBNativeAdUtils", "no ad network: placement " + placementId + " stays empty");
    }
}
