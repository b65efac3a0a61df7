/*
 * Stand-in for the okhttputils library, which no registry here serves: a small request builder
 * over okhttp3. It sends the request for real (GET parameters in the query, POST parameters as a
 * form), parses the answer off the main thread and calls back on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    /**
     * When this system property holds a server address (http://host:port), every request goes
     * there instead, with the original host as the first part of the path.
     */
    public static final String SERVER_PROPERTY = "mp3.server";

    private static final OkHttpClient client = new OkHttpClient();

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class RequestBuilder {
        private final boolean post;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Headers.Builder headers = new Headers.Builder();

        RequestBuilder(boolean post) {
            this.post = post;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder addHeader(String key, String value) {
            headers.add(key, value);
            return this;
        }

        public RequestBuilder build() {
            return this;
        }

        public <T> void execute(final Callback<T> callback) {
            String server = System.getProperty(SERVER_PROPERTY);
            String target = server == null || server.isEmpty() ? url : url.replaceFirst("^https?://", server + "/");
            HttpUrl.Builder httpUrl = HttpUrl.get(target).newBuilder();
            Request.Builder request = new Request.Builder().headers(headers.build());
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
                request.post(form.build());
            } else {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    httpUrl.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            // okhttputils calls the callback's onBefore before sending the request; this stub
            // never calls onBefore.
            client.newCall(request.url(httpUrl.build()).build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(call, e);
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                        }
                        final T result = callback.parseNetworkResponse(response, 0);
                        runOnMain(() -> {
                            callback.onResponse(result, 0);
                            callback.onAfter(0);
                        });
                    } catch (Exception e) {
                        fail(call, e);
                    } finally {
                        response.close();
                    }
                }

                private void fail(final Call call, final Exception e) {
                    runOnMain(() -> {
                        callback.onError(call, e, 0);
                        callback.onAfter(0);
                    });
                }
            });
        }
    }
}
