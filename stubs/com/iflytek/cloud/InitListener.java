// Stand-in for the iFlytek MSC SDK (not served): told when a SpeechRecognizer is ready.
package com.iflytek.cloud;

public interface InitListener {
    /** @param code 0 when the recognizer is ready. */
    void onInit(int code);
}
