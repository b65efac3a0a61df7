/*
 * Stand-in for the Bmob backend SDK, which no registry here serves: keeps the application id that
 * BmobQuery sends to the backend's REST address.
 */
package cn.bmob.v3;

import android.content.Context;

public class Bmob {

    static String applicationId;

    public static void initialize(Context context, String applicationId) {
        Bmob.applicationId = applicationId;
    }
}
