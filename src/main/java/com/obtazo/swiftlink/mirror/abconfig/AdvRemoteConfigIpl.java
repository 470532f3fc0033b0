/*
 * Firebase Remote Config implementation of AdvRemoteConfig. init installs the defaults and
 * settings, then fetches and activates remote values asynchronously. On success it calls
 * AbTestRemoteConfig.updateState, which reads values back through getBoolean and isConfigRemote.
 * init must run before either getter, since both use the instance it stores.
 */
package com.obtazo.swiftlink.mirror.abconfig;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Map;

public class  AdvRemoteConfigIpl implements AdvRemoteConfig {
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    public void init(Map<String, Object> defaults) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A minimum fetch interval of 0 treats cached values as stale at once, so each fetch goes
        // to the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mFirebaseRemoteConfig.setDefaultsAsync(defaults);
        // The fetch starts from the settings task's completion, so it runs with the zero interval
        // already applied.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                // On failure the earlier active or default values stay in effect
                                // and updateState is not called.
                                if (task.isSuccessful()) {
                                    updateState();
                                } else {
                                    Log.d("AdvRemoteConfigFactory", "fetch firebase failed");
                                }
                            }
                        });
            }
        });
    }

    private void updateState() {
        AbTestRemoteConfig.getInstance().updateState();
    }

    public boolean isConfigRemote(String key) {
        // True only when the active value came from fetched remote config, not from the defaults
        // set in init or the library's static default.
        return mFirebaseRemoteConfig.getValue(key).getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE;
    }

    public boolean getBoolean(String key) {
        return mFirebaseRemoteConfig.getBoolean(key);
    }
}
