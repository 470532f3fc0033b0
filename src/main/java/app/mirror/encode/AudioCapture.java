/*
 * Contract for audio sources: start with a projection, an AudioRecord and capture settings, record
 * on request, and notify registered frame listeners.
 */
package app.mirror.encode;

import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.entity.AudioCaptureInfo;

public interface AudioCapture {
	void addListener(AudioFrameListener l);
	
	void removeListener(AudioFrameListener l);

	void start(MediaProjection projection, AudioRecord recordImpl, AudioCaptureInfo audioCaptureInfo);

	void stop();
	
	void startRecording();
}
