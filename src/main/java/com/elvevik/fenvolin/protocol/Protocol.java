/*
 * Holds base server URLs and an id string as static fields; request classes build endpoint URLs by
 * appending a path to HOST.
 */
package com.elvevik.fenvolin.protocol;

public class Protocol {
    public static String HOST = "http://api.m.shop.example/";
    public static String ADVERTISE_HOST = "http://api2.m.shop.example/";
    public static String THIRD_PART_LOGIN_HOST = "http://login.shop.example/";
    public static String TTID = "YOUR_TTID";
    public static String STAR_HOST = "http://203.0.113.10/";
}
