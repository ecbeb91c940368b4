package com.brirebex.musicclient;

/**
 * The query step of a recognition (MusicRecognizer state 2).
 */
public final class QueryTask {
  private boolean stopRequested;
  private boolean cancelled;

  protected void requestStop() {
    stopRequested = true;
  }

  protected void cancel() {
    cancelled = true;
  }
}
