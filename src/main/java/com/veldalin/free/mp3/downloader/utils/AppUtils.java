package com.veldalin.free.mp3.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class AppUtils {

    /**
     * A JSONP callback name in jQuery's form, new for each request.
     */
    public static String getCallbackJquery() {
        return "jQuery" + (100000000 + new Random().nextInt(900000000)) + "_" + System.currentTimeMillis();
    }

    /**
     * Formats a duration in milliseconds, so no time zone is applied.
     */
    public static String formatTime(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * The short text form of a number in a stream address: base 36.
     */
    public static String encode(int number) {
        return Integer.toString(number, 36);
    }

    /**
     * Opens the store page of the package.
     */
    public static void launchAppDetail(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int getVerisionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
