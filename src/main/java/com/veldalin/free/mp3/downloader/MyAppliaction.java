/*
 * Runs once when the process starts. It stores the application context in CONTEXT for static
 * helpers and initialises the Bmob, Umeng and Mobile Ads libraries with keys from Config.
 */
package com.veldalin.free.mp3.downloader;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.gms.ads.MobileAds;
import com.umeng.analytics.MobclickAgent;

import cn.bmob.v3.Bmob;

public class MyAppliaction extends Application {

    public static Context CONTEXT;

    public static MediaPlayer mPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences, PreferencesUtils and BrowserFragment read this field, and it stays null
        // until onCreate runs.
        CONTEXT = getApplicationContext();
        Bmob.initialize(this, Config.BMOB_ID);
        MobclickAgent.init(this, Config.UMENG_KEY);
        MobileAds.initialize(this, Config.ADMOB_ID);
    }

    /**
     * The player shared by every song page; a new one is made after MainActivity releases it.
     */
    public static MediaPlayer getPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        return mPlayer;
    }
}
