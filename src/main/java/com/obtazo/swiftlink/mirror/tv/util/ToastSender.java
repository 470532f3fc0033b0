/*
 * Shows a short toast for a string resource from any thread by packing the resource id and a
 * duration into a Message. showToast builds and sends the message, and the handler created with
 * the singleton displays it on the main looper, using the application instance as the context.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class ToastSender {

    private volatile static ToastSender instance;
    /**
     * Bound to the main looper, so Toast.makeText runs on the UI thread whatever thread calls
     * showToast.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(MirrorApplication.getInstance(), msg.getData().getInt("key_content"), msg.getData().getInt("key_duration")).show();
        }
    };
    private static int messageWhat = 2;

    public static ToastSender getInstance() {
        if (instance == null) {
            synchronized (ToastSender.class) {
                if (null == instance) {
                    instance = new ToastSender();
                }
            }
        }
        return instance;
    }

    public void showToast(int strResourceId) {

        try {
            Message m = handler.obtainMessage(messageWhat);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", strResourceId);
            // Duration 0 is Toast.LENGTH_SHORT.
            bundle.putInt("key_duration", 0);
            m.setData(bundle);
            handler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
