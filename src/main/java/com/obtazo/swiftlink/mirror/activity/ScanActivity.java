/*
 * Scans a QR code with ScanView and, on a non-empty read, returns the text under "result" with
 * RESULT_OK, then finishes in every case. A beep plays after a good read, but only when the ringer
 * was in normal mode at setup and the sound loaded. While open, it records the current Wi-Fi SSID
 * from NetworkUtil connectivity callbacks into the static nowSSID, which callers compare with a
 * scanned device's SSID. The listeners are registered in initData and removed in onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obtazo.qrcodelib.view.ScanView;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.NetworkUtil;

import java.io.IOException;

public class ScanActivity extends ToolbarActivity implements NetworkUtil.OnConnectivityChangedListener, NetworkUtil.OnApChangedListener {

    public static final String KEY_RESULT = "result";
    /**
     * Static, so it can be read after this activity finishes; it keeps the last value reported
     * here.
     */
    public static String nowSSID;

    private boolean mPlayBeep;
    private MediaPlayer mMediaPlayer;

    private ScanView mScanView;
    private ImageView mBack;

    private static final float BEEP_VOLUME = 0.50f;

    private QRCodeReaderView.OnQRCodeReadListener onDecodeFinishListener = new QRCodeReaderView.OnQRCodeReadListener() {
        @Override
        public void onQRCodeRead(String text, PointF[] points) {
            // An empty read shows a toast and finishes without calling setResult.
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(ScanActivity.this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra(KEY_RESULT, text);
                setResult(Activity.RESULT_OK, intent);

                // The player is null when the beep is off or failed to load, so the beep is
                // skipped.
                if (mMediaPlayer != null) {
                    mMediaPlayer.start();
                }

            }
            finish();
        }
    };

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        addContentLayout(R.layout.activity_scan);
        // Hides the status bar; hideToolbar below removes the toolbar, and mBack provides the way
        // out.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        try {
            setTitle(R.string.scan);
            mScanView = findViewById(R.id.scanview);
            // Autofocus is retriggered every 1000 ms.
            mScanView.getCodeReaderView().setAutofocusInterval(1000L);
            mScanView.getToolbarTitle().setText(R.string.scan);
            mScanView.getTitle().setText(R.string.scan_qrcode_on_client);
            mScanView.getFirstContent().setText(R.string.make_sure_same_wifi);
        }catch (final Exception e){
            Log.e("ScanActivity : ",e.toString());
        }

        mBack = findViewById(R.id.scan_back);
        hideToolbar();

    }

    @Override
    protected void initViewListener(){
        try {
            mScanView.setOnQRCodeReadListener(onDecodeFinishListener);
        }catch (final Exception e){
            Log.e("ScanActivity : ",e.toString());
        }

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void initData(){
        initBeepSoundAndVibrate();
        // Registered here and unregistered in onDestroy, so nowSSID is updated only while this
        // screen exists.
        NetworkUtil.getInstance().registerOnConnectivityChangedListener(this, false);
        NetworkUtil.getInstance().registerOnApChangedListener(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkUtil.getInstance().unregisterOnConnectivityChangedListener(this);
        NetworkUtil.getInstance().unregisterOnApChangedListener(this);
        // Releasing the player frees its native resources; setting it to null keeps it from being
        // used again.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @Override
    public void onApStatusChanged(boolean isEnabled, String ssid, String ip) {

    }

    /**
     * The beep is turned off when the ringer is in silent or vibrate mode.
     */
    private void initBeepSoundAndVibrate() {
        try{
            mPlayBeep = true;
            // 处于响铃模式才播放声音
            AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                mPlayBeep = false;
            }
            initBeepSound();

        }catch (final Exception e){
            Log.e("initBeepSoundAndVibrate",e.toString());
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        // Rewinding after each play lets the same prepared player beep again.
        public void onCompletion(MediaPlayer mediaPlayer) {
            // When the beep has finished playing, rewind to queue up another
            // one.
            mediaPlayer.seekTo(0);
        }
    };

    private void initBeepSound() {
        // Creates the player once and only when the beep is enabled.
        if (mPlayBeep && mMediaPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has been given its offset and
                // length.
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                // On load failure the player is dropped, so a scan still works but stays silent.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected, int type, String ssid,
                                      String info) {
        // Updated on each connectivity change, including to whatever ssid the callback supplies.
        nowSSID = ssid;
    }

}
