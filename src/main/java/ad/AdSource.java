/*
 * Ad contract: load with a state listener, show, destroy, a shown check, and eCPM, level, expiry
 * and extras getters.
 */
package ad;

import android.app.Activity;

import java.util.Map;

public interface AdSource {
    void load(Activity context, AdStateListener listener);
    boolean hasShown();
    void show();
    void destroy();
    int getECPM();
    String getECPMLevel();
    long getExpireTimestamp();

    Map<String, Object> getExtras();

}
