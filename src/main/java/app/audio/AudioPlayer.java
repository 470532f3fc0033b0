/*
 * Holds one process-wide streaming AudioTrack for 44.1 kHz mono 16-bit PCM. The instance is built
 * when the class initialises, through the private constructor, and is reached with getInstance.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer {
    private AudioTrack audioTrack;
    private int bufferSize;
    private LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>();
    private AtomicBoolean playing = new AtomicBoolean(false);
    /**
     * Created eagerly, so the AudioTrack is set up the first time the class is used.
     */
    private static AudioPlayer instance = new AudioPlayer();

    private AudioPlayer() {
        initAudioTrack();

    }

    /**
     * The buffer is the platform minimum for this format. Any exception is printed and swallowed,
     * so audioTrack keeps its previous value, which is null on the first call.
     */
    public void initAudioTrack() {
        int sampleRateInHz = 44100;
        try {

            bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);
            // 音量
            audioTrack.setVolume(1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public static AudioPlayer getInstance() {
        return instance;
    }
}
