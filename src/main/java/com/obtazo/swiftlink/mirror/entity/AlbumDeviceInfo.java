/*
 * Plain holder of an album device's numeric id, key, name and DeviceType.
 */
package com.obtazo.swiftlink.mirror.entity;

import album.DeviceType;

public class AlbumDeviceInfo {
    public int id;
    public String key;
    public String name;
    public DeviceType type;
}
