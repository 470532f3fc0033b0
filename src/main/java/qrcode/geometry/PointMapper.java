/*
 * Converts ZXing result points from viewfinder coordinates to preview coordinates. Each axis is
 * scaled by the ratio of preview size to viewfinder size, and the point is rotated or flipped to
 * match the orientation. The front-camera option mirrors one axis.
 */
package qrcode.geometry;

import android.graphics.Point;
import android.graphics.PointF;

import com.dlazaro66.qrcodereaderview.Orientation;
import com.google.zxing.ResultPoint;

public class PointMapper {

    public PointMapper() {
    }

    public PointF mapPoint(ResultPoint resultPoint, boolean mirrorFrontCamera, Orientation orientation, Point PreviewSize, Point ViewFinderSize) {
        PointF mapedPoint = null;
        float xViewSize = ViewFinderSize.x;
        float yViewSize = ViewFinderSize.y;

        if (orientation == Orientation.PORTRAIT) {
            // Portrait swaps the axes. For example, with a 1080x1920 view, a 1920x1080 preview and
            // the point (100,200), both ratios are 1 and the result is (1720,100). Mirroring then
            // gives (1720,980).
            float xRatio = PreviewSize.x / yViewSize;
            float yRatio = PreviewSize.y / xViewSize;
            mapedPoint = new PointF((yViewSize - resultPoint.getY()) * xRatio, resultPoint.getX() * yRatio);

            if (mirrorFrontCamera) {
                mapedPoint.y = (float) PreviewSize.y - mapedPoint.y;
            }
        } else if (orientation == Orientation.LANDSCAPE) {
            float xRatio = PreviewSize.x / xViewSize;
            float yRatio = PreviewSize.y / yViewSize;
            mapedPoint = new PointF((float) PreviewSize.x - resultPoint.getX() * xRatio, (float) PreviewSize.y - resultPoint.getY() * yRatio);

            if (mirrorFrontCamera) {
                mapedPoint.x = (float) PreviewSize.x - mapedPoint.x;
            }
        }
        // Any orientation other than PORTRAIT or LANDSCAPE returns null.
        return mapedPoint;
    }

    public PointF[] mapPoints(ResultPoint[] possibleCenters, boolean mirrorFrontCamera, Orientation orientation, Point PreviewSize, Point ViewFinderSize) {
        // The output array has the same length and order as the input, and it holds null entries
        // for unsupported orientations.
        PointF[] pointsF = new PointF[possibleCenters.length];
        int i = 0;
        for (ResultPoint resultPoint : possibleCenters) {
            pointsF[i++] = mapPoint(resultPoint, mirrorFrontCamera, orientation, PreviewSize, ViewFinderSize);
        }
        return pointsF;
    }

}
