// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(Throwable cause) {
        super(cause);
    }
}
