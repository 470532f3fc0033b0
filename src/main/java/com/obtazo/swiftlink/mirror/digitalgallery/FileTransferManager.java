/*
 * Process-wide singleton that keeps one FileTransferByTargetDevice per target device and routes
 * send requests and transfer callbacks to it. Callers create or refresh an entry with
 * getOrCreateFileTransferByTargetDevice and then send; the DeviceItem overload of sendFiles does
 * this itself. The TargetDeviceInfo and Uri send paths only look entries up. The callback methods
 * find the entry by device id and are ignored for unknown ids or non-File send types. init must
 * run before entries are created, since each new entry is handed the stored Context.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.util.ToastHelper;

import app.filetransfer.FileSendType;
import app.filetransfer.FileTransferUtil;

import android.content.Context;
import android.net.Uri;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class FileTransferManager {


    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final FileTransferManager INSTANCE = new FileTransferManager();

    /**
     * The current and last selected device rows are plain holders that this class only stores and
     * returns.
     */
    private DeviceItem mCurrentDevice = null;

    private DeviceItem mLastDevice = null;

    private TargetDeviceInfo mDevice = null;
    private ArrayList<FileTransferFileInfo> mFilesItems = new ArrayList<FileTransferFileInfo>();

    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    Context mContext;

    private Logger mLogger = Logger.getLogger("FileTransferManager");

    private TargetInfo targetInfo;

    /**
     * Each for-each loop below iterates a snapshot of this copy-on-write list, so an add or remove
     * on another thread during a lookup cannot throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<FileTransferByTargetDevice> mListAllDevices =  new CopyOnWriteArrayList<>();


    private FileTransferManager() {

    }
    public static FileTransferManager getInstance() {
        return INSTANCE;
    }


    public void init(Context context) {
        mContext = context;
    }

    public DeviceItem getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(DeviceItem device) {
        mCurrentDevice = device;
    }

    public DeviceItem getLastDevice() {
        return mLastDevice;
    }

    public void setLastDevice(DeviceItem device) {
        mLastDevice = device;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(TargetInfo targetInfo) {
        this.targetInfo = targetInfo;
    }

    /**
     * Linear scan that returns the first entry whose isSameDevice matches the id, or null when the
     * list is empty or nothing matches.
     */
    private FileTransferByTargetDevice findFileTransferByDeviceID(String deviceId) {
        FileTransferByTargetDevice fileTransferByTargetDevice = null;
        if (mListAllDevices !=null && mListAllDevices.size() > 0) {
            for (FileTransferByTargetDevice device: mListAllDevices) {
                if (device.isSameDevice(deviceId)) {
                    fileTransferByTargetDevice = device;
                    break;
                }
            }

        }

        return fileTransferByTargetDevice;
    }

    /**
     * Same scan, matching on a TargetDeviceInfo; getOrCreateFileTransferByTargetDevice relies on
     * it to detect an existing entry.
     */
    private FileTransferByTargetDevice findFileTransferByTargetDevice(TargetDeviceInfo targetDeviceInfo) {
        FileTransferByTargetDevice fileTransferByTargetDevice = null;
        if (mListAllDevices !=null && mListAllDevices.size() > 0) {
            for (FileTransferByTargetDevice device: mListAllDevices) {
                if (device.isSameDevice(targetDeviceInfo)) {
                    fileTransferByTargetDevice = device;
                    break;
                }
            }

        }

        return fileTransferByTargetDevice;
    }

    public void sendFiles(ArrayList<File> files, TargetDeviceInfo device, boolean isSyncFile) {

        // A null or empty file list, or a null device, returns without any toast.
        if (files == null || files.size() == 0 || device == null)
            return;
        FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByTargetDevice(device);
        if (fileTransferByTargetDevice != null) {
            fileTransferByTargetDevice.sendFiles(files, isSyncFile);
        } else {
            // With no entry for this device, the user sees the generic network error toast and
            // nothing is sent.
            ToastHelper.getInstance().showShortResId(R.string.string_generalerror_networkerror);
        }

    }


    /**
     * The file screen's device row: its stored target (address, port, id), else the address and
     * id of its discovered device.
     */
    public void sendFiles(ArrayList<File> files, DeviceItem device) {
        if (device == null)
            return;
        TargetInfo target = device.getTargetInfo();
        if (target == null) {
            target = new TargetInfo();
            target.setId(device.getDeviceId());
            target.setName(device.getDeviceName());
            target.setIp(device.getDeviceIp());
        }
        // This path always marks the target as OnlinePaired, whatever the device's actual state.
        TargetDeviceInfo targetDevice = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, target, device.getDevice());
        // Registers or refreshes the entry first, so that the lookup in the three-argument
        // sendFiles finds it and the error toast is not shown. Sends from this path are never
        // sync.
        getOrCreateFileTransferByTargetDevice(targetDevice);
        sendFiles(files, targetDevice, false);
    }

    public void sendFiles(ArrayList<File> files, Device device) {
        // Wraps the discovered device in a DeviceItem and takes the DeviceItem path above.
        sendFiles(files, new DeviceItem(device));
    }

    public void sendFilesByUri(ArrayList<Uri> uris, TargetDeviceInfo device, boolean isSyncFile) {
        if (uris == null || uris.size() == 0 || device == null)
            return;

        // Unlike sendFiles, a device with no entry is dropped silently, with no toast.
        FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByTargetDevice(device);
        if (fileTransferByTargetDevice != null) {
            fileTransferByTargetDevice.sendFilesByUri(uris, isSyncFile);
        }
    }

    public void updateCurrentIndex(FileSendType fileSendType, String deviceID) {
        // Only File sends advance an entry's index; other send types are ignored.
        if (fileSendType == FileSendType.File) {
            FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
            if (fileTransferByTargetDevice != null) {
                fileTransferByTargetDevice.updateCurrentIndex();
            }
        }
    }

    public void dealwithErrorState(FileSendType sendType, String deviceID, FileTransferUtil.ResultCode resultCode, boolean isSyncFile) {
        // Tasks are cleared only when both conditions hold: a File send that is also a sync. After
        // any other failure the entry keeps its tasks.
        if (sendType == FileSendType.File && isSyncFile) {
            FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
            if (fileTransferByTargetDevice != null) {
                fileTransferByTargetDevice.clearAllTasks();
            }
        }
    }

    public boolean isFileTransferFinished(String deviceID) {
        FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
        if (fileTransferByTargetDevice != null) {
            return fileTransferByTargetDevice.isAllTasksFinished();
        }
        // A device with no entry has nothing pending, so it counts as finished.
        return true;
    }

    public void dealwithUnPairedDevice(FileSendType sendType, String deviceID) {
        if (sendType == FileSendType.File) {
            FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
            if (fileTransferByTargetDevice != null) {
                fileTransferByTargetDevice.pendingUnpairedDeviceTasks();
            }
        }
    }

    /**
     * Forwards the task removal to the entry for deviceID. Non-File types and unknown ids are
     * ignored.
     */
    public void RemoveSendFileTask(FileSendType sendType, SendFileTask task, String deviceID) {
        if (sendType == FileSendType.File) {
            FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
            if (fileTransferByTargetDevice != null) {
                fileTransferByTargetDevice.RemoveSendFileTask(task);
            }
        }
    }

    public void RemoveSendFileByUriTask(FileSendType sendType, SendFileByUriTask task, String deviceID) {
        if (sendType == FileSendType.File) {
            FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByDeviceID(deviceID);
            if (fileTransferByTargetDevice != null) {
                fileTransferByTargetDevice.RemoveSendFileByUriTask(task);
            }
        }
    }

    /**
     * Returns the existing entry for this device or a new one; it returns null only for null
     * input.
     */
    public FileTransferByTargetDevice getOrCreateFileTransferByTargetDevice(TargetDeviceInfo targetPairedDeviceInfo) {
        if (targetPairedDeviceInfo == null)
            return null;

        FileTransferByTargetDevice fileTransferByTargetDevice = findFileTransferByTargetDevice(targetPairedDeviceInfo);
        boolean createNew = fileTransferByTargetDevice == null;
        if (fileTransferByTargetDevice != null) {
            // A known device whose address changed is replaced by a fresh entry
            String ipAddr = fileTransferByTargetDevice.getIpAddress();
            // A null or empty stored address also forces replacement. For example, an entry stored
            // with one IP and a request carrying another IP drops the old entry, and with it any
            // queued state, and a new entry is built for the new IP.
            if (ipAddr == null || ipAddr.isEmpty() || !ipAddr.equals(targetPairedDeviceInfo.getIp())) {
                mListAllDevices.remove(fileTransferByTargetDevice);
                createNew = true;
            }
        }

        if (createNew) {
            // New entries receive mContext, which is still null if init has not been called.
            fileTransferByTargetDevice = new FileTransferByTargetDevice(mContext, targetPairedDeviceInfo);
            mListAllDevices.add(fileTransferByTargetDevice);
        }

        return fileTransferByTargetDevice;
    }

}
