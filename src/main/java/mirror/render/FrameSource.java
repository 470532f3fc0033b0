/*
 * Supplies a renderer with its config frame and later frames, and receives first-frame notices and
 * frames handed back.
 */
package mirror.render;

import frame.FrameData;

public interface FrameSource {
    FrameData nextConfigFrame();

    void onFirstFrameShown();

    FrameData nextFrame();

    void onFrame(final FrameData frameData);
}
