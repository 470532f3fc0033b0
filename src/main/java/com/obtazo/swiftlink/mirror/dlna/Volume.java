/*
 * Holds an unchangeable snapshot of a device's volume range, current level and mute flag.
 */
package com.obtazo.swiftlink.mirror.dlna;

public class Volume {
    private int mMax;
    private int mMin;
    private int mCurrent;
    private boolean mIsMute;

    public Volume(int max, int min, int current,boolean isMute) {
        mMax = max;
        mMin = min;
        mCurrent = current;
        mIsMute = isMute;
    }

    public int getMaxVolume() {
        return mMax;
    }

    public int getMinVolume() {
        return mMin;
    }

    public int getCurrentVolume() {
        return mCurrent;
    }

    public boolean getMute() {
        return mIsMute;
    }
}
