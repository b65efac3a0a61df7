/*
 * Stand-in for the Bmob backend SDK's download listener: the saved path on success, else the error.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class DownloadFileListener {

    public abstract void done(String savePath, BmobException e);

    public abstract void onProgress(Integer value, long total);
}
