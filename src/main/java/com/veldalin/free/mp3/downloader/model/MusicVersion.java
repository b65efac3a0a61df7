/*
 * Holds one update record read through the Bmob library. The class declares only getters, so its
 * fields take their values from the row that Bmob reads into the object.
 */
package com.veldalin.free.mp3.downloader.model;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

/**
 * A row of the backend's MusicVersion table: the newest version of the app named by pageName.
 */
public class MusicVersion extends BmobObject {

    private String pageName;
    private int version_code;
    private String version_desc;
    private boolean is_force;
    private String newPageName;
    private String apk_download_url;
    /**
     * The apk itself as a Bmob file, kept beside the plain download address in apk_download_url.
     */
    private BmobFile apk;

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_desc() {
        return version_desc;
    }

    /**
     * QZ_UpdateDialog takes a flag like this one to stop its dialog being cancelled.
     */
    public boolean is_force() {
        return is_force;
    }

    public String getNewPageName() {
        return newPageName;
    }

    public String getApk_download_url() {
        return apk_download_url;
    }

    public BmobFile getApk() {
        return apk;
    }
}
