// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml.transfer;

public class TransferConfig {
    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
