// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    private final String httpMessage;

    public CosXmlServiceException(String httpMessage) {
        super(httpMessage);
        this.httpMessage = httpMessage;
    }

    public String getHttpMessage() {
        return httpMessage;
    }
}
