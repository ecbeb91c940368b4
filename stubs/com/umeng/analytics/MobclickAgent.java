/*
 * Stand-in for the analytics SDK's MobclickAgent (stubs/): the app reports page visits and asks
 * for online settings; here visits are only counted, and no online setting exists.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private static int sResumed = 0;

    public static void onResume(Context context) {
        sResumed++;
    }

    public static void onPause(Context context) {
        sResumed--;
    }

    public static void updateOnlineConfig(Context context) {
    }
}
