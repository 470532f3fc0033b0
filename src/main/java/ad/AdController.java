/*
 * Wraps one AdSource, given through setAd, and tracks whether it is ready from the AdStateListener
 * callbacks: onADLoad marks it loaded, onADShow clears the loaded and pending flags, and
 * onAdTimeout destroys the source while autoDestroy is true. show and showIfLoaded call the
 * source's show only while loaded is set. loadAd forwards to the source with the caller's
 * listener, so this controller hears load events only when it is passed as that listener.
 */
package ad;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AdController implements AdStateListener {

    public static AdController instance = null;
    private AdSource ad;
    private boolean loaded = false;
    private boolean pendingShow = false;
    private int retryCount = 0;
    private String cachedAdId;
    private Context context;

    // destroy the ad on timeout when true
    private boolean autoDestroy = true;

    public AdController(Context context){
        this.context = context;
    }

    @Override
    public void onADLoad() {
        loaded = true;
    }

    @Override
    public void onAdTimeout() {
        // Needs setAd to have run before any timeout arrives.
        if(autoDestroy) {
            ad.destroy();
        }
    }

    @Override
    public void onAdError(int code, String msg) {

    }

    @Override
    public void onADClick() {

    }

    @Override
    public void onADClose() {

    }

    @Override
    public void onADShow() {
        // After a show, further show calls do nothing until the next onADLoad.
        this.loaded = false;
        this.pendingShow = false;
    }

    @Override
    public void onVideoCached() {

    }

    public void showIfLoaded(int requestCode, String requestTag){
        if(loaded){
            retryCount = 0;
            cachedAdId = null;
            ad.show();
        }
    }


    public void loadAd(Activity activity, AdStateListener delegate) {
        if (ad != null) {
            ad.load(activity, delegate);
        }
    }

    public int getEcpm(){
        return this.ad.getECPM();
    }

    public String getEcpmLevel(){
        return this.ad.getECPMLevel();
    }

    public long getExpireTimestamp(){
        return this.ad.getExpireTimestamp();
    }

    public Map<String, Object> getExtras(){
        return this.ad.getExtras();
    }

    public boolean hasShown() {
        return this.ad.hasShown();
    }

    public void setAd(AdSource ad){
        this.ad = ad;
    }

    public void show(){
        showIfLoaded(0, null);
    }

}
