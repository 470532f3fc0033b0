package encoder;

/**
 * Told when audio capture becomes possible or impossible.
 */
public interface CaptureEventListener {
    void onAudioCaptureStateChanged(boolean status);
}
