/*
 * Shows its AdView on the given activity only while ready is set; destroy clears ready, marks the
 * object destroyed and destroys the view if one is held.
 */
package ad;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.ad.external.AdView;

public class AdDisplayer {
    private AdView ad;
    private int requestCode;
    private String requestTag;

    private boolean ready;

    private boolean destroyed;


    public void destroy(){
        this.ready = false;
        this.destroyed = true;
        // The null check lets destroy run before any view is held.
        if (this.ad != null) {
            this.ad.destroy();
        }
    }
    public void show(Activity activity){
        showIfReady(activity, 0, null);
    }
    public void showIfReady(Activity activity, int requestCode, String requestTag){
        if(this.ready){
            this.requestCode = 0;
            this.requestTag = null;
            this.ad.show(activity);
        }
    }

}
