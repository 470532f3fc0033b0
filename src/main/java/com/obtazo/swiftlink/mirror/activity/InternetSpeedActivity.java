/*
 * Measures download speed from a device the user picks in a list or by scanning a QR code. The
 * start button launches a background thread that connects to port 5050 on the target's IP and
 * counts bytes until the peer closes the stream. A second thread wakes every 200 ms and posts a UI
 * task. That task shows the rate, detects success at exactly 20 MiB or an early end, closes the
 * socket when a different device is chosen, and refreshes the list from
 * TargetDeviceFragment.sharedTargets. The threads coordinate only through the static socket, the
 * receivedBytes, startTime, connectFailed and mInfo fields, and the static
 * TargetDeviceAdapter.chooseTarget.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.adapter.TargetDeviceAdapter;
import com.obtazo.swiftlink.mirror.core.ReportType;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.fragment.TargetDeviceFragment;
import com.obtazo.swiftlink.mirror.ui.InternetSpeedView;
import com.obtazo.swiftlink.mirror.util.AppUtil;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import com.obtazo.swiftlink.mirror.util.ReportManager;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class InternetSpeedActivity extends ToolbarActivity {

    private Logger mLogger = Logger.getLogger(getClass());

    InternetSpeedView speedView;
    Button startButton;
    ListView deviceListView;
    TargetDeviceAdapter adapter;
    /**
     * Static, so the test thread, the polling task and onDestroy all reach the same connection;
     * each new test replaces it.
     */
    public static Socket socket;
    ArrayList<TargetInfo> list = new ArrayList<TargetInfo>();
    /**
     * Total bytes read in the current test. The test thread adds to it and the UI task reads and
     * resets it; 20 MiB still fits in an int.
     */
    int receivedBytes = 0;
    /**
     * Set once the connection is made, so the rate excludes connect time.
     */
    long startTime = 0;
    Boolean connectFailed = false;
    /**
     * The target the polling task last acted on; a chooseTarget that differs from it counts as a
     * new selection.
     */
    TargetInfo mInfo = null;
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        addContentLayout(R.layout.activity_internet_speed);
        setTitle(R.string.test_internet_speed);

        //网速测试界面
        startButton = findViewById(R.id.bt_start);
        deviceListView = findViewById(R.id.lvn_target_device);
        speedView = findViewById(R.id.internetSpeedView);
        // The root view spins, grows and fades in as the screen opens.
        playEntryAnimation();

        //监听连接的设备，可进行选择
        adapter = new TargetDeviceAdapter(this,list);
        deviceListView.setAdapter(adapter);
        setRightIcon(R.mipmap.scan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ScanActivity is started with request code 0, which onActivityResult checks, only
                // when this call returns true. The current selection is cleared so that the
                // scanned device becomes the new target.
                if (PermissionUtil.requestCameraPermission((InternetSpeedActivity.this),null)) {
                    Intent intent = new Intent(InternetSpeedActivity.this, ScanActivity.class);
                    startActivityForResult(intent, 0);
                    mInfo = null;
                    TargetDeviceAdapter.chooseTarget = null;
                }
            }
        });
        setRightEnabled(true); 

        try {
            // Polling loop: it runs until the activity is destroyed, and all the state it touches
            // is changed inside the posted UI task.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!isDestroyed()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The rate is updated only while a connected test has received
                                // between 1 byte and the full 20 MiB; a failed running test is
                                // reported whatever it received.
                                if (socket != null && socket.isConnected() && ((receivedBytes > 0 && receivedBytes <= 20971520) || (connectFailed && !startButton.isEnabled()))) {
                                    // Rate shown is bytes per millisecond by long division; for
                                    // example, 10,485,760 bytes after 2000 ms shows 5242.
                                    if (!connectFailed) {

                                        long nowRealTime = System.currentTimeMillis() - startTime;
                                        speedView.setRealTimeValue(receivedBytes / nowRealTime);
                                        // Exactly 20 MiB marks success. The screen then returns to
                                        // device selection and receivedBytes is reset, so this branch runs
                                        // once.
                                        if (receivedBytes == 20971520) {
                                            startButton.setEnabled(true);
                                            startButton.setText(R.string.select_test_device);
                                            TargetDeviceAdapter.chooseTarget = null;
                                            mInfo = null;
                                            ToastUtil.getInstance().showLongResource(R.string.internet_test_succeed);
                                            receivedBytes = 0;
                                        }
                                    } else {
                                        connectFailed = true;
                                        ToastUtil.getInstance().showLongResource(R.string.internet_test_break);
                                        TargetDeviceAdapter.chooseTarget = null;
                                        mInfo = null;
                                        startButton.setText(R.string.select_test_device);
                                        startButton.setEnabled(true);
                                        speedView.setRealTimeValue(0.0f);
                                        receivedBytes = 0;

                                    }
                                }
                                //在设备存在下如果用户选择了不同的设备，则将原有的socket连接关闭
                                if (TargetDeviceAdapter.chooseTarget != null && TargetDeviceAdapter.chooseTarget != mInfo) {
                                    // Closing the socket makes the test thread's blocking read
                                    // throw. Its catch then sees that chooseTarget differs from
                                    // its captured target and only re-enables the button.
                                    if (socket != null && socket.isConnected()) {
                                        try {
                                            socket.close();
                                            receivedBytes = 0;
                                        } catch (IOException e) {
                                            mLogger.error("initView" + e.toString());
                                        }
                                    }
                                    // Recording the new choice makes this block run once per
                                    // selection rather than on every tick.
                                    mInfo = TargetDeviceAdapter.chooseTarget;
                                    // The button label gets the device name substituted for the
                                    // [device_name] placeholder.
                                    startButton.setText(getString(R.string.begin_testing).replace("[device_name]", TargetDeviceAdapter.chooseTarget.getName()));

                                }
                                // The same list object the adapter holds is refilled in place, so
                                // notifyDataSetChanged shows the current shared targets.
                                list.clear();
                                list.addAll(TargetDeviceFragment.sharedTargets);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            mLogger.error("Thread_sleep" + e.toString());
                        }


                    }
                }


            }).start();
        }catch (final Exception e){

            mLogger.error("initView" + e.toString());
        }



        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A test needs a chosen device. The disabled button is also what the polling task
                // uses to tell that a test is running.
                if (TargetDeviceAdapter.chooseTarget != null) {
                    // Counters are reset before the thread starts, so the polling task never mixes
                    // totals from two runs.
                    receivedBytes = 0;
                    connectFailed = false;
                    startButton.setEnabled(false);

                    startButton.setText(getString(R.string.is_testing).replace("[device_name]", TargetDeviceAdapter.chooseTarget.getName()));

                    startSpeedTest();

                }else{

                    ToastUtil.getInstance().showLongResource(R.string.select_test_device);

                }

            }

        });
    }
    private void startSpeedTest() {
        //检测发送数据的时间及总共发送数据量，实时上传给UI
        try {
            // Network work runs off the UI thread. Only the failure path posts back to the UI.
            // Success is detected by the polling loop through receivedBytes.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A 1 MiB buffer; each read may return fewer bytes, and only the count is
                    // kept.
                    final byte[] buffer = new byte[1024 * 1024];
                    // The target is captured at start so the catch block can tell a deliberate
                    // switch to another device from a real failure.
                    final TargetInfo target = TargetDeviceAdapter.chooseTarget;
                    try {
                        socket = new Socket();
                        // connect without a timeout blocks this thread until the connection
                        // succeeds or throws.
                        socket.connect(new InetSocketAddress(TargetDeviceAdapter.chooseTarget.getIp(), 5050));
                        if (socket.isConnected()) {
                            connectFailed = false;

                            DataInputStream dis = new DataInputStream(socket.getInputStream());
                            int bytesRead = 0;
                            startTime = System.currentTimeMillis();

                            // Reads until the peer closes the stream, signalled by -1;
                            // receivedBytes grows as data arrives, so the polling task sees
                            // progress.
                            while ((bytesRead = dis.read(buffer, 0, buffer.length)) != -1) {
                                receivedBytes = receivedBytes + bytesRead;

                            }
                            long stopTime = System.currentTimeMillis();

                            // Any total other than exactly 20,971,520 bytes (20 MiB) is treated as
                            // a failure; the polling task reports it on its next tick.
                            if (receivedBytes != 20971520) {
                                connectFailed = true;
                            }

                            dis.close();
                            socket.close();
                        }
                    } catch (Exception e) {
                        // Connection or read errors are handled on the UI thread because they
                        // change the button and show a toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Another device was chosen and the old socket was closed for it.
                                if (TargetDeviceAdapter.chooseTarget != null && TargetDeviceAdapter.chooseTarget != target) {
                                    receivedBytes = 0;
                                    startButton.setEnabled(true);
                                    return;
                                }
                                connectFailed = true;
                                ToastUtil.getInstance().showLongResource(R.string.internet_test_break);
                                TargetDeviceAdapter.chooseTarget = null;
                                mInfo = null;
                                receivedBytes = 0;
                                startButton.setText(R.string.select_test_device);
                                startButton.setEnabled(true);

                                // The socket may still be open if the error came after connecting.
                                if (socket != null && socket.isConnected()) {
                                    try {
                                        socket.close();
                                        receivedBytes = 0;
                                    } catch (IOException ioException) {
                                        mLogger.error("socket_close" + ioException.toString());
                                    }
                                }

                            }
                        });
                    }
                }
            }).start();
        }catch (Exception e){
            mLogger.error("testThread" + e.toString());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                mLogger.error("onDestroy" + e.toString());
            }
        }
        mInfo = null;
        TargetDeviceAdapter.chooseTarget = null;
        receivedBytes = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            //扫码回来解析二维码的数据
            if (resultCode == RESULT_OK) {
                // The key matches ScanActivity.KEY_RESULT.
                String result = data.getExtras().getString("result");
                mLogger.debug("Scanned QR Code:" + result);
                if (TextUtils.isEmpty(result)) {
                    ToastUtil.getInstance().showShortResource(R.string.toast_scan_qr_code_again);
                } else {
                    // fromString returning null means the text is not a valid target; that case is
                    // reported and shown in a dialog.
                    TargetInfo info = TargetInfo.fromString(result, this);
                    //二维码解析数据成功
                    if (info != null) {
                        if (AppUtil.checkCompatibility(info, this)) {
                            // A scanned device is accepted only if its SSID matches the one
                            // ScanActivity recorded at its last connectivity change, meaning the
                            // phone is on the device's network.
                            if (info.getSSID().equals(ScanActivity.nowSSID)) {
                                receivedBytes = 0;
                                // Setting the shared selection is enough: on its next tick the
                                // polling task sees it differ from mInfo and relabels the start
                                // button.
                                TargetDeviceAdapter.chooseTarget = info;


                            } else {
                                ToastUtil.getInstance().showLongResource(R.string.error_check_phone_network);
                            }

                        } else {
                            mLogger.warn("Check version failed:" + info.getVersion() + " required phone version:" + info.getRequiredPhoneVersion());
                        }
                    } else {
                        ReportManager.getInstance().Add("Invalid qr code:" + result, ReportType.FailToGetValidInformationFromQRCode);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.tips);
                        builder.setMessage(
                                getString(R.string.toast_scan_invalid_qr_code).replace("[app_name]", MirrorApplication.getInstance().getAppName()) + result
                        );
                        // The empty listener just lets the button dismiss the dialog.
                        builder.setNegativeButton(R.string.common_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
            } else {
                mLogger.warn("Scan QR code failed:" + resultCode);
            }
        }
    }


    /**
     * Rotates a full turn and scales from 0 to 1 about the centre over 1 s while fading in over 2
     * s. AnimationSet(false) lets each animation keep its own interpolator, and fillAfter holds
     * the final state.
     */
    private void playEntryAnimation(){

        View target = findViewById(R.id.rl_root);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(true);//在动画执行完毕后停留在结束的地方
        ScaleAnimation scaleAnimation = new ScaleAnimation(0,1,0 , 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        target.startAnimation(animationSet);
    }
}
