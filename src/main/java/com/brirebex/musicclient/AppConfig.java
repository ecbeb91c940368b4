/*
 * Holds two process-wide mutable strings that the recognition classes read and fill.
 */
package com.brirebex.musicclient;

public final class AppConfig {
  public static String appId = "";
  public static String deviceInfo = "";
}
