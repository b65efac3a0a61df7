/*
 * Keeps the rate prompt's state in the private score preferences, read and written through the
 * application context.
 */
package com.veldalin.free.mp3.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldalin.free.mp3.downloader.MyAppliaction;

public class Preferences {

    private static SharedPreferences get() {
        return MyAppliaction.CONTEXT.getSharedPreferences("score", Context.MODE_PRIVATE);
    }

    /**
     * 1 once the user went to rate the app, else 0.
     */
    public static int getScoreStatus() {
        return get().getInt("score_status", 0);
    }

    /**
     * Writes 1 with apply, which saves to disk in the background.
     */
    public static void setScoreStatus() {
        get().edit().putInt("score_status", 1).apply();
    }
}
