/*
 * Draws a stream of encoded still images onto a SurfaceView, using one worker thread per start
 * call. The thread takes MirrorFrame objects from the FrameSource and decodes each with
 * BitmapFactory. It then derives a quarter-turn count from the client type, a byte of iOS frame
 * data, any portrait/landscape mismatch between image and view, and MirrorActivity.rotation.
 * computeScale fits the image to the view, and a two-point Matrix rotates and centres it on a
 * black canvas. The loop ends when stop clears the flag captured at start, or when a frame has no
 * data.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorActivity;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

import stream.MirrorFrame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ImageRenderer implements MirrorRenderer {
    private Logger       logger = Logger.getLogger("ImageRender");
    /**
     * Each start replaces this with a new true flag that its thread captures, so stop ends only
     * the thread of the most recent start.
     */
    private AtomicBoolean running   = new AtomicBoolean(false);

    private LinkedBlockingQueue<Pair<Bitmap, Integer>> frameQueue = new LinkedBlockingQueue<>();
    /**
     * Reset by start, so onFirstFrameShown fires once per start, after the first posted frame.
     */
    private boolean firstFrameShown;

    /**
     * Written by computeScale on the render thread. drawWidth and drawHeight are the fitted
     * on-screen size of the image after any quarter turn.
     */
    private float heightScale;
    private float widthScale;
    private int   drawHeight;
    private int   drawWidth;

    private StringBuffer logBuffer = new StringBuffer("");
    /**
     * Looked up once per start. iOS selects the model-byte rotation path, and every other type
     * selects the display-rotation path.
     */
    ScreenMirrorProto.ClientType clientType;

    /**
     * Keeps the aspect ratio by dividing both axes by the larger image/view ratio. With rotation 1
     * the axes are compared directly; with 0 they are crossed for a quarter turn, so drawWidth
     * comes from the image height. Example: a 1080×1920 image in a 1280×720 view gives ratios 2.67
     * and 0.84 with 1, so 405×720; with 0 both ratios are 1.5, so 1280×720.
     */
    private void computeScale(View view, Bitmap bitmap, int rotation) {
        if (rotation == 1) {
            heightScale = bitmap.getHeight() * 1.0f / view.getHeight();
            widthScale = bitmap.getWidth() * 1.0f / view.getWidth();
            drawHeight = (int) (bitmap.getHeight() / Math.max(heightScale, widthScale));
            drawWidth = (int) (bitmap.getWidth() / Math.max(heightScale, widthScale));
        } else {
            heightScale = bitmap.getHeight() * 1.0f / view.getWidth();
            widthScale = bitmap.getWidth() * 1.0f / view.getHeight();
            drawWidth = (int) (bitmap.getHeight() / Math.max(heightScale, widthScale));
            drawHeight = (int) (bitmap.getWidth() / Math.max(heightScale, widthScale));
        }
    }

    /**
     * Integer division puts any odd leftover pixel on the right or bottom. For example, view 1280
     * and image 405 give 437.
     */
    private int centerOffsetX(int viewWidth, int bitmapWidth) {
        return (viewWidth - bitmapWidth) / 2;

    }

    private int centerOffsetY(int viewHeight, int bitmapHeight) {
        return (viewHeight - bitmapHeight) / 2;
    }
    boolean swapped = false;


    private void logTime(long startTime, String src) {
    }

    @Override
    public void setSuppressRestart(boolean swap) {
        swapped = swap;
    }

    @Override
    public void stop() {
        running.set(false);
    }

    @Override
    public void start(View view, Surface surface, ScreenMirrorProto.MirrorInfoEntity info, final FrameSource frameSource) {
        final SurfaceView surfaceView = (SurfaceView) view;
        running = new AtomicBoolean(true);
        final AtomicBoolean alive = running;
        clientType = MirrorManager.getInstance().getService().getClientInfo().getType();
        new Rect(0, 0, (int) (info.getScreenWidth() * info.getMirrorSizePercent()),
                (int) (info.getScreenHeight() * info.getMirrorSizePercent()));
        // For turn counts 0 to 3, these pick the dx entries for the view corner that receives the
        // image's top-left: (left, top), (right, top), (right, bottom), (left, bottom). That is no
        // turn, then 90°, 180° and 270° clockwise.
        final int[] x = new int[]{0, 2, 2, 0};
        final int[] y = new int[]{1, 1, 3, 3};
        final SurfaceHolder holder = surfaceView.getHolder();
        firstFrameShown = false;
        new Thread(new Runnable() {

            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void run() {
                logger.debug("Image render thread start");

                while (alive.get()) {
                    Canvas canvas = null;
                    try {

                        MirrorFrame data = frameSource.takeFrame();
                        // A frame taken after stop() is dropped, so only the latest start draws.
                        if (!alive.get()) {
                            break;
                        }
                        long startTime = System.currentTimeMillis();
                        int changeResulution = data.type;
                        final byte[] frame = data.data;
                        // a frame without data ends rendering
                        if (frame == null) {
                            break;
                        }
                        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                        if (bitmap == null) {
                            continue;
                        }
                        logTime(startTime, "ImageRender decode time: ");
                        // When lockCanvas returns null, the frame is dropped but the bitmap is
                        // still recycled below.
                        canvas = holder.lockCanvas();
                        if (canvas != null) {
                            Matrix m = new Matrix();
                            // Square images or views never count as a mismatch, because both
                            // comparisons are strict.
                            boolean crossValue =  // true when bitmap and view orientations differ
                                    (bitmap.getWidth() <
                                            bitmap.getHeight() && surfaceView.getWidth()
                                            >
                                            surfaceView.getHeight())
                                            ||
                                            (bitmap.getWidth() >
                                                    bitmap.getHeight() && surfaceView.getWidth() < surfaceView.getHeight());
                            int mirrorRotation = 0;
                            // Only the four model values below set mirrorRotation and call
                            // computeScale. Any other value draws with no turn and reuses the draw
                            // size of the last computed frame.
                            if (clientType == ScreenMirrorProto.ClientType.iOS) {
                                // Reads offset 49 of the still-encoded frame as a decimal string.
                                // Values 1 and 3 start at 0 and 2 turns, and 6 and 8 start at 1
                                // and 3. A frame shorter than 50 bytes throws and is caught below.
                                String model = String.valueOf(data.data[49]);
                                if (model.equals("1") || model.equals("3")) {
                                    int iPhone = model.equals("3") ? 2 : 0;
                                    int phonWide = crossValue ? 1 : 0;
                                    mirrorRotation = iPhone + phonWide;
                                    int rotation = MirrorActivity.rotation;
                                    // Degrees add 1, 2 or 3 turns, wrapped mod 4; any other value
                                    // adds nothing.
                                    if (rotation != 0) {
                                        if (rotation == 90 || rotation == -270) {
                                            mirrorRotation++;
                                            mirrorRotation = mirrorRotation % 4;
                                        } else if (rotation == 180 || rotation == -180) {
                                            mirrorRotation += 2;
                                            mirrorRotation = mirrorRotation % 4;
                                        } else if (rotation == 270 || rotation == -90) {
                                            mirrorRotation += 3;
                                            mirrorRotation = mirrorRotation % 4;
                                        }
                                    }
                                    // Parity is forced to match crossValue, so 90/270 display
                                    // rotations collapse to 0 or 1. Example: value 3 with a
                                    // mismatch at 90 gives 2+1+1=4→0, which is even with a
                                    // mismatch, so 1. With no mismatch at 180, 2+2=4→0 draws
                                    // upright; at 0 it keeps 2 and draws turned 180°.
                                    if (mirrorRotation % 2 == 0 && crossValue) {
                                        mirrorRotation = 1;
                                    } else if (mirrorRotation % 2 == 1 && !crossValue) {
                                        mirrorRotation = 0;
                                    }
                                    // Even counts keep the image axes and odd counts swap them.
                                    if (mirrorRotation == 0 || mirrorRotation == 2) {
                                        computeScale(surfaceView, bitmap, 1);
                                    } else {
                                        computeScale(surfaceView, bitmap, 0);
                                    }
                                } else if (model.equals("6") || model.equals("8")) {
                                    int ipad = model.equals("6") ?
                                            1 : 3;
                                    int padWidth = crossValue ? 1 : 0;
                                    mirrorRotation = ipad + padWidth;
                                    int rotation = MirrorActivity.rotation;
                                    if (rotation != 0) {
                                        if (rotation == 90 || rotation == -270) {
                                            mirrorRotation++;
                                            mirrorRotation = mirrorRotation % 4;
                                        } else if (rotation == 180 || rotation == -180) {
                                            mirrorRotation += 2;
                                            mirrorRotation = mirrorRotation % 4;
                                        } else if (rotation == 270 || rotation == -90) {
                                            mirrorRotation += 3;
                                            mirrorRotation = mirrorRotation % 4;
                                        }
                                    }
                                    if (mirrorRotation % 2 == 0 && crossValue) {
                                        mirrorRotation = 1;
                                    } else if (mirrorRotation % 2 == 1 && !crossValue) {
                                        mirrorRotation = 0;
                                    }
                                    if (mirrorRotation == 0 || mirrorRotation == 2) {
                                        computeScale(surfaceView, bitmap, 1);
                                    } else {
                                        computeScale(surfaceView, bitmap, 0);
                                    }
                                }
                            } else {
                                // Example: rotation 90 with a mismatch gives (1+1)%4 = 2, so the
                                // image is drawn turned 180° using computeScale's upright form.
                                int displayRotation = 0;
                                int rotation = MirrorActivity.rotation;
                                if (rotation != 0) {
                                    if (rotation == 90 || rotation == -270) {
                                        displayRotation = 1;
                                    } else if (rotation == 180 || rotation == -180) {
                                        displayRotation = 2;
                                    } else if (rotation == 270 || rotation == -90) {
                                        displayRotation = 3;
                                    }
                                }
                                mirrorRotation = (displayRotation + (crossValue ? 1 : 0)) % 4;

                                // The result is 1 for even counts and 0 for odd ones, the same
                                // rule as the iOS path.
                                computeScale(surfaceView, bitmap, (mirrorRotation + 1) % 2);

                            }
                            // Black fill covers the previous frame and the bars around the fitted
                            // image.
                            canvas.drawColor(Color.rgb(0, 0, 0));
                            // Holds the fitted image's centred rectangle as {left, top, right,
                            // bottom}.
                            int[] dx = new int[]{
                                    centerOffsetX(surfaceView.getWidth(), drawWidth),
                                    centerOffsetY(surfaceView.getHeight(), drawHeight), surfaceView.getWidth() - centerOffsetX(surfaceView.getWidth(), drawWidth),
                                    surfaceView.getHeight() - centerOffsetY(surfaceView.getHeight(), drawHeight)};
                            // Two point pairs fix rotation, uniform scale and translation. The
                            // image centre maps to the view centre, and the image's top-left maps
                            // to the chosen corner. Count 1, for example, sends the top-left to
                            // (right, top) for a 90° clockwise turn.
                            m.setPolyToPoly(new float[]{bitmap.getWidth() / 2, bitmap.getHeight() / 2, 0, 0}, 0,
                                    new float[]{surfaceView.getWidth() / 2, surfaceView.getHeight() / 2,
                                            dx[x[mirrorRotation]], dx[y[mirrorRotation]]}, 0, 2);
                            logTime(startTime, "ImageRender create Bitmap time: ");

                            canvas.drawBitmap(bitmap, m, null);
                            logTime(startTime, "ImageRender draw Bitmap time: ");

                            // Cleared after posting so that the catch block cannot post the canvas
                            // a second time.
                            holder.unlockCanvasAndPost(canvas);
                            canvas = null;
                            if (!firstFrameShown) {
                                firstFrameShown = true;
                                frameSource.onFirstFrameShown();
                            }
                        }
                        bitmap.recycle();
                        long frameShowTime = System.currentTimeMillis();
                        logTime(startTime, "ImageRender frame show time");

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                logger.debug("Image render thread exit");
            }
        }).start();
    }
}
