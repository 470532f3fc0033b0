package widget;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * A short message shown at the bottom of the screen that holds the anchor view.
 */
public class MessagePopup {
    private String message = "";

    public MessagePopup(Activity activity) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void showAt(View view) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}
