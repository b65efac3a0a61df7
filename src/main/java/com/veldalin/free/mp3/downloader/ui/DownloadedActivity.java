/*
 * Hosts DownloadedFragment as the whole screen. It adds the fragment only on a first start,
 * because the fragment manager restores it after recreation.
 */
package com.veldalin.free.mp3.downloader.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DownloadedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownloadedFragment()).commit();
        }
    }
}
