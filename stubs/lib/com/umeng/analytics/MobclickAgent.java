/*
 * Plain stand-in for Umeng's analytics SDK, which can't run here without its common SDK (no
 * registry here serves it): it sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void init(Context context, String appKey) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
