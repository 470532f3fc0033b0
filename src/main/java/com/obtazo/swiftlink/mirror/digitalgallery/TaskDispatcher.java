/*
 * Runs gallery tasks for a device on one process-wide executor reached through getInstance. Each
 * request method builds a task and hands it to a cached thread pool, so tasks run in parallel on
 * reused or new threads. Only send tasks are also kept in a list, so they can be found later by
 * device id and class. cancelTask and removeTask are separate, so a caller that wants both must
 * call both.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import analytics.AnalyticsManager;
import dlna.DlnaManager;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.service.model.EventSendFile;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;

public class TaskDispatcher {

	private Logger logger = Logger.getLogger(TaskDispatcher.this.getClass());

	private static final TaskDispatcher instance = new TaskDispatcher();

	private Device device = null;

	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Copy-on-write, so the search loops iterate a snapshot while tasks are added or removed;
	 * sendFiles is the only method that adds to it.
	 */
	private CopyOnWriteArrayList<SendFileTask> tasks = new CopyOnWriteArrayList<>();

	/**
	 * Matches the first task whose device id equals deviceId, ignoring case, and whose class is
	 * exactly clazz; a subclass does not match.
	 */
	public void cancelTask(String deviceId, Class<?> clazz) {
		SendFileTask foundTask = null;
		for (SendFileTask task : tasks) {
			if (task.getDeviceId().equalsIgnoreCase(deviceId) && task.getClass() == clazz) {
				foundTask = task;
				break;
			}
		}
		if (foundTask != null) {
			foundTask.cancel();
		}
	}

	/**
	 * Runs a DeleteFileTask for the given files; that task is not added to the list, so it cannot
	 * be cancelled here.
	 */
	public void sendFileItems(ArrayList<GalleryFile> names, Device device) {
		if (names == null || names.size() <= 0) {
			return;
		}
		if (device != null) {
			DeleteFileTask task = new DeleteFileTask(names, device);
			executor.execute(task);
		}
	}

	public void fetchFilePage(Device device, int type, int index, int count, boolean notifyUi) {
		if (device == null) {
			return;
		}
		PagedFileListTask task = new PagedFileListTask(device, type, index, count, notifyUi);

		executor.execute(task);
	}

	public void requestPort(Device device) {
		if (device == null) {
			return;
		}
		GetSettingsTask task = new GetSettingsTask(device);
		executor.execute(task);
	}

	public void removeTask(String id, Class<?> clazz) {
		SendFileTask foundTask = null;
		for (SendFileTask task : tasks) {
			if (task.getDeviceId().equalsIgnoreCase(id) && task.getClass() == clazz) {
				foundTask = task;
				break;
			}
		}
		if (foundTask != null) {
			tasks.remove(foundTask);
		}
	}

	public void applySetting(RemoteTask.SettingType type, Device device, EndpointInfo info) {
		if (device == null) {
			return;
		}
		SaveSettingTask task = new SaveSettingTask(type, info, device);
		executor.execute(task);
	}

	public void sendFiles(ArrayList<File> files, Device device) {
		if (files == null || files.size() <= 0) {
			return;
		}

		if (device != null) {
			DeviceItem newItem = new DeviceItem(device);

			ServiceType type = newItem.findServiceType(DlnaManager.digitalAlbumType);
			SendFileTask task = new SendFileTask(files, type, device);

			// Sends one analytics event per file, before the task starts.
			for (File f : files) {

				EventSendFile eventSend = new EventSendFile(device.getDetails().getModelDetails().getModelDescription(),
						device.getIdentity().getUdn().getIdentifierString(), f);
				String json = eventSend.toJson();
				AnalyticsManager.getInstance().sendEvent(json, NeroMessage.EVENT_SEND_PHOTO_DIGITAL_ALBUM);// 上传分析数据，发送文件事件
			}

			// Added before execute, so cancelTask can find it as soon as it starts.
			tasks.add(task);
			executor.execute(task);
		}
	}

	public static TaskDispatcher getInstance() {
		return instance;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public void clear() {

	}
}
