/*
 * Runs one render thread per start call that pulls frames from a FrameSource, picks a quarter-turn
 * rotation and a fitted size for each, and draws the bitmap through a Matrix on a black
 * background. The rotation comes from whether frame and view shapes differ, from
 * MirrorActivity.mirrorQuality read as degrees and, for iOS clients, from one byte of the image
 * data. computeScale writes viewWidth and viewHeight, which the loop turns into centred target
 * bounds. The first posted frame of each start is reported once through onFirstFrameShown.
 */
package mirror.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import frame.FrameData;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Decodes each frame's image bytes and draws them onto a SurfaceView from a thread started by
 * start.
 */
public class ImageRenderer implements Renderer {
    /**
     * start replaces this with a fresh flag that its own thread captures, so stop clears only the
     * flag of the most recent start call.
     */
    private AtomicBoolean renderActive;
    /**
     * False until the first frame of the current start call is posted; it makes onFirstFrameShown
     * fire once.
     */
    private boolean drawing;
    /**
     * Pixel size of the current frame on screen after fitting, written by computeScale and centred
     * with calcOffsetX and calcOffsetY.
     */
    private int viewWidth;
    private int viewHeight;
    private Logger logger;
    private LinkedBlockingQueue frameQueue;
    private StringBuffer logBuffer;
    /**
     * Bitmap-to-view ratios from the last computeScale call; the larger one is the divisor that
     * makes the frame fit.
     */
    private float scaleY;
    private float scaleX;
    /**
     * Read on the calling thread in start; iOS clients get the per-frame orientation byte
     * handling.
     */
    ScreenMirrorProto.ClientType clientType;
    boolean stopped;
    /**
     * When true the frame is stretched to the whole surface with a four-corner mapping; otherwise
     * a two-point mapping keeps its aspect ratio inside the fitted bounds.
     */
    boolean usePerspective;

    public ImageRenderer() {
        this.renderActive = new AtomicBoolean(false);
        this.logger = Logger.getLogger("ImageRender");
        this.frameQueue = new LinkedBlockingQueue();
        this.logBuffer = new StringBuffer("");
        this.stopped = false;
        this.usePerspective = false;
    }


    @Override
    public void stop() {
        // The render thread sees the cleared flag only at the top of its loop, so a frame already
        // in progress is still drawn.
        this.renderActive.set(false);
    }

    /**
     * Left margin that centres outWidth inside viewWidth; 1920 and 540 give 690, and an odd
     * difference loses its half pixel to integer division.
     */
    private int calcOffsetX(int viewWidth, int outWidth) {
        return (viewWidth - outWidth) / 2;
    }

    private int calcOffsetY(int viewHeight, int outHeight) {
        return (viewHeight - outHeight) / 2;
    }

    private void logTimer(long startTime, String tag) {
    }

    @Override
    public void setStopped(boolean isStopped) {
        this.stopped = isStopped;
    }
    public void setUsePerspective(boolean newUsePerspective) {
        this.usePerspective = newUsePerspective;
    }


    /**
     * Fits the bitmap inside the view keeping its aspect ratio: each ratio is bitmap size over
     * view size, and dividing both bitmap sides by the larger ratio makes one side match the view.
     * A value of 1 compares like axes; any other value compares against the view turned a quarter
     * turn and stores the results swapped, so viewWidth and viewHeight describe the frame as it
     * appears after rotation. The int casts drop fractions.
     */
    private void computeScale(View view, Bitmap bitMap, int newFixedWidth) {

        if (newFixedWidth == 1) {

            // Example: a 1080x2160 bitmap in a 1920x1080 view gives ratios 2 and 0.5625, so the
            // fitted size is 540x1080.
            this.scaleY = 1.0F * bitMap.getHeight() / view.getHeight();
            this.scaleX = 1.0F * bitMap.getWidth() / view.getWidth();
            this.viewHeight = (int) ((float) bitMap.getHeight() / Math.max(this.scaleY, this.scaleX));
            this.viewWidth = (int) ((float) bitMap.getWidth() / Math.max(this.scaleY, this.scaleX));
        } else {
            // Example: the same 1080x2160 bitmap turned gives ratios 1.125 and 1, so viewWidth is
            // 1920 and viewHeight is 960.
            this.scaleY = 1.0F * bitMap.getHeight() / view.getWidth();
            this.scaleX = 1.0F * bitMap.getWidth() / view.getHeight();
            this.viewWidth = (int) ((float) bitMap.getHeight() / Math.max(this.scaleY,  this.scaleX));
            this.viewHeight = (int) ((float) bitMap.getWidth() / Math.max(this.scaleY,  this.scaleX));
        }

    }

    @Override
    public void start(View view, Surface surface, ScreenMirrorProto.MirrorInfoEntity mirrorInfo, FrameSource frameSource) {
        final SurfaceView surfaceView = (SurfaceView) view;
        // Each call gets a new flag held by its own thread; stop reaches this thread only until
        // another start replaces the field.
        this.renderActive = new AtomicBoolean(true);
        final AtomicBoolean active = this.renderActive;
        this.clientType = MirrorManager.getInstance().getMirrorService().getClientInfo().getType();
        new Rect(0, 0, (int) (mirrorInfo.getScreenWidth() * mirrorInfo.getMirrorSizePercent()),
                (int) (mirrorInfo.getScreenHeight() * mirrorInfo.getMirrorSizePercent()));
        // per rotation: which entry of the target bounds {left, top, right, bottom} holds the anchor x and y
        final int[] xIndexes = new int[]{0, 0, 2, 2};
        final int[] yIndexes = new int[]{1, 3, 3, 1};
        final SurfaceHolder viewHolder = surfaceView.getHolder();
        // Reset so onFirstFrameShown fires once for each start call.
        this.drawing = false;
        (new Thread(new Runnable() {
            public void run() {
                logger.debug("Image render thread start");
                // Each pass draws one frame; an exception inside is printed and the loop goes on
                // to the next frame while the flag stays set.
                while (active.get()) {
                    // Holds the locked canvas until it is posted, so the catch block can release
                    // it after a failure mid-frame.
                    Canvas lockedCanvas = null;
                    try {
                        FrameData frame = frameSource.nextFrame();
                        long begin = System.currentTimeMillis();
                        int frameType = frame.type;
                        byte[] imageData = frame.imageData;
                        // Frame data without image bytes ends the thread, just as stop does.
                        if (imageData == null) {
                            break;
                        }
                        // decodeByteArray returns null for bytes it cannot decode; the next use of
                        // the bitmap then throws and the catch releases any locked canvas.
                        Bitmap currentFrame = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        logTimer(begin, "ImageRender decode time: ");
                        Canvas currentCanvas = lockedCanvas = viewHolder.lockCanvas();
                        // lockCanvas returns null while the surface cannot be drawn on; the
                        // decoded frame is freed and skipped.
                        if (currentCanvas == null) {
                            currentFrame.recycle();
                            System.currentTimeMillis();
                            logTimer(begin, "ImageRender frame show time");
                            continue;
                        }
                        Matrix transformation = new Matrix();
                        int newFixedWidth = 0;
                        // 1 when one of frame and view is portrait and the other landscape,
                        // meaning a quarter turn is needed to fill the view; a square frame or
                        // view gives 0.
                        if (currentFrame.getWidth() < currentFrame.getHeight() && view.getWidth() > view.getHeight() || currentFrame.getWidth() > currentFrame.getHeight() && view.getWidth() < view.getHeight()) {
                            newFixedWidth = 1;
                        }
                        // Number of quarter turns, 0 to 3, that selects the anchor corner through
                        // xIndexes and yIndexes and the destination corners in perspective mode.
                        int rotation;
                        if (clientType == ScreenMirrorProto.ClientType.iOS) {
                            // The byte at index 49, as a signed decimal string, sets a starting
                            // offset: "1" adds 0, "6" adds 1, "3" adds 2 and "8" adds 3 to
                            // newFixedWidth. Any other value leaves rotation at 0 and skips
                            // computeScale, so the sizes from the previous frame are reused.
                            String orientationCode = String.valueOf(frame.imageData[49]);
                            if (orientationCode.equals("3")) {
                                rotation = newFixedWidth + 2;
                                // 90 and -270 add one quarter turn, 180 and -180 two, 270 and -90
                                // three, each modulo 4; 0 and any unlisted value add none.
                                switch (MirrorActivity.mirrorQuality) {
                                    case 0:
                                        break;
                                    case 90:
                                    case -270:
                                        rotation = (rotation + 1) % 4;
                                        break;
                                    case 180:
                                    case -180:
                                        rotation = (rotation + 2) % 4;
                                        break;
                                    case 270:
                                    case -90:
                                        rotation = (rotation + 3) % 4;
                                        break;
                                }
                                // Forces the parity to follow newFixedWidth so a quarter turn is
                                // applied exactly when the shapes differ: an even result with
                                // differing shapes becomes 1, an odd one with matching shapes
                                // becomes 0. Example: code "3", newFixedWidth 0, mirrorQuality 90
                                // gives 2, then 3, then 0.
                                if (rotation % 2 == 0 && newFixedWidth != 0)
                                    rotation = 1;
                                else
                                if (rotation % 2 == 1 && newFixedWidth == 0)
                                    rotation = 0;

                                // Even rotations fit the frame on its own axes; odd ones fit it
                                // turned.
                                if (rotation == 0 || rotation == 2) {
                                    computeScale(surfaceView, currentFrame, 1);
                                } else {
                                    computeScale(surfaceView, currentFrame, 0);
                                }

                            } else if (orientationCode.equals("1")) {
                                rotation = newFixedWidth;
                                switch (MirrorActivity.mirrorQuality) {
                                    case 0:
                                        break;
                                    case 90:
                                    case -270:
                                        rotation = (rotation + 1) % 4;
                                        break;
                                    case 180:
                                    case -180:
                                        rotation = (rotation + 2) % 4;
                                        break;
                                    case 270:
                                    case -90:
                                        rotation = (rotation + 3) % 4;
                                        break;
                                }
                                if (rotation % 2 == 0 && newFixedWidth != 0)
                                    rotation = 1;
                                else
                                if (rotation % 2 == 1 && newFixedWidth == 0)
                                    rotation = 0;

                                if (rotation == 0 || rotation == 2) {
                                    computeScale(surfaceView, currentFrame, 1);
                                } else {
                                    computeScale(surfaceView, currentFrame, 0);
                                }
                            } else if (orientationCode.equals("8")) {
                                // With newFixedWidth 1 and no modulo step this is 4, which the
                                // parity check below turns into 1.
                                rotation = newFixedWidth + 3;
                                switch (MirrorActivity.mirrorQuality) {
                                    case 0:
                                        break;
                                    case 90:
                                    case -270:
                                        rotation = (rotation + 1) % 4;
                                        break;
                                    case 180:
                                    case -180:
                                        rotation = (rotation + 2) % 4;
                                        break;
                                    case 270:
                                    case -90:
                                        rotation = (rotation + 3) % 4;
                                        break;
                                }
                                if (rotation % 2 == 0 && newFixedWidth != 0)
                                    rotation = 1;
                                else
                                if (rotation % 2 == 1 && newFixedWidth == 0)
                                    rotation = 0;

                                if (rotation == 0 || rotation == 2) {
                                    computeScale(surfaceView, currentFrame, 1);
                                } else {
                                    computeScale(surfaceView, currentFrame, 0);
                                }
                            } else if (orientationCode.equals("6")) {
                                rotation = newFixedWidth + 1;
                                switch (MirrorActivity.mirrorQuality) {
                                    case 0:
                                        break;
                                    case 90:
                                    case -270:
                                        rotation = (rotation + 1) % 4;
                                        break;
                                    case 180:
                                    case -180:
                                        rotation = (rotation + 2) % 4;
                                        break;
                                    case 270:
                                    case -90:
                                        rotation = (rotation + 3) % 4;
                                        break;
                                }
                                if (rotation % 2 == 0 && newFixedWidth != 0)
                                    rotation = 1;
                                else
                                if (rotation % 2 == 1 && newFixedWidth == 0)
                                    rotation = 0;

                                if (rotation == 0 || rotation == 2) {
                                    computeScale(surfaceView, currentFrame, 1);
                                } else {
                                    computeScale(surfaceView, currentFrame, 0);
                                }
                            } else {
                                rotation = 0;
                            }
                        } else {
                            // Other clients ignore the image bytes: rotation is the mirrorQuality
                            // quarter turns plus newFixedWidth, modulo 4.
                            int baseRotation = 0;
                            switch (MirrorActivity.mirrorQuality) {
                                case 0:
                                    break;
                                case 90:
                                case -270:
                                    baseRotation = 1;
                                    break;
                                case 180:
                                case -180:
                                    baseRotation = 2;
                                    break;
                                case 270:
                                case -90:
                                    baseRotation = 3;
                                    break;
                            }
                            rotation = (baseRotation + newFixedWidth) % 4;
                            // (rotation + 1) % 2 is 1 for even rotations and 0 for odd ones.
                            // Example: mirrorQuality 270 with differing shapes gives (3 + 1) % 4 =
                            // 0, so an unturned fit.
                            computeScale(surfaceView, currentFrame, (rotation + 1) % 2);
                        }
                        int argb = Color.rgb(0, 0, 0);
                        // Black fills whatever the bitmap does not cover, such as the centring
                        // margins.
                        currentCanvas.drawColor(argb);

                        // Fitted rectangle centred on the surface as {left, top, right, bottom}; a
                        // 1920x1080 surface with a fitted 540x1080 gives {690, 0, 1230, 1080}.
                        int[] bounds = new int[]{
                                calcOffsetX(surfaceView.getWidth(), viewWidth),
                                calcOffsetY(surfaceView.getHeight(), viewHeight),
                                surfaceView.getWidth() - calcOffsetX(surfaceView.getWidth(), viewWidth),
                                surfaceView.getHeight() - calcOffsetY(surfaceView.getHeight(), viewHeight)};

                        if (usePerspective) {

                            // Bitmap corners clockwise from top-left, matched one to one with the
                            // destination corners; this mode fills the whole surface and ignores
                            // bounds and the fitted size.
                            float[] src = new float[]{0, 0, currentFrame.getWidth(), 0, currentFrame.getWidth(), currentFrame.getHeight(), 0, currentFrame.getHeight()};
                            float[] dst = new float[]{0, 0, surfaceView.getWidth(), 0, surfaceView.getWidth(), surfaceView.getHeight(), 0, surfaceView.getHeight()};
                            // Each rotation moves the bitmap's top-left corner to another surface
                            // corner, bottom-left for 1, bottom-right for 2 and top-right for 3,
                            // with the other corners following in order.
                            if (rotation == 1) {
                                dst = new float[]{0, surfaceView.getHeight(), 0, 0, surfaceView.getWidth(), 0, surfaceView.getWidth(), surfaceView.getHeight()};
                            } else if (rotation == 2) {
                                dst = new float[]{surfaceView.getWidth(), surfaceView.getHeight(), 0, surfaceView.getHeight(), 0, 0, surfaceView.getWidth(), 0};
                            } else if (rotation == 3) {
                                dst = new float[]{surfaceView.getWidth(), 0, surfaceView.getWidth(), surfaceView.getHeight(), 0, surfaceView.getHeight(), 0, 0};
                            }
                            transformation.setPolyToPoly(src, 0, dst, 0, 4);
                        } else {
                            int width = currentFrame.getWidth();
                            int height = currentFrame.getHeight();
                            // Two point pairs give translation, rotation and uniform scale: the
                            // bitmap centre goes to the surface centre and its top-left corner to
                            // the chosen bounds corner, keeping the aspect ratio. Example: a
                            // 1080x2160 frame at rotation 0 maps (540, 1080) to (960, 540) and (0,
                            // 0) to (690, 0), a scale of 0.5.
                            float[] vertixes = new float[]{width / 2, height / 2, 0, 0};
                            float[] targets = new float[4];
                            targets[0] = (surfaceView.getWidth() / 2);
                            targets[1] = (surfaceView.getHeight() / 2);
                            targets[2] = (bounds[xIndexes[rotation]]);
                            targets[3] = (bounds[yIndexes[rotation]]);
                            transformation.setPolyToPoly(vertixes, 0, targets, 0, 2);
                        }

                        logTimer(begin, "ImageRender create Bitmap time: ");
                        currentCanvas.drawBitmap(currentFrame, transformation, null);
                        logTimer(begin, "ImageRender draw Bitmap time: ");
                        // Cleared before posting so the catch block cannot post the same canvas a
                        // second time if posting fails.
                        lockedCanvas = null;
                        viewHolder.unlockCanvasAndPost(currentCanvas);
                        if (!drawing) {
                            drawing = true;
                            frameSource.onFirstFrameShown();
                        }
                        // A new bitmap is decoded for every frame, so each one is freed once
                        // drawn.
                        currentFrame.recycle();
                        long end = System.currentTimeMillis();
                        logTimer(begin, "ImageRender frame show time");
                        continue;
                    } catch (Exception err) {
                        err.printStackTrace();
                        // Posts a canvas still locked when the failure happened, so the surface is
                        // not left locked for the next frame.
                        if (lockedCanvas != null) {
                            try {
                                viewHolder.unlockCanvasAndPost(lockedCanvas);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                logger.debug("Image render thread exit");
            }
        })).start();
    }
}
