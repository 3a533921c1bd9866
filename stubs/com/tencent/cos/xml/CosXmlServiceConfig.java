// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    public final boolean https;
    public final String appid;
    public final String region;

    private CosXmlServiceConfig(Builder builder) {
        https = builder.https;
        appid = builder.appid;
        region = builder.region;
    }

    public static class Builder {
        private boolean https;
        private String appid;
        private String region;

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setAppidAndRegion(String appid, String region) {
            this.appid = appid;
            this.region = region;
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
