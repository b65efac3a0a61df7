/*
 * Builds folders under MP3Downloader on external storage, creating them when needed. It also
 * shares a file with other apps through the FileProvider authority.
 */
package com.veldalin.free.mp3.downloader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtils {

    public static final String MAIN_DIR = "/MP3Downloader";

    public static String getMP3Dir() {
        return getDir("MP3");
    }

    public static String getApkDir() {
        return getDir("Apk");
    }

    private static String getDir(String name) {
        // For example, getMP3Dir gives <external root>/MP3Downloader/MP3, which DownloadedTest
        // sees as external/MP3Downloader/MP3 inside content addresses.
        File dir = new File(Environment.getExternalStorageDirectory() + MAIN_DIR, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public static void shareFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, "com.veldalin.free.mp3.downloader.fileProvider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content address without holding any
        // storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }
}
