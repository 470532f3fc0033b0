/*
 * Fetches the list of files a device offers for download and posts it as a FileListResult on the
 * EventBus. Port discovery sends a request only when the shared port is 0, then waits up to 3000
 * ms on the task's latch. The listing comes from an empty POST to /file/download_list, whose data
 * holds a "paths" array of FileEntry objects.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.util.Log;

import callback.ActionCallback2;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import dlna.DlnaManager;
import org.greenrobot.eventbus.EventBus;
import net.ApiClient;
import net.NetResult;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.model.meta.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListTask extends RemoteTask implements Runnable {
	private CountDownLatch latch = new CountDownLatch(1);

	public FileListTask(DeviceItem item, TargetInfo target) {
		super(item, target);
	}

	public FileListTask(Device device) {
		super(device);
	}

	@Override
	public void run() {
		if (cancelled.get()) {
			return;
		}

		// Ask the device for its service port only when none is known yet.
		if (port == 0) {
			DlnaManager.getInstance().getPortInfo(device,
					new DeviceItem(device).findServiceType(DlnaManager.fileTransferType), false, new ActionCallback2() {

						@Override
						public void onComplete(boolean result, DLNAError arg1, Object arg2) {

							RemoteTask.port = (int) arg2;
							Log.i("countDownLatch", "getPortInfo countDownLatch:" + latch.getCount());
							latch.countDown();
						}
					});
		}

		if (port <= 0) {
			try {
				latch.await(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e1) {
				Log.e("getRemoFileListTask : ", e1.toString());
			}
		}

		if (port <= 0) {
			EventBus.getDefault().post(new FileListResult(DigitalAlbumError.GetPort, null));
			return;
		}

		String URL = String.format("http://%s:%s/file/download_list", ip, port);
		Log.d("sendFileRequest", URL);
		NetResult nResult = ApiClient.postEmpty(URL);

		// OK needs error Ok, code 0 and non-null data; anything else falls through to the Unpaired
		// and Network checks.
		if (nResult.error == NetRequestError.Ok) {
			if (nResult.response != null && nResult.response.code == 0 && nResult.response.data != null) {
				Log.d("getFileListJsonResult", "run: " + nResult.response.data);
				JSONArray files = new JSONArray();

				ArrayList<FileEntry> mlist = new ArrayList<FileEntry>();

				try {
					// Each array element is turned back into text and read by JsonUtils into a
					// FileEntry; for example, data {"paths":[{...},{...}]} yields two entries.
					JSONObject dataJson = new JSONObject(nResult.response.data);

					files = dataJson.getJSONArray("paths");
					for (int i = 0; i < files.length(); i++) {
						mlist.add(JsonUtils.fromJson(files.get(i).toString(), FileEntry.class));
					}
				} catch (JSONException e) {
					// A parse error keeps the entries read so far, and OK is still posted,
					// possibly with an empty list.
					Log.e("getRemoFileListTask : ", e.toString());
				}
				EventBus.getDefault().post(new FileListResult(DigitalAlbumError.OK, mlist));
				return;
			}
		}

		// Unpaired is chosen by a substring match on the server message, checked after any non-OK
		// reply.
		if (nResult.response != null && nResult.response.message != null
				&& nResult.response.message.contains("Unpaired Device")) {
			EventBus.getDefault().post(new FileListResult(DigitalAlbumError.Unpaired, null));
			return;
		}

		EventBus.getDefault().post(new FileListResult(DigitalAlbumError.Network, null));
	}
}
