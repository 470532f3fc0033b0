/*
 * Stand-in for play-services-cast-framework's CastOptions (the Cast SDK is not served): the receiver
 * application the routes are selected for.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {
    private String receiverApplicationId = "CC1AD845";

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String applicationId) {
            options.receiverApplicationId = applicationId;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
