/* Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig): where it came from and its flag. */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    int getSource();

    boolean asBoolean();
}
