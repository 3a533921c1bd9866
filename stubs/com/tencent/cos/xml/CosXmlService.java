// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.qcloud.core.auth.SessionCredentialProvider;

public class CosXmlService {
    public final CosXmlServiceConfig config;
    public final SessionCredentialProvider provider;

    public CosXmlService(Context context, CosXmlServiceConfig config, SessionCredentialProvider provider) {
        this.config = config;
        this.provider = provider;
    }
}
