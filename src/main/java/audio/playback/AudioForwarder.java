/*
 * Passes raw mirror frames straight to the audio dispatcher without decoding them. Building one
 * registers it with the mirror service's frame listeners, so frames flow at once. start does
 * nothing and stop unregisters it. Frames whose data is empty are dropped.
 */
package audio.playback;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import frame.FrameData;

public class AudioForwarder implements  MirrorService.FrameListener, Startable{

    public AudioForwarder(){
        MirrorManager.getInstance().getMirrorService().addFrameListener(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        unregister();
    }

    @Override
    public void onFrame(FrameData frame) {
        if (frame != null){
            if (frame.data.length > 0){
                RawDataDispatcher.getInstance().dispatch(frame.data);
            }
        }
    }

    public void unregister(){
        MirrorManager.getInstance().getMirrorService().removeFrameListener(this);
    }
}
