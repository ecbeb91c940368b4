/*
 * Runs one recognition session on a worker thread: it checks the network, records 8 kHz mono
 * 16-bit audio, reports a loudness value per read, feeds each chunk to a native client configured
 * for the network type, then maps the client's JSON result to a listener result or error code.
 * Other threads end a session through two volatile flags: requestStop ends recording but still
 * fetches a result, while cancel also suppresses it.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brirebex.musicclient.nativemethod.NativeMusichunterClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecognitionThread extends Thread {
  private volatile boolean stopRequested;
  private RecognitionListener listener;
  private Context context;
  private String appId;
  private long bytesRecorded;
  private long maxBytes;
  private File outputFile;
  private volatile boolean cancelled;
  private NativeMusichunterClient client = null;
  /**
   * Element 1 is parsed as a short and element 2 as a byte for client.init; the array used depends
   * on the network type.
   */
  private static final String[] wifiParams = {AppConfig.appId, "80", "10", "0"};
  private static final String[] gprsParams = {AppConfig.appId, "80", "5", "0"};
  private static final String[] threeGParams = {AppConfig.appId, "80", "8", "0"};
  /**
   * Filled by parseErrorCode from the result's error field and passed with each mapped error.
   */
  private String errorMessage = "";

  protected RecognitionThread(Context context, String appId, long maxRecordingTimeSeconds, RecognitionListener l) {
    this.context = context;
    this.appId = appId;
    // 8000 samples of 2 bytes a second. A zero duration gives maxBytes 0, which the read loop
    // treats as no limit.
    this.maxBytes = 16000L * maxRecordingTimeSeconds;
    this.outputFile = null;
    this.listener = l;
    client = new NativeMusichunterClient();
  }

  protected void requestStop() {
    this.stopRequested = true;
  }

  protected void cancel() {
    this.cancelled = true;
    // Dropping the listener means callbacks that check it afterwards are skipped.
    this.listener = null;
  }

  protected NativeMusichunterClient getClient() {
    return client;
  }

  public void run() {
    // Without a network, run reports 4001 and returns before opening the recorder or initialising
    // the client.
    if (!ClientUtils.isNetworkAvailable(context)) {
      if (this.listener != null) {
        this.listener.onError(4001, "NETWORK_UNAVAILABLE");
      }
      return;
    }

    int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
        8000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        minBufferSize);

    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      if (listener != null) {
        listener.onError(4004, "RECORD_INIT_FAIL");
      }
      audioRecord.release();
      return;
    }

    // Writing to outputFile is optional; if it cannot be opened the stream stays null and
    // recording goes on without it.
    FileOutputStream recordingFos = null;
    try {
      if (this.outputFile != null) {
        File parent = this.outputFile.getParentFile();
        if (!parent.exists()) {
          parent.mkdirs();
        }

        recordingFos = new FileOutputStream(this.outputFile);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    int ret = 0;

    switch (ClientUtils.getNetworkType(context)) {
      case 0:
        ret = client.init(appId, "bus.doreso.com", Short.parseShort(wifiParams[1]), Byte.parseByte(wifiParams[2]), AppConfig.deviceInfo);
        break;
      case 1:
        ret = client.init(appId, "bus.doreso.com", Short.parseShort(gprsParams[1]), Byte.parseByte(gprsParams[2]), AppConfig.deviceInfo);
        break;
      case 2:
        ret = client.init(appId, "bus.doreso.com", Short.parseShort(threeGParams[1]), Byte.parseByte(threeGParams[2]), AppConfig.deviceInfo);
        break;
    }

    // If init or start fails, no audio is read and the recorder is released at once, but the
    // client is still stopped, queried and released below.
    if (ret == 0 && client.start() == 0) {
      try {
        byte[] readBuffer = new byte[minBufferSize];
        audioRecord.startRecording();
        while (!stopRequested && !cancelled) {
          // Zero or negative reads are skipped and the loop reads again.
          int len = audioRecord.read(readBuffer, 0, readBuffer.length);
          if (len > 0) {
            // Copied because readBuffer is reused by the next read while buf goes to the file and
            // the native client.
            byte[] buf = new byte[len];
            System.arraycopy(readBuffer, 0, buf, 0, len);
            double volume = ClientUtils.computeEnergyLevel(readBuffer, len);
            if (listener != null) {
              listener.onVolume(volume);
            }
            if (recordingFos != null) {
              try {
                recordingFos.write(buf);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            // Any nonzero status ends recording; the result is still fetched below.
            int recognizeStatus = client.recognize(buf, len);
            if (recognizeStatus == 0) {
              bytesRecorded += len;
              // For a 10-second limit maxBytes is 160000, and the flag is set by the read that
              // takes the total to 160000 or more.
              if (maxBytes != 0 && bytesRecorded >= maxBytes) {
                this.stopRequested = true;
              }
            } else
              break;
          }
        }
        // Not reached if the loop throws.
        if (listener != null) {
          listener.onRecordingEnd();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // The finally block stops the recorder even when the loop throws.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
          audioRecord.stop();
          audioRecord.release();
        }

        if (recordingFos != null) {
          try {
            recordingFos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      audioRecord.release();
    }

    // stop the native client
    client.stop();
    // A cancelled session fetches no result and makes no callback.
    if (!cancelled) {
      // get result
      String jsonStr = client.getResult();
      int errorCode = parseErrorCode(jsonStr);
      if (listener != null) {
        // Server codes map to client errors: 10001 to 4011, 10002 and any unlisted code including
        // -1 to 4012, 10003 to 10006 to 4013, 10007 to 4017, 10008 to 4018; 0 means success.
        switch (errorCode) {
          case 10001:
            listener.onError(4011, errorMessage);
            break;

          case 10002:
            listener.onError(4012, errorMessage);
            break;

          case 10003:
          case 10004:
          case 10005:
          case 10006:
            listener.onError(4013, errorMessage);
            break;

          case 10007:
            listener.onError(4017, errorMessage);
            break;

          case 10008:
            listener.onError(4018, errorMessage);
            break;

          case 0:
            listener.onResult(TrackParser.parseTracks(jsonStr));
            break;
          default:
            listener.onError(4012, errorMessage);
            break;
        }
      }
    }

    client.release();
  }

  /**
   * Reads errorcode from the first object of a JSON array; returns -1 if there is no such object
   * and 0, treated as success, if errorcode is absent or not an integer. An errorcode of 10002
   * with error x yields 10002 and sets errorMessage to x.
   */
  private int parseErrorCode(String jsonStr) {
    int error = -1;
    JSONObject result;
    try {
      JSONArray jsonArr = new JSONArray(jsonStr);
      result = jsonArr.getJSONObject(0);
    } catch (JSONException e) {
      e.printStackTrace();
      return error;
    }

    try {
      error = result.getInt("errorcode");
      errorMessage = "";
      try {
        errorMessage = result.getString("error");
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      error = 0;
    }

    return error;
  }
}
