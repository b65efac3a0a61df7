/*
 * Loads a picture from an address into an ImageView with OkHttpUtils, showing a placeholder first.
 * The view's tag records the last address asked for, so a reply that arrives late for an earlier
 * address is dropped.
 */
package com.veldalin.free.mp3.downloader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.veldalin.free.mp3.downloader.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Response;

public class ImageUtils {

    /**
     * Shows the picture at the address; the placeholder stays when there is none or it fails.
     */
    public static void displayImage(final ImageView imageView, final String url) {
        // The placeholder is set before the empty check, so a recycled view never keeps the
        // previous song's picture.
        imageView.setImageResource(R.mipmap.mp3);
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        OkHttpUtils.get().url(url).build().execute(new Callback<Bitmap>() {
            @Override
            public Bitmap parseNetworkResponse(Response response, int id) throws Exception {
                // decodeStream returns null for bytes that aren't an image, and onResponse skips a
                // null bitmap.
                return BitmapFactory.decodeStream(response.body().byteStream());
            }

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(Bitmap response, int id) {
                // A recycled row may show another song by now.
                if (response != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(response);
                }
            }
        });
    }
}
