// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.listener.CosXmlResultListener;

public class COSXMLUploadTask {
    volatile CosXmlResultListener listener;

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        this.listener = listener;
    }
}
