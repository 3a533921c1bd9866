// Stand-in for the Tencent COS Android SDK (not served): a small working replacement that stores
// uploads with the app's stand-in server (see stubs/server). See TransferManager.
// An upload first asks the credential URL of the service's SessionCredentialProvider (the app's own
// server), then PUTs the file to /cos/BUCKET/KEY on that same server, on a background thread, and tells
// the task's listener how it went.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class TransferManager {
    private final CosXmlService service;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
    }

    public COSXMLUploadTask upload(final String bucket, final String cosPath, final String srcPath, String uploadId) {
        final COSXMLUploadTask task = new COSXMLUploadTask();
        new Thread(() -> {
            CosXmlRequest request = new CosXmlRequest(bucket, cosPath);
            CosXmlResult result = null;
            CosXmlClientException clientError = null;
            CosXmlServiceException serviceError = null;
            try {
                URL credentials = service.provider.request.url;
                HttpURLConnection auth = (HttpURLConnection) credentials.openConnection();
                auth.setRequestMethod(service.provider.request.method);
                int authCode = auth.getResponseCode();
                auth.disconnect();
                if (authCode != 200) {
                    serviceError = new CosXmlServiceException("credentials: HTTP " + authCode);
                } else {
                    URL target = new URL(credentials, "/cos/" + bucket + "/" + cosPath);
                    HttpURLConnection put = (HttpURLConnection) target.openConnection();
                    put.setRequestMethod("PUT");
                    put.setDoOutput(true);
                    try (OutputStream out = put.getOutputStream()) {
                        Files.copy(new File(srcPath).toPath(), out);
                    }
                    int code = put.getResponseCode();
                    put.disconnect();
                    if (code == 200) result = new CosXmlResult(target.toString());
                    else serviceError = new CosXmlServiceException("upload: HTTP " + code);
                }
            } catch (IOException e) {
                clientError = new CosXmlClientException(e);
            }
            CosXmlResultListener listener = task.listener;
            if (listener == null) return;
            if (result != null) listener.onSuccess(request, result);
            else listener.onFail(request, clientError, serviceError);
        }).start();
        return task;
    }
}
