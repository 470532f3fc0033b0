/*
 * Four quality levels, each carrying the fraction of the image size to mirror, from 0.5 up to 1.0.
 */
package app.mirror;

public enum MirrorQuality {
    Low(0.5f), Normal(0.7f), High(0.9f), Ultra(1.0f);

    private float mQuality;

    MirrorQuality(float qualityPercent) {
        mQuality = qualityPercent;
    }

    /**
     * Matches exactly with Float.compare. Any other value, such as 0.6f, falls back to Normal
     * instead of failing.
     */
    public static MirrorQuality fromValue(float percent) {
        for (MirrorQuality quality : MirrorQuality.values()) {
            if (Float.compare(quality.getPercent(), percent) == 0) {
                return quality;
            }
        }
        return MirrorQuality.Normal;
    }

    public float getPercent() {
        return mQuality;
    }
}
