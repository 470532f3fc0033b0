package events;

/**
 * The function a target device is verified for (AccountManager.verifyTargetDevice).
 */
public enum DeviceType {
    Mirroring,
    Album,
    File
}
