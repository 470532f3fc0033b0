/*
 * Shows toasts by posting messages to a Handler created in init, so callers on any thread can
 * request one and it is shown on the thread that called init. A lazily created singleton holds
 * that handler, and every show method does nothing until init has run. Each message carries its
 * text or string resource and its duration in a Bundle, and the message's what value chooses how
 * the toast is built.
 */
package com.obtazo.swiftlink.mirror.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {
    private Context context;
    private Handler handler;
    private static volatile ToastUtil instance;
    private static int MSG_TEXT = 1;
    private static int MSG_RES = 2;

    /**
     * Double-checked locking; the volatile field makes the new instance visible to other threads
     * once it is assigned.
     */
    public static ToastUtil getInstance() {
        if (instance == null) {
            synchronized (ToastUtil.class) {
                if (instance == null) {
                    instance = new ToastUtil();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // Handler(Callback) binds to the current thread's Looper, so init must run on a thread
        // that has one, normally the main thread, or the constructor throws.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The callback uses the context passed to this init call, so a later init replaces
                // the context and the handler together.
                Bundle bundle = msg.getData();
                int duration = bundle.getInt("key_duration");

                if (msg.what == MSG_TEXT) {
                    String text = bundle.getString("key_content");
                    Toast.makeText(context, text, duration).show();
                } else if (msg.what == MSG_RES) {
                    int resId = bundle.getInt("key_content");
                    Toast.makeText(context, context.getString(resId), duration).show();
                } else {
                    // Any other what value builds a toast from a layout resource and a gravity,
                    // read from key_layout and key_gravity.
                    int layoutResId = bundle.getInt("key_layout");
                    int gravity = bundle.getInt("key_gravity");
                    View view = LayoutInflater.from(context).inflate(layoutResId, null);
                    Toast toast = new Toast(context);
                    toast.setView(view);
                    toast.setGravity(gravity, 0, 0);
                    toast.setDuration(duration);
                    toast.show();
                }
                return true;
            }
        });
    }

    public void showLongResource(int resId) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_RES);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", resId);
            bundle.putInt("key_duration", Toast.LENGTH_LONG);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public void showLongText(String text) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_TEXT);
            Bundle bundle = new Bundle();
            bundle.putString("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_LONG);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public void showShortResource(int resId) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_RES);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", resId);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public void showShortText(String text) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_TEXT);
            Bundle bundle = new Bundle();
            bundle.putString("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * True until init has been called with a non-null context.
     */
    public boolean isNotInitialized() {
        return this.handler == null || context == null;
    }
}
