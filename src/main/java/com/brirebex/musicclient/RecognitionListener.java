/*
 * Callbacks a RecognitionThread makes from its worker thread during recognition.
 */
package com.brirebex.musicclient;

public interface RecognitionListener {
  void onError(int error, String des);

  void onResult(DoresoMusicTrack[] tracks);

  void onVolume(double vol);

  void onRecordingEnd();
}
