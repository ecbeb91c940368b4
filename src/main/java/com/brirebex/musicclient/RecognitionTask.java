package com.brirebex.musicclient;

import com.brirebex.musicclient.nativemethod.NativeMusichunterClient;

/**
 * The recognition step of a recognition (MusicRecognizer state 3), on its own native client.
 */
public final class RecognitionTask {
  private boolean stopRequested;
  private boolean cancelled;
  private NativeMusichunterClient client = new NativeMusichunterClient();

  protected void requestStop() {
    stopRequested = true;
  }

  protected void cancel() {
    cancelled = true;
  }

  protected NativeMusichunterClient getClient() {
    return client;
  }
}
