/*
 * Static float helpers for plane geometry: point distance, distance from a point to the farthest
 * corner of a rectangle, and linear interpolation.
 */
package math.geometry;

public final class GeometryUtil {

    public static float maxEdgeDistance(float fromX, float fromY,
                                        float left, float top, float right, float bottom) {
        return maxOf(
                distance(fromX, fromY, left, top),
                distance(fromX, fromY, right, top),
                distance(fromX, fromY, right, bottom),
                distance(fromX, fromY, left, bottom)
        );
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float lerp(float start, float end, float fraction) {
        // fraction is not clamped: between 10 and 20, 0.25 gives 12.5 and 1.5 gives 25.
        return (1f - fraction) * start + fraction * end;
    }

    /**
     * Strict comparisons mean a later argument wins on ties, which yields the same value.
     */
    private static float maxOf(float a, float b, float c, float d) {
        if (a > b && a > c && a > d) {
            return a;
        }
        if (b > c && b > d) {
            return b;
        }
        if (c > d) {
            return c;
        }
        return d;
    }

}
