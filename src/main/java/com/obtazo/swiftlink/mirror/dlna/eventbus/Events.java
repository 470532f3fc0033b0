/*
 * Plain value holders for DLNA notifications: device search, device added, removed and updated,
 * media start, pause, stop, position, finish and error, full-screen, Wi-Fi change and volume
 * change. The classes with fields take their payload in the constructor and expose it as public
 * mutable fields, so a receiver reads them directly and a sender can change them after
 * construction. The search and volume classes carry nothing and act only as signals.
 */
package com.obtazo.swiftlink.mirror.dlna.eventbus;

import com.obtazo.swiftlink.mirror.dlna.IDevice;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;

public class Events {
    public static class SearchDLNAEvent {

    }

    public static class DeviceAddEvent {
        public IDevice device;

        public DeviceAddEvent(IDevice dev) {
            device =  dev;
        }
    }

    public static class DeviceRemoveEvent {
        public IDevice device;

        public DeviceRemoveEvent(IDevice dev) {
            device = dev;
        }
    }

    public static class DeviceUpdateEvent {
        public IDevice device;

        public DeviceUpdateEvent(IDevice dev) {
            this.device = dev;
        }
    }

    //开始播放
    public static class MediaStartEvent {
        public MediaNode node;

        public int duration;

        public MediaStartEvent(MediaNode node, int duration) {
            this.node = node;

            this.duration = duration;
        }
    }

    public static class MediaPauseEvent {
        public MediaNode node;

        public MediaPauseEvent(MediaNode node) {
            this.node = node;
        }
    }

    public static class MediaStopEvent {
        public MediaNode node;

        public MediaStopEvent(MediaNode node) {
            this.node = node;
        }
    }

    public static class MediaPositionEvent {
        public MediaNode node;
        public int position;

        public MediaPositionEvent(MediaNode node, int pos) {
            this.node = node;

            position = pos;
        }
    }

    public static class MediaFinishEvent {
        /**
         * Defaults to false and the constructor never sets it, so a sender must assign it after
         * construction to mark that another item is starting.
         */
        public boolean mIsNextItemStarting = false;
        public MediaNode node;

        public MediaFinishEvent(MediaNode node) {
            this.node = node;
        }
    }

    public static enum ErrorType {
        Unknow,
        Error_IO,  //网络上或者是文件的问题
        Error_LimitationOfRender   //渲染器上的限制
    }
    public static class MediaErrorEvent {
        public boolean mIsFromRemoteDevice = false;
        public ErrorType mErrorType = ErrorType.Unknow;
        public MediaNode node;

        /**
         * Sets the error source and kind together. Pass ErrorType.Unknow when the cause is not
         * classified, because the constructor overwrites the field default with whatever is given.
         */
        public MediaErrorEvent(MediaNode node, boolean isFromDevice, ErrorType errorType) {
            this.node = node;
            mIsFromRemoteDevice = isFromDevice;
            mErrorType = errorType;
        }

    }

    public static class FullScreenEvent {
        public boolean isDelay;
        public MediaNode node;

        public FullScreenEvent(MediaNode node, boolean isDelay) {
            this.node = node;
            this.isDelay = isDelay;
        }
    }

    public static class WifiChangedEvent {
        public String wifiName;
        public WifiChangedEvent(String name) {
            this.wifiName = name;
        }
    }

    public static class VolumeChangedEvent {

    }
}
