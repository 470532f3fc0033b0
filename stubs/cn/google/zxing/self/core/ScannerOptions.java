/*
 * Stand-in for the camera QR scanner library (package cn.google.zxing.self), which no registry
 * serves: the scanner's look (tip text, frame corners, laser line colours).
 */
package cn.google.zxing.self.core;

public class ScannerOptions {
    public int tipTextColor;
    public int tipTextSize;
    public int frameCornerColor;
    public int laserLineColor;

    public static class Builder {
        private final ScannerOptions options = new ScannerOptions();

        public Builder setTipTextColor(int color) {
            options.tipTextColor = color;
            return this;
        }

        public Builder setTipTextSize(int size) {
            options.tipTextSize = size;
            return this;
        }

        public Builder setFrameCornerColor(int color) {
            options.frameCornerColor = color;
            return this;
        }

        public Builder setLaserLineColor(int color) {
            options.laserLineColor = color;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
