/*
 * Stand-in for the native music recognition client (stubs/): the real one is a device library
 * that streams the recorded audio to a remote recognition service. This one takes the audio,
 * ends recording after three seconds of it, answers an error code when the audio is silent and
 * otherwise answers the tracks named by the system property "musichunter.tracks" (a JSON array of
 * {"name", "artist_name", ...}).
 */
package com.brirebex.musicclient.nativemethod;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeMusichunterClient {
  public static final String TRACKS_PROPERTY = "musichunter.tracks";
  // 8 kHz, 16-bit mono: three seconds of audio
  private static final int ENOUGH_BYTES = 8000 * 2 * 3;
  // loudest sample below this counts as silence
  private static final int SILENCE_LEVEL = 500;
  private static final int ERROR_NO_RESULT = 10002;
  private static final int ERROR_NOT_STARTED = 10001;

  private boolean started;
  private int receivedBytes;
  private int loudest;

  public int init(String appId, String host, short port, byte timeout, String deviceInfo) {
    return 0;
  }

  public int start() {
    started = true;
    receivedBytes = 0;
    loudest = 0;
    return 0;
  }

  /**
   * @return 0 while more audio is wanted, 1 once enough has been heard
   */
  public int recognize(byte[] data, int len) {
    for (int i = 0; i + 1 < len; i += 2) {
      int sample = (short) ((data[i + 1] << 8) | (data[i] & 0xff));
      loudest = Math.max(loudest, Math.abs(sample));
    }
    receivedBytes += len;
    return receivedBytes >= ENOUGH_BYTES ? 1 : 0;
  }

  public int stop() {
    started = false;
    return 0;
  }

  public String getResult() {
    try {
      if (receivedBytes == 0) {
        return error(ERROR_NOT_STARTED, "no audio");
      }
      String tracks = System.getProperty(TRACKS_PROPERTY);
      if (loudest < SILENCE_LEVEL || tracks == null || new JSONArray(tracks).length() == 0) {
        return error(ERROR_NO_RESULT, "no result");
      }
      return new JSONArray(tracks).toString();
    } catch (Exception e) {
      return error(ERROR_NO_RESULT, e.getMessage());
    }
  }

  private static String error(int code, String message) {
    try {
      return new JSONArray().put(new JSONObject().put("errorcode", code).put("error", message)).toString();
    } catch (Exception e) {
      return "";
    }
  }

  public void cancel() {
    started = false;
  }

  public void release() {
    receivedBytes = 0;
  }
}
