/*
 * Runs one pairing attempt with a remote target and reports a single PairResult through a
 * PairCallback. startPair stores the target and callback, resets the flags, schedules a 15-second
 * timeout and starts a worker thread that runs pairDeviceByAPI. pairDeviceByAPI asks DlnaManager
 * to pair and maps the asynchronous reply to a PairResult. The timeout task, the reply callback
 * and cancelPair share the timedOut, cancelled and pairing flags to decide which outcome gets
 * reported. cancelPair also posts a cancellation notice to the target over HTTP, and does nothing
 * until startPair has created the worker thread.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import action.ActionResult;
import action.PairResultInfo;
import action.ResultCallback;
import dlna.DlnaManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteTvPairManager {
    private String tag = "PairUtil";
    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static RemoteTvPairManager instance;
    private Thread pairThread;
    private TargetInfo targetInfo;
    private PairCallback callback;
    private Timer timer;
    private TimerTask timeoutTask;
    /**
     * Set only by the timeout task, so a reply that arrives after the timeout is dropped.
     */
    private volatile boolean timedOut;
    /**
     * True from startPair until one of the outcome branches reports a result, and read by
     * isPairing.
     */
    private volatile boolean pairing = false;
    /**
     * Set by cancelPair or by the timeout. It suppresses the Refuse and NetWork_Error reports and
     * turns an accepted pairing into Cancel.
     */
    private volatile boolean cancelled;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the check is
     * repeated inside it so two racing callers still create one instance.
     */
    public static RemoteTvPairManager getInstance() {
        if (null == instance) {
            synchronized (RemoteTvPairManager.class) {
                if (null == instance) {
                    instance = new RemoteTvPairManager();
                }
            }
        }
        return instance;
    }

    private RemoteTvPairManager() {

    }

    /**
     * Runs on the pair thread. If the host is empty, the port is 0 or the local device name is
     * empty, it only logs and no callback fires, so the timeout task later reports Timeout.
     */
    private void pairDeviceByAPI() {
        Log.d(tag, "start pair device by TargetInfo !");
        if (targetInfo != null) {
            String hostName = targetInfo.getIp();
            int port = targetInfo.getPort();
            String deviceName = MirrorApplication.getInstance().getDeviceName();
            String deviceId = MirrorApplication.getInstance().getUuid();
            // pairType is always "0", so its emptiness check below always passes.
            String pairType = String.valueOf(0);
            if (!TextUtils.isEmpty(hostName) && port != 0
                    && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(pairType)) {
                DlnaManager.getInstance().pairWithDevice(hostName, port,
                        deviceName, deviceId, pairType, new ResultCallback() {

                            @Override
                            public void onResult(boolean result, final ActionResult actionResult,
                                                 final Object info) {
                                // Drops the reply when the thread running this callback has its
                                // interrupt flag set.
                                if (Thread.currentThread().isInterrupted()) {
                                    Log.d(tag, "PairThread : Thread isInterrupted  ");
                                    return;
                                }

                                // the timeout task has already reported a result
                                if (timedOut) {
                                    return;
                                }
                                // Stops the pending timeout so Timeout is not reported in addition
                                // to this reply's outcome.
                                if (timer != null) {
                                    timer.cancel();
                                }

                                Log.d(tag, "get pair device (Target) : " + info);
                                // Success needs all three conditions: result true, ActionResult.Ok
                                // and non-null info. Any other reply counts as NetWork_Error,
                                // unless the attempt was cancelled.
                                if (result == true && actionResult == ActionResult.Ok && (null != info)) {
                                    PairResultInfo pairResultInfo = new PairResultInfo();
                                    // The reply object replaces the instance created on the line
                                    // above.
                                    pairResultInfo = (PairResultInfo) info;
                                    // Writes the peer's id, name and extended info into the
                                    // TargetInfo passed to startPair, so the caller sees the
                                    // updated object.
                                    if (pairResultInfo.getDeviceInfo() != null) {
                                        targetInfo.setId(pairResultInfo.getDeviceId());
                                        targetInfo.setName(pairResultInfo.getDeviceName());
                                        targetInfo.setExtendTargetClientInfo(pairResultInfo.getDeviceInfo());
                                    }
                                    Log.d(tag, "pairResult:" + info.toString());
                                    if (pairResultInfo.isPaired()) {
                                        if (cancelled){
                                            callback.onPairResult(PairResult.Cancel);
                                            pairing = false;
                                        } else {
                                            callback.onPairResult(PairResult.Accept);
                                            pairing = false;
                                        }

                                    } else if (!cancelled) {
                                        Log.d(tag, "PC_REFUSE_PAIR");
                                        callback.onPairResult(PairResult.Refuse);
                                        pairing = false;
                                    }
                                } else if (!cancelled) {
                                    callback.onPairResult(PairResult.NetWork_Error);
                                    pairing = false;
                                }

                            }
                        });
            } else {
                // No callback fires on this path, so the 15-second timeout supplies the result.
                Log.d(tag, "has empty value return " + targetInfo.toString());
            }

        }
    }

    /**
     * Acts only when a pair thread exists and its interrupt flag is not set.
     */
    public void cancelPair() {
        if (pairThread != null && !pairThread.isInterrupted()) {

            // Cancels the timeout first so Timeout cannot follow the Cancel reported below.
            if (timer != null) {
                timer.cancel();
            }
            try {
                // Uses the target's IP with DlnaManager's pair port, not the port stored in
                // targetInfo.
                final String url = "http://" + targetInfo.getIp() + ":" + DlnaManager.getInstance().getPairPort() + "/pairCancelled";
                // Sends the POST on its own thread so cancelPair returns without waiting for it.
                // The response code and any exception are only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL requestUrl = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                            conn.setRequestMethod("POST");
                            conn.addRequestProperty("Device-Id", MirrorApplication.getInstance().getUuid());
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                Log.d(tag, "cancel pair message send success");
                            } else {
                                Log.d(tag, "cancel pair message send fail!");
                            }
                            conn.disconnect();
                        } catch (Exception e) {
                            Log.d(tag, "pair cancel : " + e.toString());
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "catch Exception ! cancel pair !");
            }

            try {
                Log.d(tag, "try to interrupt");
                pairThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "catch Exception ! interrupt mPairThread !");
            }
            // Setting cancelled before reporting makes any later reply report nothing, or Cancel
            // when it says the peer accepted.
            cancelled = true;
            callback.onPairResult(PairResult.Cancel);
            pairing = false;
        }
    }

    public boolean isPairing() {
        return pairing;
    }

    public enum PairResult {
        Accept, Refuse,Cancel, Timeout, NetWork_Error
    }

    public interface PairCallback {
        void onPairResult(PairResult pairResult);
    }

    /**
     * Each call creates a new Timer and pair thread and resets the flags. Ones from an earlier
     * call are not stopped here.
     */
    public void startPair(TargetInfo targetInfo, PairCallback callback) {
        this.targetInfo = targetInfo;
        this.callback = callback;
        pairing = true;
        timedOut = false;
        cancelled = false;
        timer = new Timer();
        // Runs on the Timer thread. It sets cancelled and timedOut first so a late reply returns
        // early, then interrupts the pair thread and reports Timeout.
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(tag, "try to stop thread !!!!!!!!!");
                try {
                    cancelled = true;
                    timedOut = true;
                    pairThread.interrupt();
                    RemoteTvPairManager.this.callback.onPairResult(PairResult.Timeout);
                    pairing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(tag, "catch Exception ! interrupt mPairThread !");
                }
            }
        };
        // 15000 ms is 15 seconds, the longest wait for the pairing reply.
        timer.schedule(timeoutTask, 15000);

        pairThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "run: ");
                // With no target the thread ends after logging, and the outcome comes from the
                // timeout.
                if (RemoteTvPairManager.this.targetInfo == null) {
                    Log.d(tag, "mTargetInfo is null");
                } else {
                    Log.d(tag, "pairDeviceByAPI");
                    pairDeviceByAPI();
                }
            }
        });
        pairThread.start();
    }
}
