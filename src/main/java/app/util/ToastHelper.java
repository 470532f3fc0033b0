/*
 * Shows toasts by posting a message to a Handler made in init, and the Handler's callback builds
 * and shows the toast. One shared instance holds the context and the handler. Until init runs,
 * every show method silently does nothing, because each checks for a null handler. The message's
 * what field chooses text, a string resource or a custom layout. The Bundle carries the content,
 * the duration and, for layouts, the gravity. showSnackbar skips the handler and shows a
 * MessagePopup at once.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import widget.MessagePopup;

public class ToastHelper {
    private Context context;
    private Handler handler;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ToastHelper instance = null;
    /**
     * Message codes read in handleMessage; a what value other than these two takes the custom
     * layout branch.
     */
    private static int typeText = 1;
    private static int typeResId = 2;

    /**
     * The second null check inside the lock stops two racing threads from each creating an
     * instance.
     */
    public static ToastHelper getInstance() {
        if (instance == null) {
            synchronized (ToastHelper.class) {
                if (instance == null) {
                    instance = new ToastHelper();
                }
            }
        }
        return instance;
    }

    /**
     * True until init has stored a non-null context and a handler.
     */
    public boolean isUninitialized() {
        if (handler == null || context == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calling init again replaces both the context and the handler, and later show calls post to
     * the new handler.
     */
    public void init(Context inContext) {
        context = inContext;
        // The Handler(Callback) constructor binds to the Looper of the thread that calls init, so
        // the toasts are built and shown on that thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Senders store Toast.LENGTH_SHORT or Toast.LENGTH_LONG here.
                int duration = bundle.getInt("key_duration");
                if (msg.what == typeText) {
                    String text = bundle.getString("key_content");
                    Toast.makeText(context, text, duration).show();
                } else if (msg.what == typeResId) {
                    int resId = bundle.getInt("key_content");
                    Toast.makeText(context, context.getString(resId), duration).show();
                } else {
                    // This branch expects "key_layout" and "key_gravity"; Bundle.getInt returns 0
                    // for a missing key.
                    int resId = bundle.getInt("key_layout");
                    int gravity = bundle.getInt("key_gravity");
                    LayoutInflater inflater =
                            LayoutInflater.from(context);
                    // With a null parent, the layout's root layout parameters are not applied.
                    View toastMessage = inflater.inflate(resId, null);
                    Toast toast = new Toast(context);
                    toast.setView(toastMessage);
                    toast.setGravity(gravity, 0, 0);
                    toast.setDuration(duration);
                    toast.show();
                }
                // Returning true marks the message as handled by this callback.
                return true;
            }
        });
    }

    public void showSnackbar(Activity activity, View view, String msg) {
        // A new popup is built on the calling thread for each call and anchored to the given view.
        MessagePopup snackbar = new MessagePopup(activity);
        snackbar.setMessage(msg);
        snackbar.showAt(view);
    }

    public void showLongResId(int text) {
        // Before init this is a no-op: no toast and no error.
        if (handler != null) {
            // obtainMessage takes a pooled Message already targeted at this handler, with what set
            // to the resource type.
            Message message = handler.obtainMessage(typeResId);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_LONG);
            message.setData(bundle);
            // The toast appears when the handler's thread processes the queue, so callers on other
            // threads can use this method.
            handler.sendMessage(message);
        }
    }

    public void showLongText(String text) {
        if (handler != null) {
            // Same flow as showLongResId, but it carries a String under "key_content" with the
            // text type code.
            Message message = handler.obtainMessage(typeText);
            Bundle bundle = new Bundle();
            bundle.putString("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_LONG);
            message.setData(bundle);
            handler.sendMessage(message);

        }
    }

    public void showShortResId(int text) {
        if (handler != null) {
            // Short-duration version of showLongResId.
            Message message = handler.obtainMessage(typeResId);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            message.setData(bundle);
            handler.sendMessage(message);

        }
    }

    public void showShortText(String text) {
        if (handler != null) {
            // Short-duration version of showLongText.
            Message message = handler.obtainMessage(typeText);
            Bundle bundle = new Bundle();
            bundle.putString("key_content", text);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            message.setData(bundle);
            handler.sendMessage(message);

        }
    }
}
