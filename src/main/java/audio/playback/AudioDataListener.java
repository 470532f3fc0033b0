/*
 * Receives audio byte buffers that RawDataDispatcher pushes to each registered listener.
 */
package audio.playback;

public interface AudioDataListener {
    void onAudioData(byte[] data);
}
