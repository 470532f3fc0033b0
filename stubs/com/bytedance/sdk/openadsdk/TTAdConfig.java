/* Stand-in for the Pangle ad SDK (see TTAdSdk): the SDK's start settings (nothing is started). */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    private TTAdConfig() {
    }

    /**
     * Setters here drop their values; the SDK's builder keeps them for starting the SDK.
     */
    public static class Builder {
        public Builder appId(String appId) { return this; }
        public Builder useTextureView(boolean use) { return this; }
        public Builder appName(String name) { return this; }
        public Builder titleBarTheme(int theme) { return this; }
        public Builder allowShowNotify(boolean allow) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder directDownloadNetworkType(int... types) { return this; }
        public Builder supportMultiProcess(boolean support) { return this; }
        public Builder asyncInit(boolean async) { return this; }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
