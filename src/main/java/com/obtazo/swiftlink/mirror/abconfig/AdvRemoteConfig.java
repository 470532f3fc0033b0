/*
 * Key-value config source with defaults and a check for remote-origin values.
 */
package com.obtazo.swiftlink.mirror.abconfig;

import java.util.Map;

public interface AdvRemoteConfig {
    void init(Map<String, Object> defaults);
    boolean isConfigRemote(String key);
    boolean getBoolean(String key);
}
