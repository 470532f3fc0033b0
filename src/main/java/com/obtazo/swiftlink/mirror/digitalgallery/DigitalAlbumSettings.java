/*
 * Per-device album settings made of a play mode and a duration, with a colon-separated text form.
 * toString writes deviceId:playMode:duration and fromString reads that form back; getDefault and
 * fromString both fall back to play mode 0 and duration 3.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class DigitalAlbumSettings {
    private String deviceId;
    private int duration;
    private int playMode;

    public static DigitalAlbumSettings fromString(String settings) {
        // split drops trailing empty parts, so "d:1:" has only two parts and yields null, as does
        // a device id that itself contains ':'.
        String[] s = settings.split(":");
        if (s.length == 3) {
            int playMode = 0;
            int duration = 3;
            // Parsing stops at the first bad number: "d:2:x" gives play mode 2 and duration 3,
            // while "d:x:5" keeps both defaults.
            try {
                playMode = Integer.parseInt(s[1]);
                duration = Integer.parseInt(s[2]);
            } catch (Exception ignored) {
                // keep the values parsed so far
            }
            DigitalAlbumSettings digitalAlbumSettings = new DigitalAlbumSettings();
            digitalAlbumSettings.setDeviceId(s[0]);
            digitalAlbumSettings.setPlayMode(playMode);
            digitalAlbumSettings.setDuration(duration);
            return digitalAlbumSettings;
        }
        // Any part count other than three gives null; a null argument throws at split.
        return null;
    }


    public static DigitalAlbumSettings getDefault(String deviceId) {
        DigitalAlbumSettings settings = new DigitalAlbumSettings();
        settings.setDeviceId(deviceId);
        settings.setPlayMode(0);
        settings.setDuration(3);
        return settings;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDuration() {
        return duration;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    @Override
    public String toString() {
        return deviceId + ":" + playMode + ":" + duration;
    }
}
