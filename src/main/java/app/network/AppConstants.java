/*
 * Shared static settings: two URL templates with seven bracketed placeholders, a version string, a
 * default port and a size cap.
 */
package app.network;

public abstract class AppConstants {
	public static String urlTemplate ="https://www.cast-app.example?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
	public static String pageUrlTemplate ="https://cast-app.example/p.html?1=[ip]&2=[ssid]&3=[port]&4=[selfVersion]&5=[deviceName]&6=[targetVersion]&7=[deviceType]";
	public static String version="3.0.6.0";
	public static int defaultPort=10000;
	/**
	 * Equals 10,485,760.
	 */
	public static int maxFileSize =10*1024*1024;
}
