/*
 * Front end for callers: the constructor fills the shared device description once per process,
 * start submits a RecognitionThread to an executor, and stop or cancel2 act on that thread
 * according to state, then return to idle.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.Future;

public final class MusicRecognizer {
  private QueryTask queryTask;
  private RecognitionTask recognitionTask;
  private int state;
  /**
   * Passed as each thread's recording limit; zero means recording runs until stopped.
   */
  private long durationSeconds;
  private RecognitionListener listener;
  private RecognitionThread recordingThread;
  private Future<?> future;
  private Context context;
  private String appId;

  public MusicRecognizer(Context context, String appId) {
    this.context = context;
    this.appId = appId;

    if (TextUtils.isEmpty(AppConfig.deviceInfo)) {
      AppConfig.deviceInfo = ClientUtils.buildClientInfo(context);
    }
  }

  public void start() {
    if (state == 0) {
      state = 1;
      if (recordingThread != null) {
        recordingThread = null;
        // Passing false means an already running old thread is not interrupted.
        future.cancel(false);
      }
      // The listener is captured here, so a later setListener does not reach a thread already
      // started.
      recordingThread = new RecognitionThread(context, appId, durationSeconds, listener);
      future = ExecutorHolder.getInstance().getExecutor().submit(recordingThread);
    }
  }

  public void setListener(RecognitionListener l) {
    this.listener = l;
  }

  public void stop() {
    if (state == 1) {
      if (recordingThread != null) {
        recordingThread.requestStop();
      }
    } else if (state == 2) {
      if (queryTask != null) {
        queryTask.requestStop();
      }
    } else if (state == 3 && recognitionTask != null) {
      recognitionTask.requestStop();
    }
    state = 0;
  }

  /**
   * Unlike stop, the thread then skips fetching a result and drops its listener.
   */
  public void cancel2() {
    if (state == 1) {
      if (recordingThread != null) {
        recordingThread.getClient().cancel();
        recordingThread.cancel();
      }
    } else if (state == 2) {
      if (queryTask != null) {
        queryTask.cancel();
      }
    } else if (state == 3 && recognitionTask != null) {
      recognitionTask.getClient().cancel();
      recognitionTask.cancel();
    }
    state = 0;
  }


}
