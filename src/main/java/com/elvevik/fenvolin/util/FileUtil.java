/*
 * Keeps small values in one private SharedPreferences file and builds per-install IDs on top of
 * it, plus helpers for an app directory on external storage. Each load, save and clear call opens
 * the same prefs file by name. Saves use commit(), which writes synchronously before returning.
 * The two ID getters share loadOrCreateId, so each key gets one random ID the first time it is
 * asked for, and the stored value is returned after that.
 */
package com.elvevik.fenvolin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

/**
 * 本地存储：键值保存在SharedPreferences中，另有sdcard目录工具
 */
public final class FileUtil {
    public static final String LOG_PATH = "log";

    private static final String PREFS_NAME = "fenvolin";
    private static final String KEY_ANONY = "anony_token";
    private static final String KEY_GUID = "guid";

    private FileUtil() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int loadInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static String loadString(Context context, String key) {
        // Returns null when the key was never saved; loadOrCreateId relies on that null to detect
        // first use.
        return getPrefs(context).getString(key, null);
    }

    public static void saveString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public static void clearValue(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }

    public static String getAnonyousToken(Context context) {
        return loadOrCreateId(context, KEY_ANONY);
    }

    public static String getGUID(Context context) {
        return loadOrCreateId(context, KEY_GUID);
    }

    /**
     * Synchronized on the class, so two threads asking for the same key at once cannot each
     * generate and store a different ID.
     */
    private static synchronized String loadOrCreateId(Context context, String key) {
        String id = loadString(context, key);
        if (id == null) {
            // A UUID string is 36 characters including four hyphens, so removing them leaves 32
            // hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            saveString(context, key, id);
        }
        return id;
    }

    /**
     * sdcard上本应用的目录，没有sdcard时为null
     */
    public static String getSdcardRoot() {
        // Any storage state other than MEDIA_MOUNTED, including read-only mounted, yields null, so
        // callers must null-check before building paths.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // Only builds the path string; the directory is not created here, which is what
        // checkAndMakeDir is for.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "elvevik";
    }

    public static void checkAndMakeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
