/*
 * Feeds a RecyclerView of discovered devices from the device search service while keeping list
 * edits off the UI thread. Discovery callbacks and setup become add, remove and clear operations
 * on a bounded queue. A drain, started only by whoever flips the executing flag, applies a batch
 * to a copy of the differ's list, moves the last-used device to the top, drops duplicate ids and
 * submits the copy through AsyncListDiffer. The commit callback starts the next batch or releases
 * the flag and re-checks the last-used device. Start with bindSearchService and stop with
 * unbindService.
 */
package app.devices;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.RecyclerView;

import app.popup.ClickCallback;
import dlna.DlnaManager;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseActivity;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.entity.DeviceHistoryInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.remoteControl.RemoteTvInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class DeviceSelectorAdapter extends RecyclerView.Adapter
                                    implements DeviceSearchService.DeviceListener {
    public interface OnDeviceClickListener {
        void onDeviceClick(TargetDeviceInfo device);
    }

    private Logger log = Logger.getLogger(DeviceSelectorAdapter.class);
    /**
     * Chooses the last-used lookup and, through initDeviceTypes, the accepted client types; the
     * handled values are 1, 2, 3, 7 and 8.
     */
    private int selectorMode;

    private String tag = "DeviceSelectorAdapter";
    private OnDeviceClickListener listener;
    /**
     * Held weakly so the adapter does not keep the activity alive; it supplies the UI thread and
     * the inflation context.
     */
    private WeakReference activityRef;
    /**
     * Written from pool threads; checkLastDeviceChange compares against it to skip reselection
     * when the last-used id has not moved.
     */
    private volatile String lastDeviceId = null;

    /**
     * Accepted client types for matchesFilter and fetchTargetDeviceList; when empty, no type
     * filter applies.
     */
    ArrayList deviceTypes = new ArrayList();

    private final DeviceDiffCallback diffCallback = new DeviceDiffCallback();
    /**
     * Owns the list the RecyclerView shows; every change goes through submitList, so diffs are
     * computed off the UI thread and dispatched to this adapter.
     */
    private final AsyncListDiffer differ = new AsyncListDiffer(this, diffCallback);
    /**
     * Fair queue of capacity 300; add throws when it is full, and enqueueOperation catches and
     * logs that, dropping the operation.
     */
    private final BlockingQueue operationQueue = new ArrayBlockingQueue(300, true);
    private ExecutorService executor;
    private ReentrantLock listLock = new ReentrantLock(true);
    /**
     * True while a drain or reselection pass owns the list; only finishOrContinue clears it.
     */
    private AtomicBoolean executing = new AtomicBoolean(false);
    /**
     * Makes enqueueOperation's add-then-check atomic with finishOrContinue's check-then-release,
     * so an operation queued as a drain finishes is never left waiting.
     */
    private ReentrantLock operationLock = new ReentrantLock(true);

    public DeviceSelectorAdapter(
            BaseActivity activity,
            int selectorMode,
            OnDeviceClickListener listener) {
        this.selectorMode = selectorMode;
        this.activityRef = new WeakReference(activity);
        this.listener = listener;
        // Idle threads end after a minute, so a closed screen's adapter leaves no threads behind.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        initDeviceTypes();
    }

    /**
     * Replaces the first item with the same id at that index, keeping its row position, or appends
     * when none matches. The new item is marked changed and marked selected when it is the
     * last-used device. Example: ids [A,B,C] plus an update for B give [A,B',C].
     */
    private void addOrReplaceDevice(ArrayList list, DeviceOperation operation) {
        int insertIndex = list.size();
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(((DeviceItem)list.get(i)).getId(), operation.getDeviceInfo().getId())) {
                list.remove(i);
                insertIndex = i;
                break;
            }
        }
        list.add(insertIndex,
                new DeviceItem(operation.getDeviceInfo(), isLastUsedDevice(operation.getDeviceInfo().getId()), true));
    }

    /**
     * Only the caller that flips executing from false to true submits processOperations; the
     * others just leave their operation for the running drain.
     */
    private void enqueueOperation(TargetDeviceInfo deviceInfo, int operationType) {
        try {
            operationLock.lock();
            operationQueue.add(new DeviceOperation(deviceInfo, operationType));
            if(!executing.getAndSet(true)) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processOperations();
                    }
                });
            }
        } catch (Exception e) {
            log.info("addOperation error , e:" + e.toString());
        } finally {
            operationLock.unlock();
        }
    }

    /**
     * Unhandled modes return null, which TextUtils.equals treats as equal to a null lastDeviceId.
     */
    private String resolveCurrentDeviceId() {
        switch (selectorMode) {
            case 1:
                return MirrorApplication.getInstance().getMirrorLastUse();
            case 2:
                return MirrorApplication.getInstance().getSendFilesLastUse();
            case 3:
                return MirrorApplication.getInstance().getAlbumLastUse();
            case 7:
                return MirrorApplication.getInstance().getSignageLastUse();
            case 8:
                return MirrorApplication.getInstance().getDeviceHomeLastUse();
            default:
                return null;
        }
    }

    /**
     * Modes 2, 3 and 7 get fixed lists; any other mode leaves the list empty, so every type is
     * accepted.
     */
    private void initDeviceTypes() {
        if (selectorMode == 2) {
            deviceTypes.add(ClientType.MAC);
            deviceTypes.add(ClientType.PC);
            deviceTypes.add(ClientType.TV);
            deviceTypes.add(ClientType.iOS);
            deviceTypes.add(ClientType.Android);
            deviceTypes.add(ClientType.AppleTV);
        }

        if (selectorMode == 3) {
            deviceTypes.add(ClientType.TV);
            deviceTypes.add(ClientType.AppleTV);
        }

        if (selectorMode == 7) {
            deviceTypes.add(ClientType.TV);
            deviceTypes.add(ClientType.AppleTV);
        }

    }

    /**
     * Uses the same mode mapping as resolveCurrentDeviceId, but asks whether the given id is the
     * stored one; unhandled modes select nothing.
     */
    private boolean isLastUsedDevice(String deviceID) {
        switch (selectorMode) {
            case 1:
                 return MirrorApplication.getInstance().isMirrorLastUse(deviceID);
            case 2:
                 return MirrorApplication.getInstance().isSendFilesLastUseEqual(deviceID);
            case 3:
                 return MirrorApplication.getInstance().isAlbumLastUse(deviceID);
            case 7:
                 return MirrorApplication.getInstance().isSignageLastUseEqual(deviceID);
            case 8:
                 return MirrorApplication.getInstance().isDeviceHomeLastUse(deviceID);
            default:
                return false;
        }
    }

    /**
     * Mode 7 also requires cloud support even for an accepted type.
     */
    private boolean matchesFilter(TargetDeviceInfo deviceInfo) {
        if (selectorMode == 7) {
            if (deviceTypes != null && !deviceTypes.isEmpty() && !deviceTypes.contains(deviceInfo.getClientType())) {
                return false;
            }
            return deviceInfo.isSupportCloud();
        }
        if(deviceTypes != null && !deviceTypes.isEmpty()) {
            return deviceTypes.contains(deviceInfo.getClientType());
        }
        return true;
    }

    /**
     * Runs on the pool; only a device whose status check returns Online becomes an add operation,
     * and others are dropped.
     */
    private void verifyOnlineDevice(TargetDeviceInfo deviceInfo) {
        if(TargetInfo.TargetStatus.Online != deviceInfo.getTargetInfo().CheckOnlineAndUpdateIP()) {
            return;
        }
        enqueueOperation(deviceInfo, 1);
    }

    /**
     * Only the first item whose IP matches is examined; it is removed only if its own check no
     * longer reports Online, and the loop stops either way.
     */
    private void removeOfflineDevice(ArrayList list, DeviceOperation operation) {
        for (int j = 0; j < list.size(); j++) {
            DeviceItem deviceItem = (DeviceItem) list.get(j);
            String deviceIP = deviceItem.getIp();
            String removeDeviceIP = operation.getDeviceInfo().getIp();
            if ((deviceIP == null) || (!TextUtils.equals(deviceIP, removeDeviceIP))) {
                continue;
            }
            if (deviceItem.getTargetInfo().CheckOnlineAndUpdateIP() != TargetInfo.TargetStatus.Online) {
                list.remove(j);
                log.info("onDeviceRemove " + deviceItem.getName() + " " + deviceItem.getIp());
            }
            break;
        }
    }

    /**
     * Keeps the first item for each id and removes later ones, while null ids are never removed.
     * updateDataSet calls this after moving the last-used item to the front, so that copy
     * survives: [A,B,A'] becomes [A,B].
     */
    private void removeDuplicates(ArrayList list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        Set seenIds = new HashSet();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            DeviceItem item = (DeviceItem) iterator.next();
            String currentId = item.getId();
            if (currentId == null) {
                continue;
            }

            if (seenIds.contains(currentId)) {
                log.info("remove_fun : " + item.getName());
                iterator.remove();
            } else {
                seenIds.add(currentId);
            }
        }
    }

    /**
     * Shared by both bind paths; name and IP are set only when target info exists, otherwise the
     * row keeps the text it last showed.
     */
    private void bindItem(DeviceViewHolder holder, DeviceItem item) {
        if (TextUtils.isEmpty(item.getId()) || !item.isSelected()) {
            // Invisible keeps the row layout stable.
            holder.checkIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
        }

        holder.icon.setImageResource(getDeviceIconRes(item.getClientType()));
        if (item.getTargetInfo() != null) {
            String deviceName = item.getName();
            if (deviceName == null || deviceName.isEmpty()) {
                deviceName = item.getName();
            }
            holder.setName(deviceName);
            holder.setIp(item.getTargetInfo().getIp());
        }
    }

    @Override public void onDeviceFound(Device device) {

    }

    private void processOperations() {
        // Edits a copy, so the shown list changes only through submitList.
        ArrayList currentList = new ArrayList(differ.getCurrentList());
        int processedCount = 0; // 实际处理的 Operation 数量
        while (true) {
            DeviceOperation operation = null;
            try {
                // Waits up to 50 ms; on a timeout or an interrupt, operation stays null and the
                // batch ends.
                operation = (DeviceOperation) operationQueue.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log.info("startExecutingOperation error , e:" + e.toString());
            }
            if(operation == null) {
                break;
            }
            if (operation.isClearOperation()) {
                log.info("startExecutingOperation clear");
                currentList.clear();
                processedCount++;
            } else {
                // A non-clear operation without a device is skipped and not counted.
                if (operation.getDeviceInfo() == null) continue;
                processedCount++;
                if(operation.isAddOperation()) {
                    addOrReplaceDevice(currentList, operation);
                }else if (operation.isRemoveOperation()) {
                    // Already counted; continue also bypasses the batch-size check below.
                    if(currentList.isEmpty()) {
                        continue;
                    }
                    removeOfflineDevice(currentList, operation);
                }
            }
            // Stops after every fifth counted operation so the UI updates before the rest;
            // finishOrContinue resubmits a drain while the queue still holds operations.
            if (processedCount % 5 == 0) {
                break;
            }
        }
        // With changes, finishOrContinue runs from the differ's commit callback; with none, it
        // runs here so that executing is still released.
        if (processedCount != 0) {
            updateDataSet(currentList);
        }else {
            finishOrContinue();
        }
    }

    /**
     * Under operationLock, it either schedules another drain while executing stays true or
     * releases the flag. The last-used check runs after the release because its task must claim
     * the flag itself.
     */
    private void finishOrContinue() {
        operationLock.lock();
        try {
            if (!operationQueue.isEmpty()) {
                executor.submit(this::processOperations);
                return;
            }
            executing.set(false);
        } finally {
            operationLock.unlock();
        }
        checkLastDeviceChange();
    }

    /**
     * Reorders and deduplicates the list in place, then posts a copy for submitList. Only the
     * first last-used item found moves: [A,B,C] with C last used becomes [C,A,B].
     */
    private void updateDataSet(ArrayList list) {
        log.info("devices : updateDataSet");
        if (list != null) {
            // 上次使用的设备排在最前
            for (int i = 0; i < list.size(); i++) {
                DeviceItem device = (DeviceItem) list.get(i);
                if (!isLastUsedDevice(device.getId())) {
                    continue;
                }
                if (i != 0) {
                    list.remove(i);
                    list.add(0, device);
                }
                break;
            }
            removeDuplicates(list);
        }
        ((BaseActivity)activityRef.get()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                differ.submitList(new ArrayList(list), new Runnable() {
                    @Override
                    public void run() {
                        finishOrContinue();
                    }
                });
            }

        });
    }

    @Override
    public void onTargetDeviceInfo(TargetDeviceInfo deviceInfo) {
        if (!matchesFilter(deviceInfo)) {
            return;
        }

        executor.submit(()->{verifyOnlineDevice(deviceInfo);});
    }

    @Override public void onIpChanged(String ip) {
    }

    @Override public void onPairStateChanged(String deviceId, boolean isPaired, TargetDeviceInfo targetDeviceInfo) {
    }

    @Override public void onTvAdded(RemoteTvInfo remoteTvInfo) {
    }

    @Override public void onTvRemoved(RemoteTvInfo remoteTvInfo) {
    }

    @Override public void onClearAll() {
        clearDevices();
    }

    @Override
    public void onDeviceLost(Device device) {
        TargetInfo targetInfo = new TargetInfo();
        String deviceIP = DeviceSearchService.getDeviceHost(device);
        targetInfo.setIp(deviceIP);
        TargetDeviceInfo removeInfo = new TargetDeviceInfo(targetInfo);
        enqueueOperation(removeInfo, 2);
    }

    /**
     * Resets the list and queues paired history devices first; once the service is ready it
     * connects DLNA, registers this adapter and requests devices of deviceTypes.
     */
    public void bindSearchService() {
        log.info("adapter bindService");
        initAdapter();
        DeviceSearchServiceManager.getInstance().whenServiceReady(new DeviceSearchServiceManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady(DeviceSearchService service) {
                DlnaManager.getInstance().connectService();
                service.bind(DeviceSelectorAdapter.this, DlnaManager.tvServiceType);
                service.fetchTargetDeviceList(deviceTypes);
            }
        });
    }

    /**
     * Returns at once if the app's last-used id equals lastDeviceId. Otherwise a pool task claims
     * executing, recomputes selected for every shown item and marks flipped items changed. It then
     * submits through updateDataSet, whose commit releases executing.
     */
    public void checkLastDeviceChange() {
        String currentDeviceId = resolveCurrentDeviceId();
        if (TextUtils.equals(currentDeviceId, lastDeviceId)) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                listLock.lock();
                try {
                    // A running drain calls checkLastDeviceChange again when it finishes.
                    if (executing.getAndSet(true)) {
                        return;
                    }
                    // The copy shares DeviceItem objects with the differ's list, so the flags set
                    // below also change the shown items; because the diff callback reads only the
                    // new item's changed flag, those rows still count as changed.
                    ArrayList currentList = new ArrayList(differ.getCurrentList());

                    for (int i = 0; i < currentList.size(); i++) {
                        boolean isLastUsed = isLastUsedDevice(((DeviceItem)currentList.get(i)).getId());
                        if (((DeviceItem)currentList.get(i)).isSelected() != isLastUsed) {
                            ((DeviceItem)currentList.get(i)).setSelected(isLastUsed);
                            ((DeviceItem)currentList.get(i)).setChanged(true);
                        }
                    }
                    updateDataSet(currentList);
                    // Recorded after submitting, so a repeat call with the same id returns early.
                    lastDeviceId = resolveCurrentDeviceId();
                    if (activityRef.get() != null) {
                        ((BaseActivity)activityRef.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (Exception e) {
                    log.info("checkLastDeviceChange error , e:" + e.toString());
                } finally {
                    listLock.unlock();
                }
            }
        });
    }

    public void clearDevices() {
        enqueueOperation(null, 3);
    }

    /**
     * Null, PC and unlisted types share the unknown icon; TV and SamsungTV share the smart-TV
     * icon.
     */
    public int getDeviceIconRes(ClientType clientType) {
        if (clientType == null) return R.mipmap.ic_device_unknow;

        if (clientType.equals(ClientType.TV)) {
            return R.mipmap.ic_device_smart_tv;
        } else if (clientType.equals(ClientType.AppleTV)) {
            return R.mipmap.ic_device_apple_tv;
        } else if (clientType.equals(ClientType.PC)) {
            return R.mipmap.ic_device_unknow;
        } else if (clientType.equals(ClientType.MAC)) {
            return R.mipmap.ic_device_mac;
        } else if (clientType.equals(ClientType.iOS)) {
            return R.mipmap.ic_device_ios;
        } else if (clientType.equals(ClientType.Android)) {
            return R.mipmap.ic_device_android;
        } else if (clientType.equals(ClientType.SamsungTV)) {
            return R.mipmap.ic_device_smart_tv;
        } else {
            return R.mipmap.ic_device_unknow;
        }
    }

    /**
     * Reads the committed list that getItemCount also sizes, so positions match what RecyclerView
     * was told.
     */
    public DeviceItem getItem(int position) {
        return (DeviceItem) this.differ.getCurrentList().get(position);
    }

    @Override
    public int getItemCount() {
        return this.differ.getCurrentList().size();
    }

    /**
     * The clear is queued synchronously, while the paired adds reach the queue later from
     * onTargetDeviceInfo's pool tasks, so they land after it. Only history entries marked paired
     * are added, as OfflinePaired, and they still pass the filter and online check.
     */
    public void initAdapter() {
        try {
            lastDeviceId = resolveCurrentDeviceId();
            clearDevices();

            DeviceHistoryInfo[] pairedDevices =
                MirrorApplication.getInstance().getHistoryDevices();
            if(pairedDevices != null && pairedDevices.length > 0) {
                for (int i = 0; i < pairedDevices.length; i++) {

                    if(pairedDevices[i].getPaired()) {
                        log.info("add paired device:" +  pairedDevices[i].getIp());
                        onTargetDeviceInfo(new TargetDeviceInfo(TargetDeviceStatusTypes.OfflinePaired,
                                                                pairedDevices[i]));
                    }
                }
            }
        } catch (Exception e) {
            log.error("initAdapter Exception:" + e.toString());
        }
    }

    public void unbindService() {
        try {
            DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
            if (service != null) {
                service.unbind(this);
            }
        } catch (Exception e) {
            log.error("unbindService : " + e.toString());
        }
    }

    /**
     * Full bind: draws the row and forwards taps with this item's device. It then clears changed,
     * so the item compares as unchanged in the next diff unless it is marked again.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceItem item = getItem(position);
        bindItem((DeviceViewHolder) viewHolder, item);
        viewHolder.itemView.setOnClickListener(new ClickCallback() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) {
                    listener.onDeviceClick(item.getDeviceInfo());
                }
            }
        });

        item.setChanged(false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(viewHolder, position);
        } else {
            DeviceItem item = getItem(position);
            bindItem((DeviceViewHolder) viewHolder, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from((Context) activityRef.get()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameView;
        private ImageView statusIcon;
        private TextView ipView;
        private ImageView checkIcon;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.device_icon);
            nameView = itemView.findViewById(R.id.device_name);
            statusIcon = itemView.findViewById(R.id.device_status);
            ipView = itemView.findViewById(R.id.device_ip);
            checkIcon = itemView.findViewById(R.id.check_icon);
        }

        public void setIp(String ip) {
            this.ipView.setText("IP: " + ip);
        }

        public void setName(String name) {
            this.nameView.setText(name);
        }
    }
}
