/*
 * Stores the last search keyword in the private search preferences. With nothing stored, it
 * returns an empty string; writes use apply.
 */
package com.veldalin.free.mp3.downloader.utils;

import android.content.Context;

import com.veldalin.free.mp3.downloader.MyAppliaction;

public class PreferencesUtils {

    public static String getSearchKeyword() {
        return MyAppliaction.CONTEXT.getSharedPreferences("search", Context.MODE_PRIVATE).getString("keyword", "");
    }

    public static void setSearchKeyword(String keyword) {
        MyAppliaction.CONTEXT.getSharedPreferences("search", Context.MODE_PRIVATE).edit().putString("keyword", keyword).apply();
    }
}
