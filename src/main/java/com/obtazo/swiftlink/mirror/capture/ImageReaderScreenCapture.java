/*
 * Mirrors the screen by rendering a MediaProjection virtual display into an RGBA ImageReader,
 * turning each accepted image into a JPEG frame and handing it to reportFrame. startCaptureScreen
 * builds a fresh reader and either creates the virtual display or points the existing one at the
 * new reader surface. stopCaptureScreen and changeSize tear the reader down. The reader callback
 * runs on its own handler thread but locks the same instance monitor as start, stop and
 * changeSize, so a frame is never processed while the reader is being replaced. init must run
 * before startCaptureScreen, since both the projection and the capture sizes come from it.
 */
package com.obtazo.swiftlink.mirror.capture;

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
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 利用ImageReader实现的截屏
 */
public class ImageReaderScreenCapture extends BaseScreenCapture {

    /**
     * Capture settings, read again on each start; changeSize replaces them only while capture is
     * running.
     */
    private ScreenCaptureInfo mScreenCaptureInfo;
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    /**
     * Kept when the reader is released, so a restart after changeSize resizes this display instead
     * of creating another; only releaseProjection clears it.
     */
    private VirtualDisplay mVirtualDisplay;
    private HandlerThread mImageReaderThread;

    /**
     * Sequence number of delivered frames, reset to 0 each time initReader builds a reader; index
     * 0 also marks the frame whose time becomes the timestamp origin.
     */
    private int mFrameIndex = 0;
    private boolean mStarted = false;

    /**
     * Wall-clock time of the last accepted frame, used by the rate limiter in the reader callback.
     */
    private long mLastFrameTime = 0;
    private long mFirstFrameTime;

    @Override
    public void init(MediaProjection mediaProjection, ScreenCaptureInfo captureInfo) {
        this.mMediaProjection = mediaProjection;
        this.mScreenCaptureInfo = captureInfo;
    }


    @Override
    public MirrorBeginRequestProcessor getMirrorBeginRequestProcessor() {
        return new MirrorBeginRequestProcessor(mScreenCaptureInfo.screenWidth,
                mScreenCaptureInfo.screenHeight, mScreenCaptureInfo.capturePercent,
                mScreenCaptureInfo.isPortrait);
    }

    @Override
    public void startCaptureScreen() {
        synchronized (this) {
            // Repeated starts are ignored; mStarted stays false after a failure below, so a later
            // call can try again.
            if (!mStarted) {
                initReader();
                 try {

                    mLogger.info("MirrorService create  VirtualDisplay:");

                    // A display that survived changeSize is reused: it is resized to the new
                    // capture size and redirected to the new reader surface.
                    if(mVirtualDisplay == null){
                        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen_mirror",
                                mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight, mScreenCaptureInfo.dpi,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                mImageReader.getSurface(), null, null);

                    } else{

                        mVirtualDisplay.resize(mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight, mScreenCaptureInfo.dpi);
                        mVirtualDisplay.setSurface(mImageReader.getSurface());

                    }


                } catch (Exception e) {
                    mLogger.error("MirrorService fail to create or resize VirtualDisplay:" + e);
                    // The reader was already created by initReader above, so it is torn down here
                    // rather than left with its thread and no display feeding it.
                    releaseReader();
                    return;
                 }

                mStarted = true;
            }
        }
    }

    @Override
    public void stopCaptureScreen() {
        synchronized (this) {
            if (mStarted) {
                releaseReader();
                mStarted = false;
            }
            // Runs even if capture was never started, so the virtual display is dropped and the
            // next start creates a new one.
            releaseProjection();
        }
    }

    @Override
    public void changeSize(ScreenCaptureInfo captureInfo) {
        synchronized (this) {
            // Only the reader is released and the new sizes stored; capture stays stopped until
            // startCaptureScreen runs again, which then resizes the kept virtual display. When not
            // started the new info is ignored.
            if (mStarted) {
                releaseReader();
                mScreenCaptureInfo = captureInfo;
                mStarted = false;
            }
        }
    }

    @Override
    public void changeBitrate(int mCurrent, int mAverage) {

    }

    private void initReader() {
        MirrorManager mirrorManager = MirrorManager.getInstance();
        final boolean isUdp = mirrorManager.isUseUdp();
         // Minimum gap between sent frames in milliseconds; for example a default rate of 30 gives
         // 1000 / 30 = 33 ms.
         final long frameInterval = 1000 / mirrorManager.getDefaultFrameRate();
        mFrameIndex = 0;
        // At most 2 images can be held at once; each is closed in the finally block below so the
        // reader does not run out of buffers.
        mImageReader = ImageReader.newInstance(mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight,
                PixelFormat.RGBA_8888, 2);
        mImageReaderThread = new HandlerThread("Image reader");
        mImageReaderThread.start();
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                synchronized (ImageReaderScreenCapture.this) {
                    // Null once releaseReader has run, which covers callbacks queued before the
                    // reader closed.
                    if (mImageReader != null) {
                        try {
                            Image image = mImageReader.acquireNextImage();
                            if (image != null) {
                                try {
                                final long now = System.currentTimeMillis();
                                // drop frames arriving faster than the configured frame rate
                                if ((now - mLastFrameTime) >= frameInterval) {
                                    mLastFrameTime = now;
                                    int width = image.getWidth();
                                    int height = image.getHeight();
                                    Image.Plane[] planes = image.getPlanes();
                                    final ByteBuffer byteBuffer = planes[0].getBuffer();
                                    int pixelStride = planes[0].getPixelStride();
                                    int rowStride = planes[0].getRowStride();
                                    // Rows may be wider than the image: with width 1080,
                                    // pixelStride 4 and rowStride 4352, rowPadding is 4352 - 4320
                                    // = 32 bytes.
                                    int rowPadding = rowStride - pixelStride * width;
                                    // create bitmap
                                    Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                    bitmap.copyPixelsFromBuffer(byteBuffer);
                                    // The padded bitmap above is 1080 + 32 / 4 = 1088 pixels wide
                                    // so the whole buffer fits; this copy crops it back to the
                                    // real 1080 pixel width.
                                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, height);

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // Encoded as JPEG at quality 30; the resulting byte array
                                    // becomes the frame payload.
                                    bitmap1.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                                    long currentTimeMillis;
                                    // Timestamps are milliseconds since the first frame after the
                                    // reader was built, so that first frame carries 0.
                                    if (mFrameIndex == 0) {
                                        currentTimeMillis = 0;
                                        mFirstFrameTime = System.currentTimeMillis();
                                    } else {
                                        currentTimeMillis = System.currentTimeMillis() - mFirstFrameTime;
                                    }

                                    reportFrame(new MirrorFrameData(
                                            ByteBuffer.wrap(baos.toByteArray()),
                                            1, mFrameIndex++, currentTimeMillis, isUdp));

                                }
                                } finally {
                                image.close();
                                }
                            }
                        } catch (Exception e) {
                            // Failures are only logged, so one bad frame does not stop later
                            // callbacks.
                            mLogger.warn("acquireNextImage failed:" + e.getMessage());
                        }
                    }
                }
            }
        }, new Handler(mImageReaderThread.getLooper()));
    }

    private void releaseReader() {
        try {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
                mImageReaderThread.quit();
                mImageReaderThread = null;
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage());
        }
    }

    private void releaseProjection() {
        try {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
         } catch (Exception e) {
            mLogger.warn(e.getMessage());
        }
    }
}
