package com.fenvolin.star;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
