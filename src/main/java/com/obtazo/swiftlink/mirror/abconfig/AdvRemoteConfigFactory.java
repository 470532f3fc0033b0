/*
 * Returns a new Firebase-backed AdvRemoteConfig on every call.
 */
package com.obtazo.swiftlink.mirror.abconfig;

public class AdvRemoteConfigFactory {
    public static AdvRemoteConfig getRemoteConfig() {
        return new AdvRemoteConfigIpl();
    }
}
