package com.elvevik.fenvolin.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elvevik.fenvolin.application.ElveVikApplication;
import com.elvevik.fenvolin.net.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用级工具：上下文、主线程、屏幕、网络、设备信息等
 */
public final class AppUtil {
    public static final String ACTION_EXIT_APP = "com.elvevik.fenvolin.exit_app";

    // 连续按返回键的次数，触摸屏幕时清零
    public static int BACK_COUNT = 0;

    private static Context sAppContext;
    private static Handler sUIHandler = new Handler(Looper.getMainLooper());

    private AppUtil() {
    }

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void runInUIThread(Runnable runnable) {
        sUIHandler.post(runnable);
    }

    public static void postInUIThreadDelay(Runnable runnable, long delay) {
        sUIHandler.postDelayed(runnable, delay);
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return ElveVikApplication.getLocalBroadcastManager();
    }

    public static String getWeek(long timestamp) {
        return new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date(timestamp));
    }

    public static String getTime(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timestamp));
    }

    public static String getDay(long timestamp) {
        return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(timestamp));
    }

    /**
     * 本机的IPv4地址，没有网络时为127.0.0.1
     */
    public static String getHostIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }

    /**
     * 图片转为JPEG后Base64编码
     */
    public static String bitmaptoString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encode(out.toByteArray());
    }

    /**
     * 退出确认框，确认后通知所有界面关闭
     */
    public static void showExitDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_EXIT_APP));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasNetWork(Context context) {
        return HttpUtil.isNetworkAvalid(context);
    }

    public static String getNetWorkType(Context context) {
        return HttpUtil.getNetworkTypeStr();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocalMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 购买页地址：商品地址带上商品ID与请求ID
     */
    public static String createBuyUrl(String itemUrl, String productId, String reqID) {
        if (TextUtils.isEmpty(itemUrl)) {
            return itemUrl;
        }
        Uri.Builder builder = Uri.parse(itemUrl).buildUpon();
        if (!TextUtils.isEmpty(productId)) {
            builder.appendQueryParameter("id", productId);
        }
        if (!TextUtils.isEmpty(reqID)) {
            builder.appendQueryParameter("reqID", reqID);
        }
        return builder.build().toString();
    }

    public static class DensityUtil {
        public static int dip2px(Context context, float dpValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        }
    }
}
