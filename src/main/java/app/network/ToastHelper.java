/*
 * Shows toasts on the main thread from any caller thread. showToast packs a string resource id and
 * a short duration into a Message. A Handler bound to the main Looper unpacks it and shows the
 * Toast, using the application instance as the context.
 */
package app.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;

public class ToastHelper {
    /**
     * Runs on the main thread. The what code is never checked, so every message sent to this
     * handler shows a toast, and key_content must be a valid string resource id.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            Toast.makeText(MirrorApplication.getInstance(), bundle.getInt("key_content"), bundle.getInt("key_duration")).show();
            return true;
        }
    });
    private static int messageWhat = 2;
    private static volatile ToastHelper instance;

    /**
     * Double-checked locking on a volatile field, so the handler is created once, by whichever
     * thread first calls this.
     */
    public static ToastHelper getInstance() {
        if (instance == null) {
            synchronized(ToastHelper.class) {
                if (instance == null) {
                    instance = new ToastHelper();
                }
            }
        }

        return instance;
    }


    /**
     * Sends what=2 with the content id and a short duration. Any exception is caught and only
     * printed, so callers never see a failure.
     */
    public void showToast(int content) {
        try {
            Message message = handler.obtainMessage(messageWhat);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", content);
            bundle.putInt("key_duration", Toast.LENGTH_SHORT);
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
