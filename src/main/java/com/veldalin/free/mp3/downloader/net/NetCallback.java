package com.veldalin.free.mp3.downloader.net;

public abstract class NetCallback<T> {
    /**
     * 请求成功
     *
     * @param data
     */

    public abstract void onSuccess(T data);

    public void onFinish() {
    }

    /**
     * 进度回调
     *
     * @param progress
     */
    public void onProgress(float progress) {

    }

    /**
     * 请求失败
     *
     * @param e
     */
    public abstract void onFail(Exception e);


}
