/*
 * Immutable result of opening a camera. It pairs the Camera with its index, its facing and its
 * sensor orientation from CameraInfo.
 */
package camera;

import android.hardware.Camera;

import com.google.zxing.client.android.camera.open.CameraFacing;

/**
 * Encapsulates the result of opening a {@link Camera}.
 *
 */
public final class OpenedCamera {

  private final int id;
  private final Camera camera;
  private final CameraFacing facing;
  private final int orientation;

  public OpenedCamera(int id, Camera camera, CameraFacing facing, int orientation) {
    this.id = id;
    this.camera = camera;
    this.facing = facing;
    this.orientation = orientation;
  }

  public Camera getCamera() {
    return camera;
  }

  public CameraFacing getFacing() {
    return facing;
  }

  /**
   * @see android.hardware.Camera.CameraInfo#orientation
   */
  public int getOrientation() {
    return orientation;
  }

  @Override
  public String toString() {
    // Produces text such as "Camera #0 : BACK,90", where the char ',' is appended as text.
    return "Camera #" + id + " : " + facing + ',' + orientation;
  }

}
