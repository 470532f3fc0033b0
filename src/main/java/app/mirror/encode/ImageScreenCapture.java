/*
 * Mirrors the screen as a stream of JPEG frames. A MediaProjection virtual display renders into an
 * ImageReader. Its listener runs on a dedicated HandlerThread, drops images that arrive faster
 * than the controller frame rate, converts each kept image to a cropped Bitmap and JPEG, and
 * passes it on through notifyFrame. setup must come first and start builds the pipeline. restart
 * and changeSize only release the reader and clear running, so the next start rebuilds the reader
 * and resizes the existing display. stop also releases the display. Every method, and the
 * listener, synchronizes on this instance.
 */
package app.mirror.encode;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageScreenCapture extends BaseScreenCapture {
    private ScreenCaptureInfo captureInfo;
    private HandlerThread handlerThread;
    private MediaProjection projection;
    private int frameIndex = 0;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private long startTime;
    private boolean running = false;
    private long lastFrameTime = 0;

    @SuppressLint("WrongConstant")
    private void setupImageReader() {
        MirrorController controller = MirrorController.getInstance();
        boolean useUdp = controller.isUdpMode();
        // 内置一个image reader
        final long intervalMillis = 1000 / controller.getFrameRate();
        // The index resets with each new reader, so the first frame after every start again gets
        // timestamp 0 and sets a new startTime.
        frameIndex = 0;
        // //RGBA_8888格式是每个像素需要4个字节
        imageReader = ImageReader.newInstance(captureInfo.captureWidth, captureInfo.captureHeight,
                PixelFormat.RGBA_8888, 2);
        handlerThread = new HandlerThread("Image reader");
        handlerThread.start();
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Holding the same lock as start and stop means the reader can't be closed partway
                // through a frame, and the null check skips images that arrive after release.
                synchronized (ImageScreenCapture.this) {
                    if (imageReader != null) {
                        try {
                            // //获取下一个最新的图像,不在重要程度顺序阅读帧可导致丢失VI-你可以acquirelatestimage
                            Image image = imageReader.acquireNextImage();
                            if (image != null) {
                                try {
                                long now = System.currentTimeMillis();
                                // Skipped images are still acquired and closed, which frees reader
                                // buffers. With a 33 ms gap, images at 0, 16 and 33 ms keep only
                                // the first and the last. lastFrameTime starts at 0, so the first
                                // image is always kept.
                                if (now - lastFrameTime >= intervalMillis) {
                                    lastFrameTime = now;
                                    int width = image.getWidth();
                                    int height = image.getHeight();
                                    final Image.Plane[] planes = image.getPlanes();
                                    final ByteBuffer buffer = planes[0].getBuffer();
                                    int pixelStride = planes[0].getPixelStride();
                                    int rowStride = planes[0].getRowStride();
                                    // Rows can be wider than the image. For example, width 1080
                                    // with pixelStride 4 and rowStride 4352 gives 4352 - 4320 = 32
                                    // padding bytes, so the bitmap is made 8 pixels wider and then
                                    // cropped back to 1080.
                                    int rowPadding = rowStride - pixelStride * width;
                                    //创建一个bitmap
                                    Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                    //复制内容
                                    bmp.copyPixelsFromBuffer(buffer);
                                    bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    // Frames are sent as JPEG at quality 30 out of 100.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 30, bos);
                                    long ts = 0;
                                    // The timestamp is in milliseconds since the first kept frame
                                    // of this reader.
                                    if (frameIndex == 0) {
                                        startTime = System.currentTimeMillis();
                                    } else {
                                        ts = System.currentTimeMillis() - startTime;
                                    }
                                    notifyFrame(new MirrorFrameData(ByteBuffer.wrap(bos.toByteArray()), 0x01, frameIndex++, ts, useUdp));
                                }
                                } finally {
                                //必须关闭,否则acquirenextimage()返回空值,和logcat输出“max image达到限制”
                                image.close();
                                }
                            }
                        } catch (Exception e) {
                            // A failure here loses only this frame; the listener stays in place
                            // for the next image.
                            logger.warn("acquireNextImage failed:" + e.getMessage());
                        }
                    }
                }
            }
        }, new Handler(handlerThread.getLooper()));
    }

    private void releaseVirtualDisplay() {
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    private void releaseImageReader() {
        try {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
                // The handler thread is quit only when a reader existed.
                handlerThread.quit();
                handlerThread = null;
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    @Override
    public void changeSize(ScreenCaptureInfo newCaptureInfo) {
        logger.info("changeSize");
        // The reader is torn down and the new size stored only when running, and start must
        // follow to capture at that size. When stopped, newCaptureInfo is discarded.
        synchronized (this) {
            if (running) {
                releaseImageReader();
                this.captureInfo = newCaptureInfo;
                running = false;
            }
        }
    }

    /**
     * A no-op here, because the capture size comes only from captureInfo.
     */
    @Override
    public void setDisplaySize(int screenWidth, int screenHeight) {

    }

    @Override
    public void setup(MediaProjection projection, ScreenCaptureInfo captureInfo) {
        // setup only stores its arguments; nothing is captured until start.
        this.projection = projection;
        this.captureInfo = captureInfo;
    }

    @Override
    public void restart() {
        // Only the reader is released here. The virtual display stays, and start rebuilds the
        // reader.
        logger.info("Restart");
        // 重启时,重新设置image reader
        synchronized (this) {
            if (running) {
                releaseImageReader();
                running = false;
            }
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!running) {
                // The reader is built first so that its surface exists for the display to render
                // into.
                setupImageReader();
                //如果需要时创建显示
                try {
                    logger.info("MirrorService create  VirtualDisplay:");
                    // The first start creates the display; later starts keep it, resize it to the
                    // current captureInfo (which changeSize may have replaced) and switch it to
                    // the new reader's surface.
                    if (null == virtualDisplay) {
                        //创建一个虚拟显示
                        virtualDisplay = this.projection.createVirtualDisplay("screen_mirror",
                                captureInfo.captureWidth, captureInfo.captureHeight,
                                captureInfo.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                imageReader.getSurface(), null, null);
                    } else {
                        //调整大小并切换到新的ImageReader
                        virtualDisplay.resize(captureInfo.captureWidth, captureInfo.captureHeight,
                                captureInfo.dpi);
                        virtualDisplay.setSurface(imageReader.getSurface());
                    }
                } catch (Exception e) {
                    logger.error("MirrorService fail to create or resize VirtualDisplay:" + e);
                    // On failure the new reader is released and running stays false, so a later
                    // start tries again from scratch.
                    releaseImageReader();
                    return;
                }
                running = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (running) {
                releaseImageReader();
                running = false;
            }
            // The display is released even when capture was not running.
            releaseVirtualDisplay();
        }
    }

    @Override
    public MirrorBeginRequestProcessor getCaptureInfo() {
        // A new object is built on each call from the captureInfo given to setup or to the last
        // applied changeSize.
        return new MirrorBeginRequestProcessor(captureInfo.screenWidth, captureInfo.screenHeight,
                captureInfo.capturePercent, captureInfo.isPortrait);
    }
}
