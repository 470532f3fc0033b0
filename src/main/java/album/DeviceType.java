package album;

/** The kind of phone whose photos an album device list entry holds. */
public enum DeviceType {
    Android,
    IOS
}
