/*
 * Keeps one AudioPlayer, created when the class loads, whose constructor builds a streaming
 * AudioTrack on the music stream at 44100 Hz; getInstance returns that same object.
 */
package mirror.render;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
    private static AudioPlayer instance = new AudioPlayer();
    private AudioTrack track;
    private int bufferSize;
    private LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private AtomicBoolean running = new AtomicBoolean(false);

    private AudioPlayer() {
        this.initTrack();
    }
    public static AudioPlayer getInstance() {
        return AudioPlayer.instance;
    }


    public void initTrack() {
        try {
            // The rate, channel and encoding values are passed unchanged to the constructor below,
            // so the track's buffer is the minimum the platform reports for that format.
            this.bufferSize = AudioTrack.getMinBufferSize(44100, 4, 2);
            this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, 4, 2, bufferSize, AudioTrack.MODE_STREAM);

            track.setVolume(1);
        } catch (Exception ex) {
            // A failure is only printed; if the constructor throws, track keeps its earlier value.
            ex.printStackTrace();
        }

    }


}
