/*
 * Mutable static settings shared as globals: two share-link templates with bracketed placeholders
 * such as [ip] and [port], a version string, and numeric limits.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class AppConstants {
    public static String wwwShareUrlTemplate = "https://www.screencast.example?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
    public static String shareUrlTemplate = "https://screencast.example/p.html?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
    public static String appVersion = "3.0.6.0";
    public static int maxCount = 10000;
    /**
     * 10 * 1024 * 1024 is 10,485,760 bytes.
     */
    public static int maxFileSize = 10 * 1024 * 1024;
}
