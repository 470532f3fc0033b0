package app.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ToastHelper {
    private Handler handler ;
    private static int messageWhat = 2;
    private static volatile ToastHelper instance;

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
     * Sends what=2 with the content id and a duration of 0. Any exception is caught and only
     * printed, so callers never see a failure.
     */
    public void showToast(int content) {
        try {
            Message message = handler.obtainMessage(messageWhat);
            Bundle bundle = new Bundle();
            bundle.putInt("key_content", content);
            bundle.putInt("key_duration", 0);
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
