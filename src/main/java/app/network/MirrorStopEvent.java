package app.network;

/**
 * Posted when the paired sender asks over HTTP (POST /stop) to end the mirror on this receiver.
 */
public class MirrorStopEvent {
}
