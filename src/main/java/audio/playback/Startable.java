/*
 * Start and stop hooks that RawAudioPlayer calls on its speed listener.
 */
package audio.playback;

public interface Startable {
    public void start();
    public void stop();
}
