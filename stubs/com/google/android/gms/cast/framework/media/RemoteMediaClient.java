/*
 * Stand-in for play-services-cast-framework's RemoteMediaClient (the Cast SDK is not served): sends the
 * media commands to the receiver's control server (host and port of its CastDevice) over HTTP, polls its
 * status once a second while anyone listens, and reports it on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media commands and status go over plain HTTP to the device's host and port. Each command runs on
 * one background thread and is followed by a status read. The Cast SDK instead hands out this
 * client from its session and talks to the receiver over the Cast protocol.
 */
public class RemoteMediaClient {

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final String base;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();
    private volatile int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private volatile long position;
    private volatile long duration;
    private boolean polling;

    public RemoteMediaClient(CastDevice device) {
        base = "http://" + device.getIpAddress().getHostAddress() + ":" + device.getServicePort();
    }

    public void load(MediaInfo info, boolean autoplay, long playPosition) {
        MediaMetadata metadata = info.getMetadata();
        command("/load?url=" + Uri.encode(info.getContentId()) + "&type=" + Uri.encode(String.valueOf(info.getContentType()))
                + "&title=" + Uri.encode(metadata == null ? "" : String.valueOf(metadata.getString(MediaMetadata.KEY_TITLE)))
                + "&duration=" + info.getStreamDuration() + "&autoplay=" + autoplay + "&position=" + playPosition);
    }

    public void play() {
        command("/play");
    }

    public void pause() {
        command("/pause");
    }

    public void stop() {
        command("/stop");
    }

    public void seek(long positionMs) {
        command("/seek?position=" + positionMs);
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * Returns the last polled position unchanged, whereas the Cast SDK estimates the position
     * between status updates.
     */
    public long getApproximateStreamPosition() {
        return position;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
        startPolling();
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * periodMs is ignored: progress comes only from the fixed one-second status poll, while the
     * Cast SDK calls the listener at the period asked for.
     */
    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        progressListeners.add(listener);
        startPolling();
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /** Ends the polling: the session is over. */
    public void release() {
        callbacks.clear();
        progressListeners.clear();
    }

    private void command(String path) {
        executor.execute(() -> {
            request(path);
            status();
        });
    }

    private void startPolling() {
        if (!polling) {
            polling = true;
            main.postDelayed(this::poll, 1000);
        }
    }

    private void poll() {
        if (callbacks.isEmpty() && progressListeners.isEmpty()) {
            polling = false;
            return;
        }
        executor.execute(this::status);
        main.postDelayed(this::poll, 1000);
    }

    private void status() {
        String status = request("/status");
        if (status == null) {
            return;
        }
        for (String line : status.split("\n")) {
            String[] pair = line.split("=", 2);
            if (pair.length == 2 && pair[0].equals("state")) {
                playerState = Integer.parseInt(pair[1]);
            } else if (pair.length == 2 && pair[0].equals("position")) {
                position = Long.parseLong(pair[1]);
            } else if (pair.length == 2 && pair[0].equals("duration")) {
                duration = Long.parseLong(pair[1]);
            }
        }
        main.post(() -> {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onStatusUpdated();
            }
            for (ProgressListener listener : new ArrayList<>(progressListeners)) {
                listener.onProgressUpdated(position, duration);
            }
        });
    }

    private String request(String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(path.equals("/status") ? "GET" : "POST");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }
}
