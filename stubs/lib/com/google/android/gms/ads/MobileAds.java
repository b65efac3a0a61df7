/*
 * Plain stand-in for Google's ads SDK, which no registry here serves: nothing is shown or sent.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
