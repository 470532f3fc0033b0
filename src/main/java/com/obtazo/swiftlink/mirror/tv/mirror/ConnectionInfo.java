/*
 * Holds what a phone needs to reach this receiver: one or more addresses, network name, port,
 * versions, device name, id and client type. It renders them into two QR code strings. Callers
 * fill it through the setters, and isValid then gates both QR builders. Each builder substitutes
 * the bracketed placeholders of a template from AppConstants and returns null when the object is
 * not valid.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import android.text.TextUtils;

import app.network.AppConstants;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

public class ConnectionInfo {

    private String id;
    private String version;
    private String ip;
    private String ssid;
    /**
     * Starts at 0, so a fresh object fails isValid until a positive port is set.
     */
    private int port = 0;
    /**
     * Defaults to Android; its protobuf number is what fills the [deviceType] placeholder.
     */
    private ScreenMirrorProto.ClientType type = ScreenMirrorProto.ClientType.Android;
    private String name;
    private String requiredPhoneVersion;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ScreenMirrorProto.ClientType getType() {
        return type;
    }

    public void setType(ScreenMirrorProto.ClientType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Needs a non-empty ip and a port above zero. The ip may hold several addresses joined by '|',
     * as built by MirrorService.buildConnectionInfo.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getIp()) && getPort() > 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * SSID, version, name and required phone version must be non-null once valid, because
     * String.replace and replaceAll throw NullPointerException on a null argument or receiver.
     */
    public String getQRCodeString() {
        if (isValid()) {
            // The regex strips & : \ / ? = ' and " from the SSID and device name only, so
            // "Tom's/TV" is inserted as "TomsTV". The other values go in unchanged.
            return AppConstants.urlTemplate.replace("[ip]", getIp())
                    .replace("[ssid]", getSSID().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[port]", String.valueOf(getPort()))
                    .replace("[selfVersion]", getVersion())
                    .replace("[deviceName]", getName().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[targetVersion]", getRequiredPhoneVersion())
                    .replace("[deviceType]", String.valueOf(getType().getNumber()));
        }

        // Callers must handle null, which means no usable address or port yet.
        return null;
    }

    /**
     * Same substitutions as getQRCodeString, applied to the page template instead of the URL
     * template.
     */
    public String getQRCodeDownloadString() {
        if (isValid()) {
            return AppConstants.pageUrlTemplate.replace("[ip]", getIp())
                    .replace("[ssid]", getSSID().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[port]", String.valueOf(getPort()))
                    .replace("[selfVersion]", getVersion())
                    .replace("[deviceName]", getName().replaceAll("&|:|\\\\|\\/|\\?|=|'|\"", ""))
                    .replace("[targetVersion]", getRequiredPhoneVersion())
                    .replace("[deviceType]", String.valueOf(getType().getNumber()));
        }

        return null;
    }

    public String getRequiredPhoneVersion() {
        return requiredPhoneVersion;
    }

    public void setRequiredPhoneVersion(String requiredPhoneVersion) {
        this.requiredPhoneVersion = requiredPhoneVersion;
    }
}
