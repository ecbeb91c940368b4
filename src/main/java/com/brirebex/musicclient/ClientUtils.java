/*
 * Static helpers with no shared state: one turns 16-bit PCM bytes into a 0-to-1 loudness value,
 * one builds a key:value text block describing the device and its rounded last known location, and
 * two read the active network to decide whether recognition can run and which parameter set to
 * use.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class ClientUtils {
  /**
   * Reads little-endian 16-bit samples and maps the variance of their magnitudes onto a log scale.
   */
  protected static double computeEnergyLevel(byte buffer[], int bufferSize) {
    float squareSum = 0.0F;
    float absSum = 0.0F;
    // samples one 16-bit value out of every 8 bytes
    int loopCount = bufferSize >> 3;
    for (int i = 0; i < loopCount; i++) {
      // The low byte is masked to 0..255 so its sign bit does not spill into the high byte; bytes
      // 0x34 then 0x12 give 0x1234.
      short uPcmValue = (short) (((short) (buffer[(i << 3) + 1] << 8)) | (buffer[i << 3] & 255));
      // Branchless absolute value: the shift yields 0 for non-negative and -1 for negative
      // samples, so for -5 the xor gives 4 and subtracting -1 gives 5.
      int absPcmValue = uPcmValue >> 15 ^ uPcmValue;
      absPcmValue -= uPcmValue >> 15;
      squareSum += absPcmValue * absPcmValue;
      absSum += absPcmValue;
    }

    // Under 8 bytes loopCount is 0 and these divisions yield NaN, which reaches the result.
    float mean = absSum / (float) loopCount;
    float variance = squareSum / (float) loopCount - mean * mean;

    // The log is capped at 8 and divided by 8, giving 0..1; a variance of 9999 gives log10(10000)
    // = 4 and a result of 0.5.
    return Math.min(Math.log10(variance + 1.0F), 8) / 8.0D;
  }

  protected static String buildClientInfo(Context context) {
    StringBuilder sb = new StringBuilder();
    sb.append("uuid").append(":");
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    sb.append(tm.getDeviceId()).append("\r\n");
    sb.append("version").append(":");
    sb.append(getAppVersionName(context)).append("\r\n");
    sb.append("phone_type").append(":");
    sb.append(Build.MODEL.replaceAll(" ", "_")).append("\r\n");

    // Stays -1,-1 when no enabled provider matches the criteria or the provider has no last fix.
    String latlng = "-1,-1";
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    Criteria criteria = new Criteria();
    criteria.setAccuracy(Criteria.ACCURACY_FINE);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    criteria.setCostAllowed(false);
    criteria.setPowerRequirement(Criteria.POWER_LOW);
    String provider = lm.getBestProvider(criteria, true);
    if (provider != null) {
      Location location = lm.getLastKnownLocation(provider);
      if (location != null) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Both coordinates are rounded to two decimals, so 37.7749 becomes 37.77.
        latlng = roundToCents(lat) + "," + roundToCents(lng);
      }
    }

    sb.append("latlng").append(":");
    sb.append(latlng).append("\r\n");

    String str = sb.toString();
    Log.e("option",str);
    return str;
  }

  private static String getAppVersionName(Context context) {
    String versionName = "";
    PackageManager manager = context.getPackageManager();
    PackageInfo info;
    try {
      info = manager.getPackageInfo(context.getPackageName(), 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return versionName;
  }

  private static double roundToCents(double number) {
    return Math.round(number * 100.0D) / 100.0D;
  }

  protected static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();

    return info != null && info.isAvailable();
  }

  /**
   * Returns 0 for Wi-Fi and also when there is no active network, 1 for GPRS, EDGE or CDMA
   * subtypes and 2 for anything else.
   */
  protected static int getNetworkType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    int networkType = 0;
    if (info != null) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI)
        networkType = 0; // wifi
      else if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
          || info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
          || info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA) {
        networkType = 1; // slow mobile (gprs, edge, cdma)
      } else
        networkType = 2; // other mobile
    }

    return networkType;
  }
}
