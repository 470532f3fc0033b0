/*
 * Payload classes that album tasks post on the EventBus; each carries a DigitalAlbumError and the
 * data for that result. Fields are public and filled only by constructors, and subscribers branch
 * on errorCode, since data fields can be null on failure, as DeleteFileTask does for Unpaired and
 * Network.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.filetransfer.FileSendType;

import com.obtazo.swiftlink.mirror.entity.AlbumDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.util.ArrayList;

import org.jupnp.model.types.ServiceType;

public class Events {
    /**
     * On OK, files is the caller's list with any file the server named removed; on Unpaired or
     * Network it is null.
     */
    public static class DeleteFilesEvent {
        public DigitalAlbumError errorCode;
        public ArrayList<RemoteFileInfo> files;
        public String deviceId;
        public String deviceIp;
        public DeleteFilesEvent(DigitalAlbumError errorCode,ArrayList<RemoteFileInfo> files , String deviceId, String deviceIp) {
            this.errorCode = errorCode;
            this.files = files;
            this.deviceId = deviceId;
            this.deviceIp = deviceIp;
        }

    }

    /**
     * Carries, with a page of files, the preview flag and the start index that was set when the
     * event was built.
     */
    public static class GetFilesEvent {
        public DigitalAlbumError errorCode;
        public ArrayList<RemoteFileInfo> files;
        public String deviceId;
        public String deviceIp;
        public boolean isGetForPreview = false;
        public int startIndex;

        public GetFilesEvent(DigitalAlbumError errorCode, ArrayList<RemoteFileInfo> files, String deviceId, String deviceIp, boolean isGetForPreview, int startIndex) {
            this.errorCode = errorCode;
            this.files = files;
            this.deviceId = deviceId;
            this.deviceIp = deviceIp;
            this.isGetForPreview = isGetForPreview;
            this.startIndex = startIndex;
        }
    }

    /**
     * A list of transfer file entries, with its result code.
     */
    public static class GetTransferFilesEvent {
        public DigitalAlbumError errorCode;
        public ArrayList<FileTransferFileInfo> paths;

        public GetTransferFilesEvent(DigitalAlbumError errorCode, ArrayList<FileTransferFileInfo> paths) {
            this.errorCode = errorCode;
            this.paths = paths;
        }
    }

    /**
     * A single path, with its result code.
     */
    public static class GetTransferFileDataEvent {
        public DigitalAlbumError errorCode;
        public String path;

        public GetTransferFileDataEvent(DigitalAlbumError errorCode, String path) {
            this.errorCode = errorCode;
            this.path = path;
        }
    }

    /**
     * A list of album devices, with its result code.
     */
    public static class GetTransferAlbumDevicesEvent {
        public DigitalAlbumError errorCode;
        public ArrayList<AlbumDeviceInfo> listAlbumDevices;

        public GetTransferAlbumDevicesEvent(DigitalAlbumError errorCode, ArrayList<AlbumDeviceInfo> listAlbumDevices) {
            this.errorCode = errorCode;
            this.listAlbumDevices = listAlbumDevices;
        }

    }


    /**
     * Same shape as SettingsEvent, but a separate class, so EventBus hands each one only to
     * subscribers of that type.
     */
    public static class GetSettingsEvent {
        public DigitalAlbumError errorCode;
        public DigitalAlbumSettings digitalAlbumSettings;

        public GetSettingsEvent(DigitalAlbumError errorCode, DigitalAlbumSettings digitalAlbumSettings) {
            this.errorCode = errorCode;
            this.digitalAlbumSettings = digitalAlbumSettings;
        }
    }

    /**
     * Kept apart from GetSettingsEvent so subscribers can tell the two results apart by type.
     */
    public static class SettingsEvent {
        public DigitalAlbumError errorCode;
        public DigitalAlbumSettings digitalAlbumSettings;

        public SettingsEvent(DigitalAlbumError errorCode, DigitalAlbumSettings digitalAlbumSettings) {
            this.errorCode = errorCode;
            this.digitalAlbumSettings = digitalAlbumSettings;
        }
    }

    /**
     * Derives searchDeviceItem from deviceItem instead of taking it as an argument.
     */
    public static class GetQRPairedDeviceEvent {
        public DigitalAlbumError errorCode;
        public TargetInfo targetInfo;
        public TargetDeviceInfo searchDeviceItem;
        public DeviceItem deviceItem;

        public GetQRPairedDeviceEvent(DigitalAlbumError errorCode, TargetInfo targetInfo, DeviceItem deviceItem) {
            this.errorCode = errorCode;
            this.targetInfo = targetInfo;
            this.deviceItem = deviceItem;
            // The derived device is always marked OnlinePaired; a null deviceItem leaves it null.
            this.searchDeviceItem = deviceItem == null ? null : new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, deviceItem.getTargetInfo(), deviceItem.getDevice());
        }
    }

    /**
     * Progress or result of a media send; the three constructors differ in which optional fields
     * they set, and unset ones stay null or zero.
     */
    public static class MediaSentEvent {
        public  FileSendType fileSendType;
        public ServiceType serviceType;
        public DigitalAlbumError errorCode;
        public long currentIndex;
        public long totalIndex;
        public long currentSize;
        public long totalSize;
        public SendFileTask.FileSendStatus status;
        public String deviceId;
        public ArrayList<String> sentFilesList;
        public String deviceIp;
        public String deviceName;
        public String detailErrorInfo;
        public int errorCodeId;

        /**
         * Wraps the raw detail in braces: a detail of "code":3 becomes {"code":3}, and a null
         * detail gives "{null}".
         */
        public String getDetailErrorInfo() {
            return "{" + detailErrorInfo +"}";
        }

        public MediaSentEvent(FileSendType fileSendType, ServiceType serviceType,DigitalAlbumError errorCode, long currentIndex, long totalIndex, long currentSize,
                              long totalSize, SendFileTask.FileSendStatus status, String deviceId,String deviceIp, String deviceName) {
            this.fileSendType = fileSendType;
            this.serviceType = serviceType;
            this.errorCode = errorCode;
            this.currentIndex = currentIndex;
            this.totalIndex = totalIndex;
            this.currentSize = currentSize;
            this.totalSize = totalSize;
            this.status = status;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.deviceIp = deviceIp;
        }

        /**
         * Adds sentFilesList; errorCodeId and detailErrorInfo stay unset.
         */
        public MediaSentEvent(FileSendType fileSendType, ServiceType serviceType,DigitalAlbumError errorCode, long currentIndex, long totalIndex, long currentSize,
                              long totalSize, SendFileTask.FileSendStatus status, String deviceId,String deviceIp, ArrayList<String> sentFilesList, String deviceName) {
            this.fileSendType = fileSendType;
            this.serviceType = serviceType;
            this.errorCode = errorCode;
            this.currentIndex = currentIndex;
            this.totalIndex = totalIndex;
            this.currentSize = currentSize;
            this.totalSize = totalSize;
            this.status = status;
            this.deviceId = deviceId;
            this.sentFilesList = sentFilesList;
            this.deviceName = deviceName;
            this.deviceIp = deviceIp;
        }

        /**
         * The only constructor that fills errorCodeId and detailErrorInfo.
         */
        public MediaSentEvent(FileSendType fileSendType, ServiceType serviceType,
                              DigitalAlbumError errorCode,
                              int errorCodeId ,long currentIndex, long totalIndex,
                              long currentSize,
                              long totalSize, SendFileTask.FileSendStatus status,
                              String deviceId,String deviceIp,
                              ArrayList<String> sentFilesList,
                              String deviceName,String detailErrorInfo) {
            this.fileSendType = fileSendType;
            this.serviceType = serviceType;
            this.errorCode = errorCode;
            this.currentIndex = currentIndex;
            this.totalIndex = totalIndex;
            this.currentSize = currentSize;
            this.totalSize = totalSize;
            this.status = status;
            this.deviceId = deviceId;
            this.sentFilesList = sentFilesList;
            this.deviceName = deviceName;
            this.deviceIp = deviceIp;
            this.detailErrorInfo = detailErrorInfo;
            this.errorCodeId = errorCodeId;
        }
    }
}
