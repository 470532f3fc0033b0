/*
 * Describes a discoverable device: identity, display name, model, icon, remote and local
 * addresses, readiness.
 */
package com.obtazo.swiftlink.mirror.dlna;

public interface IDevice {
    public String getId();
    public String getName();
    public String getModelName();
    public String getModelNumber();
    public String getIcon();
    public String getRemote();
    public String getLocal();
    public boolean isReady();
}
