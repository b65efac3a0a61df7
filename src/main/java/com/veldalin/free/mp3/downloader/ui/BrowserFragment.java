/*
 * Shows a web page in a tab and turns the downloads it offers into files. The WebView runs scripts
 * and keeps links inside itself. Each download goes through NetClient.downloadFile into the MP3
 * folder. Progress is reported in toasts, and a finished file sends the intent.refresh_web
 * broadcast, which DownloadedTest shows the downloaded list reacting to.
 */
package com.veldalin.free.mp3.downloader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.veldalin.free.mp3.downloader.MyAppliaction;
import com.veldalin.free.mp3.downloader.net.NetCallback;
import com.veldalin.free.mp3.downloader.net.NetClient;
import com.veldalin.free.mp3.downloader.utils.FileUtils;

import java.io.File;

/**
 * The Mp3Juices tab: the web page, with its downloads saved in the MP3 folder.
 */
public class BrowserFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load in this view instead of being handed to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Toasts use the application context, so they can still show after the fragment
                // has gone away during a long download.
                Toast.makeText(MyAppliaction.CONTEXT, "Start the download...", Toast.LENGTH_LONG).show();
                // URLUtil.guessFileName prefers the name in Content-Disposition, falls back to the
                // address, and adjusts the extension from the MIME type.
                NetClient.downloadFile(url, FileUtils.getMP3Dir(), URLUtil.guessFileName(url, contentDisposition, mimetype), new NetCallback<File>() {
                    @Override
                    public void onSuccess(File data) {
                        Toast.makeText(MyAppliaction.CONTEXT, "The download is complete", Toast.LENGTH_LONG).show();
                        MyAppliaction.CONTEXT.sendBroadcast(new Intent("intent.refresh_web"));
                    }

                    @Override
                    public void onFail(Exception e) {
                        Toast.makeText(MyAppliaction.CONTEXT, "Download failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        webView.loadUrl("https://my-free-mp3s.com/mp3juices");
        return webView;
    }
}
