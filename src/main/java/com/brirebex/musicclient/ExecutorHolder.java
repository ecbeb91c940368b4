package com.brirebex.musicclient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor that recognition workers run on, one at a time.
 */
public final class ExecutorHolder {
  private static ExecutorHolder instance;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private ExecutorHolder() {
  }

  public static synchronized ExecutorHolder getInstance() {
    if (instance == null) {
      instance = new ExecutorHolder();
    }
    return instance;
  }

  public ExecutorService getExecutor() {
    return executor;
  }
}
