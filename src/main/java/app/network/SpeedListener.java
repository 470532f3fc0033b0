/*
 * Callback that SpeedMonitor.notifyListeners invokes on each registered listener.
 */
package app.network;

public interface SpeedListener {

    void onSpeedUpdate();
}
