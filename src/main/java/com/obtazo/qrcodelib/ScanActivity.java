/*
 * Full-screen QR scanner that returns the first decoded text to its caller. onCreate wires a
 * ScanView to the read listener, a torch toggle and a back button. It also prepares a beep, but
 * only when the ringer is in normal mode. The camera runs between onResume and onPause through
 * ScanView. A successful read sets the "result" extra, plays the beep and finishes, and onDestroy
 * releases the beep player.
 */
package com.obtazo.qrcodelib;

import com.obtazo.swiftlink.mirror.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.obtazo.qrcodelib.view.ScanView;

import java.io.IOException;

public class ScanActivity extends Activity {
    private Button torchButton;
    private Button backButton;
    private ScanView scanView;

    private boolean torchOn = false;
    private boolean beepEnabled;
    private MediaPlayer beepPlayer;

    /**
     * Every read ends the activity. Empty text shows a toast and finishes without calling
     * setResult, so the caller gets the default canceled result with no data.
     */
    private QRCodeReaderView.OnQRCodeReadListener readListener = new QRCodeReaderView.OnQRCodeReadListener() {
        @Override
        public void onQRCodeRead(String text, PointF[] points) {
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(ScanActivity.this, R.string.scan_empty_result, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("result", text);
                ScanActivity.this.setResult(Activity.RESULT_OK, intent);
                // The beep starts asynchronously and may still be playing when onDestroy runs;
                // onDestroy handles that case.
                if (ScanActivity.this.beepPlayer != null) {
                    ScanActivity.this.beepPlayer.start();
                }
            }
            ScanActivity.this.finish();
        }
    };

    /**
     * Rewinds after each play so the same prepared player can beep again without being prepared
     * anew.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };

    private void prepareBeep() {
        // The null check keeps an already prepared player from being replaced.
        if (this.beepEnabled && this.beepPlayer == null) {
            // Ties the hardware volume keys to the music stream the beep plays on.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.beepPlayer = new MediaPlayer();
            this.beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.beep);
            try {
                this.beepPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                );
                // The descriptor is closed once setDataSource has taken it. prepare() then loads
                // the clip synchronously, so start() can play it at once.
                afd.close();

                this.beepPlayer.setVolume(0.5F, 0.5F);
                this.beepPlayer.prepare();
            } catch (IOException e) {
                // On an I/O failure the player is dropped and left null, so reads simply finish
                // without a beep.
                this.beepPlayer.release();
                this.beepPlayer = null;
            }
        }
    }

    private void updateBeepEnabled() {
        this.beepEnabled = true;
        AudioManager audioService = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both count as not normal, so the beep is skipped in either.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.beepEnabled = false;
        }
        this.prepareBeep();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.scan_activity);
        this.scanView = (ScanView) findViewById(R.id.scanview);
        this.scanView.setOnQRCodeReadListener(readListener);
        final QRCodeReaderView codeReaderView = this.scanView.getCodeReaderView();
        // Asks the reader to refocus every 1000 ms.
        codeReaderView.setAutofocusInterval(1000L);

        this.torchButton = (Button) findViewById(R.id.torch_button);
        this.torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The torch state lives only in this field and starts off. Each tap flips it and
                // pushes the new state to the reader.
                ScanActivity.this.torchOn = !ScanActivity.this.torchOn;
                codeReaderView.setTorchEnabled(ScanActivity.this.torchOn);
            }
        });

        this.backButton = (Button) findViewById(R.id.back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.this.finish();
            }
        });

        this.updateBeepEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the activity is not in the foreground; onResume starts it again.
        this.scanView.pauseScanning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanView.resumeScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.beepPlayer != null) {
            // A beep still playing is released once it completes, so it is not cut short.
            if (this.beepPlayer.isPlaying()) {
                this.beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
            } else {
                this.beepPlayer.release();
            }
            // The field is cleared in both branches, so nothing here touches the player again. A
            // still-playing player is freed by its own completion listener.
            this.beepPlayer = null;
        }
    }
}
