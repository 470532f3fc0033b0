/*
 * Contract shared by both decoders: start decoding FrameSource frames onto a surface, stop, and
 * set a stopped flag.
 */
package mirror.render;

import android.view.Surface;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.MirrorInfoEntity;

public interface Renderer {

    void start(View view, Surface surface, MirrorInfoEntity mirrorInfoEntity, FrameSource frameSource);

    void stop();

    void setStopped(boolean stopped);
}
