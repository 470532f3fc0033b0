/*
 * Callback pair: onUpdate receives the changed keys, and onError receives the
 * FirebaseRemoteConfigException that occurred.
 */
package app.config.update;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import javax.annotation.Nonnull;

public interface  ConfigUpdateListener {
    void onUpdate(@NonNull ConfigUpdate configUpdate);
    void onError(@Nonnull FirebaseRemoteConfigException firebaseRemoteConfigException);
}
