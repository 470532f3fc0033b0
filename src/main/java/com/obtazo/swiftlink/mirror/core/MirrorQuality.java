/*
 * Quality levels, each tied to a scale factor from 0.5 to 1.0 and declared in ascending order.
 * getLowerQuality steps one ordinal down, so the order of the constants matters.
 */
package com.obtazo.swiftlink.mirror.core;

public enum  MirrorQuality {
    Low(0.5f),
    Normal(0.7f),
    High(0.9f),
    Ultra(1.0f);

    private float mQuality;

    private MirrorQuality(float quality) {
        mQuality = quality;
    }

    /**
     * Matches only an exact float value: 0.9f gives High, while 0.8f falls back to Normal.
     */
    public static MirrorQuality fromQuality(float quality) {
        MirrorQuality[] qualities = values();

        for (MirrorQuality qt : qualities) {
            if (Float.compare(qt.getQuality(), quality) == 0) {
                return qt;
            }
        }

        return Normal;
    }

    /**
     * From Low this returns Ultra when wrapAround is true, otherwise null.
     */
    public  MirrorQuality  getLowerQuality(boolean wrapAround) {
        if (this.ordinal() > 0) {
            return MirrorQuality.values()[this.ordinal() - 1];
        }
        // Already the lowest quality: wrap around to the highest if allowed
        if (wrapAround) {
            return MirrorQuality.Ultra;
        }
        return null;
    }

    public float getQuality() {
        return mQuality;
    }
}
