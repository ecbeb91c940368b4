/*
 * Stand-in for the update SDK's UmengUpdateAgent (stubs/): the update check always answers that
 * there is no newer version, so no dialog or download follows.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static boolean sUpdateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        sUpdateOnlyWifi = onlyWifi;
    }

    /**
     * 检查更新：没有新版本
     */
    public static void update(Context context) {
    }
}
