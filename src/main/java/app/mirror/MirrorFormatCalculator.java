/*
 * Works out the encoder size, frame rate and bitrate for mirroring. get1080PFormat uses a fixed
 * 1920 by 1080 pair. getUsableFormat scales the image by the quality percent, then walks the
 * result down until it fits the codec's alignment and size support. Both call getFrameRate and set
 * bitrate to pixel count times the app's bitrate mode. The range, GCD and LCM helpers are
 * stateless utilities.
 */
package app.mirror;

import android.media.MediaCodecInfo;
import android.util.Range;

import app.util.DeviceInfo2;
import app.util.NetworkMonitor;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.CodecCapabilities;

import org.apache.log4j.Logger;

public abstract class MirrorFormatCalculator {

    /**
     * Quality only travels into the result and the log; it never changes the size. An image wider
     * than tall gets width 1080 and height 1920; any other gets 1920 by 1080. An unsupported size
     * is only logged. The catch builds the identical format, so the result is never null.
     */
    public static MirrorMediaFormat get1080PFormat(MirrorQuality quality,
                                                   int imageWidth,
                                                   int imageHeight,
                                                   Range<Integer> supportedWidthsByWidthAlignments,
                                                   Range<Integer> supportedHeightsByHeightAlignments,
                                                   MediaCodecInfo.VideoCapabilities capabilities,
                                                   int width,
                                                   int height,
                                                   CodecCapabilities codecCapabilities,
                                                   Logger logger) {
        MirrorMediaFormat format = null;
        int frameRate = getFrameRate(codecCapabilities, logger);
        logger.info("1080P percent:" + quality.getPercent());
        int tempHeight;
        int tempWidth;
        if (imageWidth > imageHeight) {
            tempWidth = 1080;
            tempHeight = 1920;
        } else {
            tempHeight = 1080;
            tempWidth = 1920;
        }
        // With a bitrate mode of 4, this gives 1920 × 1080 × 4 = 8,294,400.
        int bitrate = tempWidth * tempHeight * MirrorApplication.getInstance().getBitrateMode();
        try {
            if (!capabilities.isSizeSupported(tempWidth, tempHeight)) {
                logger.warn("1080P Doesn't support this size, height:" + tempHeight + "   width:" + tempWidth);
            }
            format = new MirrorMediaFormat(tempWidth, tempHeight,frameRate, bitrate, quality);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("get1080PFormat"+ex.toString());
            format =new MirrorMediaFormat(tempWidth, tempHeight,frameRate, bitrate, quality);
        };

        return format;
    }



    /**
     * Scales the image's longer side by the percent, capped by the upper bound of the passed
     * range, and aligns it. It then derives the other side from the aspect ratio and decrements it
     * until it is aligned and the codec accepts the size, or until it reaches the codec minimum.
     * For an image wider than tall, the scaled side ends up in height; otherwise it ends up in
     * width. An unsupported final size is only logged. Any exception, including a zero alignment
     * in a modulo, makes the result null.
     */
    public static MirrorMediaFormat getUsableFormat(MirrorQuality quality,
                                                    int imageWidth,
                                                    int imageHeight,
                                                    Range<Integer> supportedWidthsByWidthAlignments,
                                                    Range<Integer> supportedHeightsByHeightAlignments,
                                                    MediaCodecInfo.VideoCapabilities capabilities,
                                                    int widthAlignment,
                                                    int heightAlignment,
                                                    CodecCapabilities codecCapabilities,
                                                    Logger logger) {
        float percent = quality.getPercent();
        logger.info("percent:" + percent);
        float imageAspectRatio = ((float) (imageWidth))/imageHeight;
        int percentHeight;
        int percentWidth;
        try {
            if (imageWidth > imageHeight) {
                // Example: a 2400 × 1080 image at Normal (0.7) with a width range up to 1920 gives
                // min(1344, 1680) = 1344.
                percentHeight = (int) Math.min(supportedWidthsByWidthAlignments.getUpper() * percent, imageWidth * percent);
                logger.info("first value is height :"+percentHeight);
                // Rounds down to a multiple of heightAlignment, stopping at the codec's minimum height;
                // 1344 with alignment 16 stays 1344.
                percentHeight = getUsableValue(percentHeight, heightAlignment, capabilities.getSupportedHeights().getLower());
                logger.info("getUsableValue height :" + percentHeight);
                // The division truncates: 1344 / 2.2222 = 604.8 becomes 604.
                percentWidth = (int) (percentHeight / imageAspectRatio);
                // With alignment 16, 604 steps down to 592, as long as the codec accepts 592 ×
                // 1344. At the codec's lower width bound the loop exits, even if the value is
                // still unaligned.
                while (percentWidth % widthAlignment!=0||!capabilities.isSizeSupported(percentWidth, percentHeight)) {
                    if (percentWidth > capabilities.getSupportedWidths().getLower()) {
                        percentWidth--;
                    } else {
                        break;
                    }
                }
            } else {
                // Example: a 1080 × 2400 image at Low (0.5) with a height range up to 1088 gives
                // min(544, 1200) = 544.
                percentWidth = (int) Math.min(supportedHeightsByHeightAlignments.getUpper() * percent, imageHeight * percent);
                percentWidth = getUsableValue(percentWidth, widthAlignment, capabilities.getSupportedWidths().getLower());
                // Here 544 × 0.45 = 244.8 truncates to 244, and the loop below lowers it to 240
                // with alignment 16.
                percentHeight = (int) (percentWidth * imageAspectRatio);
                while (percentHeight % heightAlignment!=0 || !capabilities.isSizeSupported(percentWidth, percentHeight)) {
                    if (percentHeight > capabilities.getSupportedHeights().getLower()) {
                        percentHeight--;
                    } else {
                        break;
                    }
                }
            }
            logger.info("final height:" + percentHeight + "   width:" + percentWidth);
            if (!capabilities.isSizeSupported(percentWidth, percentHeight)) {
                logger.warn("Doesn't support this size, height:" + percentHeight + "   width:" + percentWidth);
            }
            int bitrate = percentWidth * percentHeight * MirrorApplication.getInstance().getBitrateMode();
            int frameRate = getFrameRate(codecCapabilities,logger);
            return new MirrorMediaFormat(percentWidth, percentHeight,frameRate, bitrate, quality);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getUsableFormat:"+e.toString());
        }
        return null;
    }

    /**
     * The first matching rule wins. A [-1, -1] range gives 60. A single-value range gives that
     * value. A nonzero app frame-rate setting is next. Under 7.5 GB of total memory, or a Wi-Fi
     * band value of 24 or -1, gives 24. Otherwise the codec's expected frame rate is used. A null
     * capabilities object or range falls through to 24.
     */
    static int getFrameRate(CodecCapabilities codecCapabilities, Logger logger) {
        if (codecCapabilities != null) {
            if (codecCapabilities.getFrameRateRange() != null) {
                Range<Integer> rangeFrame = codecCapabilities.getFrameRateRange();
                logger.info("Frame rate Lower:" + rangeFrame.getLower() + " -- Upper:" + rangeFrame.getUpper());
                if (rangeFrame.getUpper() == -1 && rangeFrame.getLower() == -1) {
                    logger.info("getFrameRate [-1, -1] , return 60");
                    //default value
                    return 60;
                }
                // equals compares values. Using == on two Integer objects compares identity and
                // can miss equal rates outside the small-integer cache.
                if (rangeFrame.getUpper().equals(rangeFrame.getLower())) {
                    logger.info("getFrameRate upper == lower  ,  return "+rangeFrame.getUpper());
                    return rangeFrame.getUpper();
                }
                if(MirrorApplication.getInstance().getFramerateMode() != 0){
                    logger.info("getFrameRate setting  ,  return "+MirrorApplication.getInstance().getFramerateMode());
                    return MirrorApplication.getInstance().getFramerateMode();
                }
                if (DeviceInfo2.getTotalMemoryGb()<7.5){
                    logger.info("getFrameRate ram < 7.5 , return default "+24);
                    return 24;
                }else {
                    int wifiBand = NetworkMonitor.getInstance().getWifiBand();
                    if(wifiBand == 24||wifiBand==-1){
                        logger.info("getFrameRate wifiFrequency , return default "+24);
                        return 24;
                    }
                    // A nonzero setting already returned above, so this is true unless the setting
                    // changed between the two reads.
                    if (MirrorApplication.getInstance().getFramerateMode() == 0) {
                        logger.info("getFrameRate  ExpectFrame ,  return " + codecCapabilities.getExpectFrame());
                        return codecCapabilities.getExpectFrame();
                    }
                }
            }
        }
        int defaultFrameRate = 24;
        logger.info("getFrameRate ,  return default " + defaultFrameRate);
        return defaultFrameRate;

    }

    /**
     * Returns the overlap, for example [16, 1920] and [64, 1080] give [64, 1080]. If ranA has an
     * upper bound of 0, ranB is returned as is.
     */
    public static Range<Integer> intersectRanges(Range<Integer> ranA, Range<Integer> ranB) {
        if(ranA.getUpper() == 0) return ranB;
        int tempMax = Math.max(ranA.getLower(), ranB.getLower());
        int tempMin = Math.min(ranA.getUpper(), ranB.getUpper());
        // Disjoint ranges collapse to a single point. For example, [2000, 3000] and [16, 1080]
        // give [1080, 1080]. Without this the Range constructor would throw, because lower would
        // exceed upper.
        if(tempMax > tempMin) tempMax = tempMin;
        return new Range(tempMax, tempMin);
    }


    /**
     * Decrements until value is a multiple of alignment, but stops once it reaches minValue or
     * below. So 150 with alignment 16 and minimum 145 ends at 145, unaligned. Input already below
     * the minimum is still lowered once, for example 100 becomes 99.
     */
    static int getUsableValue(int value, int alignment, int minValue) {
        while (value % alignment != 0) {
            value--;
            if (value <= minValue) {
                break;
            }
        }
        return value;
    }

    //最大公约数(Greatest Common Divisor.)
    public static int gcd(int a,int b) {
        // Recursive Euclid. A zero first argument returns b, and the larger value is swapped into
        // a. Example: gcd(1920, 1080) has remainders 840, 240 and 120, giving 120. A zero b with a
        // nonzero a throws ArithmeticException.
        if (a == 0) {
            return b;
        }
        if (a < b) {
            int temp = b;
            b = a;
            a = temp;
        }
        int remainder = a % b;
        if (remainder == 0) {
            return b;
        }
        return gcd(b, remainder);
    }

    //最小公倍数(Lowest Common Multiple.)
    public static int lcm(int max,int min) {
        // Example: lcm(1920, 1080) = 2,073,600 / 120 = 17,280. For (0, 0), a GCD of 0 is replaced
        // by 1, giving 0. A zero second argument with a nonzero first makes gcd throw, and the
        // catch then returns 1. The product must fit in an int, because int multiplication wraps
        // rather than throwing.
        try {
            int gcd = gcd(max, min);
            if (gcd == 0) {
                gcd = 1;
            }
            return (max * min) / gcd;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return 1;
    }
}
