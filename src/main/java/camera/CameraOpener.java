/*
 * Opens a hardware camera by index. A negative index instead selects the first back-facing camera,
 * falling back to camera 0 when none faces back. Returns the camera with its index, facing and
 * orientation, or null when the device has no cameras or a requested index does not exist.
 */
package camera;

import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.client.android.camera.open.CameraFacing;

/**
 * Opens a {@link Camera}.
 *
 */
public final class CameraOpener {

  private static final String TAG = "x3.b";

  public static OpenedCamera openCamera(int cameraId) {
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras == 0) {
      Log.w(TAG, "No cameras!");
      return null;
    }

    boolean explicitRequest = cameraId >= 0;

    Camera.CameraInfo cameraInfo = null;
    if (!explicitRequest) {
      // Select a camera if no explicit camera requested; stays past the last one if none faces back
      cameraId = numCameras;
      for (int i = 0; i < numCameras; i++) {
        Camera.CameraInfo candidate = new Camera.CameraInfo();
        Camera.getCameraInfo(i, candidate);
        // The facing int is used as an index into CameraFacing, which relies on the enum order
        // matching CameraInfo's facing constants.
        CameraFacing reportedFacing = CameraFacing.values()[candidate.facing];
        if (reportedFacing == CameraFacing.BACK) {
          cameraId = i;
          cameraInfo = candidate;
          break;
        }
      }
    } else if (cameraId < numCameras) {
      cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, cameraInfo);
    }

    Camera camera;
    // For example, with 2 front-facing cameras and cameraId -1, the loop finds no back camera, so
    // cameraId stays 2 and camera 0 is opened. An explicit request for 5 logs a warning and
    // returns null.
    if (cameraId < numCameras) {
      Log.i(TAG, "Opening camera #" + cameraId);
      camera = Camera.open(cameraId);
    } else {
      if (explicitRequest) {
        Log.w(TAG, "Requested camera does not exist: " + cameraId);
        camera = null;
      } else {
        Log.i(TAG, "No camera facing " + CameraFacing.BACK + "; returning camera #0");
        camera = Camera.open(0);
        cameraId = 0;
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
      }
    }

    if (camera == null) {
      return null;
    }

    return new OpenedCamera(cameraId,
                            camera,
                            CameraFacing.values()[cameraInfo.facing],
                            cameraInfo.orientation);
  }

}
