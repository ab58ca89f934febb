// Plain stand-in for the (not served) Google Mobile Ads SDK class ServerSideVerificationOptions.
package com.google.android.gms.ads.rewarded;

/**
 * Builder-made options keeping custom data and user ID, lacking the SDK class's getters.
 */
public class ServerSideVerificationOptions {
    private final String customData;
    private final String userId;

    private ServerSideVerificationOptions(String customData, String userId) {
        this.customData = customData;
        this.userId = userId;
    }

    public static class Builder {
        private String customData;
        private String userId;

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(customData, userId);
        }
    }
}
