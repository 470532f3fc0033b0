package app.rawaudio;

import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import stream.MirrorFrame;

/**
 * just dispatch raw data
 * <p>
 * 1)unregister from MirrorService when you don't need it
 * 2)start has no implementation, stop unregisters
 */
public class AudioPassthrough implements MirrorService.DataListener, Startable {

    /**
     * Registers immediately; frames flow until stop or unregister.
     */
    public AudioPassthrough() {

        MirrorManager.getInstance().getService().addDataListener(this);
    }

    @Override
    public void onData(MirrorFrame frame) {
        // Empty frames are dropped; the frame's own array is passed on as is.
        if (frame != null && frame.data.length > 0)
            RawDataDispatcher.getInstance().dispatchFrame(frame.data);
    }

    /**
     * if you don't need raw data, please unregister
     */
    public void unregister() {

        MirrorManager.getInstance().getService().removeDataListener(this);
    }

    /**
     * Does nothing, so after stop the instance no longer receives data.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

        unregister();
    }
}
