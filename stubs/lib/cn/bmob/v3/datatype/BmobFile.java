/*
 * Stand-in for the Bmob backend SDK's file: download saves the bytes at its address into the
 * given file through OkHttpUtils, with progress.
 */
package cn.bmob.v3.datatype;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class BmobFile {

    private final String filename;
    private final String url;

    public BmobFile(String filename, String url) {
        this.filename = filename;
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }

    public void download(File file, final DownloadFileListener listener) {
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(file.getParent(), file.getName()) {
            @Override
            public void inProgress(float progress, long total, int id) {
                listener.onProgress((int) (progress * 100), total);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                listener.done(null, new BmobException(e));
            }

            @Override
            public void onResponse(File response, int id) {
                listener.done(response.getPath(), null);
            }
        });
    }
}
