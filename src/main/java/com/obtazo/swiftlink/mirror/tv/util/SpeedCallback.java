package com.obtazo.swiftlink.mirror.tv.util;

/**
 * Callback that InternetSpeedMonitor calls with no arguments through notifyListeners.
 */
public interface SpeedCallback {
   void onSpeedUpdate();
}
