// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.qcloud.core.http;

import java.net.URL;

public class HttpRequest {
    public final URL url;
    public final String method;

    private HttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
    }

    public static class Builder {
        private URL url;
        private String method = "GET";

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
