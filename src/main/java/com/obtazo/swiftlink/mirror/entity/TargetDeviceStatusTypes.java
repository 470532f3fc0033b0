/*
 * Five states: None, or online/offline crossed with paired/unpaired.
 */
package com.obtazo.swiftlink.mirror.entity;

public enum TargetDeviceStatusTypes {

    None,

    OnlineUnPaired,

    OnlinePaired,

    OfflinePaired,

    OfflineUnPaired
}
