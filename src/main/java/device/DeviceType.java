package device;

/**
 * The kind of device that asks to pair, read from the Type header of its /pair request; the
 * numbers are the ClientType positions (0 Android, 1 TV, 2 iOS ...).
 */
public enum DeviceType {
    Android, TV, iOS, MAC, PC, AppleTV, SamsungTV;

    public static DeviceType fromType(int type) {
        return type >= 0 && type < values().length ? values()[type] : Android;
    }
}
