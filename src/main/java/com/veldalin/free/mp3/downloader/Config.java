/*
 * Holds public static, non-final settings: service identifiers, ad unit identifiers and an ad
 * count, all of which any code can reassign at runtime.
 */
package com.veldalin.free.mp3.downloader;

public class Config {

    public static String BMOB_ID = "YOUR_BMOB_ID";

    public static String UMENG_KEY = "YOUR_UMENG_KEY";

    public static String ADMOB_ID = "YOUR_ADMOB_APP_ID";

    public static String ADMOB_POPUP_ID = "YOUR_ADMOB_POPUP_UNIT_ID";

    public static int AD_COUNT = 5;


    public static String QQ_GUID = "YOUR_QQ_GUID";

    public static String V_KEY = "";

}
